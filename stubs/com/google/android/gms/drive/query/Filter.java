// Stand-in for Google Play services (not to be had here): one condition of a Drive query, on a file's title.
package com.google.android.gms.drive.query;

public class Filter {
    private final boolean mExact;
    private final String mValue;

    Filter(boolean exact, String value) {
        mExact = exact;
        mValue = value;
    }

    boolean matches(String title) {
        return mExact ? title.equals(mValue) : title.contains(mValue);
    }
}
