// Stand-in for the partner's banner hook (an outside ad/partner SDK that can't be had here):
// the launcher calls it before super.onCreate, and here it shows nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
    public static void lenovo(Activity activity) {
    }
}
