package com.my.mcgc;

/**
 * Which matches MCGCMatch.load lists: the open ones (still being played) or the finished ones.
 */
public enum MCGCMatchFilter {
    FINISHED,
    OPENED;

    int toInt() {
        // FINISHED becomes 0, OPENED 1.
        return this == OPENED ? 1 : 0;
    }
}
