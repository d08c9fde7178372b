// Stand-in for the Odnoklassniki Android SDK 1.x (a sign-in service; only 2.x, another API, is
// served): the sign-in screen, where the user allows the app or cancels.
package ru.ok.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OkAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two buttons replace the SDK's sign-in page, and no credentials are asked.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Odnoklassniki (stand-in): allow this app access?");
        layout.addView(text);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Odnoklassniki.getInstance().onAuthorization(true);
                finish();
            }
        });
        layout.addView(allow);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Odnoklassniki.getInstance().onAuthorization(false);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
