// Stand-in for Google Play services (not to be had here): the screens Play services shows: the account picker, the fix of a service
// problem, the share box, and the achievements and leaderboards views. The user picks an account,
// fixes, shares, or cancels.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleServicesActivity extends Activity {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TEXT = "text";
    public static final String MODE_PICK = "pick";
    public static final String MODE_FIX = "fix";
    public static final String MODE_SHARE = "share";
    public static final String MODE_SHOW = "show";

    private LinearLayout mLayout;

    private void button(String text, final int result, final Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (action != null) action.run();
                setResult(result);
                finish();
            }
        });
        mLayout.addView(button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        String mode = getIntent().getStringExtra(EXTRA_MODE);
        TextView text = new TextView(this);
        text.setText("Google (stand-in): " + getIntent().getStringExtra(EXTRA_TEXT));
        mLayout.addView(text);
        if (MODE_PICK.equals(mode)) {
            for (final Account account : AccountManager.get(this).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
                button(account.name, RESULT_OK, new Runnable() {
                    public void run() {
                        GoogleApiClient.setDefaultAccount(account.name);
                    }
                });
            }
        } else if (MODE_FIX.equals(mode)) {
            button("Update", RESULT_OK, new Runnable() {
                public void run() {
                    GooglePlayServicesUtil.setServiceState(ConnectionResult.SUCCESS);
                }
            });
        } else if (MODE_SHARE.equals(mode)) {
            button("Share", RESULT_OK, null);
        }
        button(MODE_SHOW.equals(mode) ? "Close" : "Cancel", RESULT_CANCELED, null);
        setContentView(mLayout);
    }
}
