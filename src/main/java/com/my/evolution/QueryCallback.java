package com.my.evolution;

/**
 * Receives the names of the files a query found.
 */
public interface QueryCallback {
    /**
     * names may be empty when nothing matched.
     */
    void onSuccess(String[] names);

    void onError(Exception e);
}
