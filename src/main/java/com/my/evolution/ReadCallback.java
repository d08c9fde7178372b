package com.my.evolution;

/**
 * Receives a file read: the buffer and how many of its bytes were read.
 */
public interface ReadCallback {
    /**
     * Only the first read bytes of buf are data.
     */
    void onSuccess(byte[] buf, int read);

    void onError(Exception e);
}
