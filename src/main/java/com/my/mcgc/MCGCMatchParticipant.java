package com.my.mcgc;

/**
 * A participant of a match; the server stores 1 for the first and 2 for the second.
 */
public enum MCGCMatchParticipant {
    FIRST,
    SECOND,
    UNKNOWN;

    int toInt() {
        switch (this) {
        case FIRST:
            return 1;
        case SECOND:
            return 2;
        default:
            // UNKNOWN becomes 0.
            return 0;
        }
    }
}
