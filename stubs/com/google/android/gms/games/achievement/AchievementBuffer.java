// Stand-in for Google Play services (not to be had here): the achievements a load found.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> mItems;

    AchievementBuffer(List<Achievement> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Achievement get(int i) {
        return mItems.get(i);
    }
}
