package com.my.evolution;

/**
 * Receives the name of the file an id stands for.
 */
public interface ResolveCallback {
    /**
     * fileName is the name the requested id stands for.
     */
    void onSuccess(String fileName);

    void onError(Exception e);
}
