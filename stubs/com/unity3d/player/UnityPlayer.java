// Stand-in for the Unity engine's player (the game's engine, not rebuilt here): the view the game
// draws in, and the current activity that the Java side reads.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        // A label stands where Unity draws the game.
        TextView label = new TextView(context);
        label.setText("Unity player (stand-in)");
        addView(label);
    }
}
