// Stand-in for Google Play services (not to be had here): a Drive query: all its conditions must hold.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    public boolean matches(String title) {
        for (Filter f : mFilters) {
            if (!f.matches(title)) return false;
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> mFilters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(mFilters);
        }
    }
}
