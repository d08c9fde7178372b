// Stand-in for Google Play services (not to be had here): builds Drive query conditions.
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(String field, String value) {
        return new Filter(true, value);
    }

    public static Filter contains(String field, String value) {
        return new Filter(false, value);
    }
}
