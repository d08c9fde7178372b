// Stand-in for Google Play services (not to be had here): the Drive fields a query can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "title";
}
