// Stand-in for Google Play services (not to be had here): the Drive entry point.
package com.google.android.gms.drive;

public final class Drive {
    public static final DriveApi DriveApi = new DriveApi();
}
