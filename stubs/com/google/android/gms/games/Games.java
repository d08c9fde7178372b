// Stand-in for Google Play services (not to be had here): the Play Games entry points.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Snapshots Snapshots = new Snapshots();
}
