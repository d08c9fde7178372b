// Stand-in for Google Play services (not to be had here): the files a query found.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Metadata get(int i) {
        return mItems.get(i);
    }

    public void close() {
    }
}
