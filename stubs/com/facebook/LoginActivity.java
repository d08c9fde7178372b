// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): the sign-in screen. The user allows the app the permissions it asks for, or cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_TOKEN = "access_token";
    static final String EXTRA_EXPIRES = "expires";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Facebook (stand-in): allow this app " + TextUtils.join(", ", permissions) + "?");
        layout.addView(text);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_TOKEN, Graph.get().issueToken(permissions));
                // Expiry is sign-in time plus Graph's fixed 60-day lifetime, not a lifetime sent
                // back by Facebook as in the SDK.
                result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + Graph.tokenLifetimeMs());
                result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(allow);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
