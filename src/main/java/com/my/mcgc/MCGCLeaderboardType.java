/*
 * Maps leaderboard periods to and from the strings the server uses: "all", "day", "week" and
 * "month".
 */
package com.my.mcgc;

public enum MCGCLeaderboardType {
    /** All time */
    ALL,
    /** Daily records */
    DAILY,
    /** Weekly records */
    WEEKLY,
    /** Monthly records */
    MONTHLY;

    /**
     * Any other string, including null and "all", maps to ALL.
     */
    static MCGCLeaderboardType fromServerType(String serverType) {
        if ("day".equals(serverType)) { return DAILY; }
        else if ("week".equals(serverType)) { return WEEKLY; }
        else if ("month".equals(serverType)) { return MONTHLY; }
        else { return ALL; }
    }

    String toServerType() {
        switch (this) {
            case ALL:
                return "all";
            case DAILY:
                return "day";
            case WEEKLY:
                return "week";
            case MONTHLY:
                return "month";
        }
        return "";
    }
}
