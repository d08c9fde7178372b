// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): the feed and requests dialogs. The user shares or sends, or cancels; the
// listener gets the ids the Graph made.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class BuilderBase {
        final Context mContext;
        final Bundle mParams;
        OnCompleteListener mListener;

        /**
         * The session is ignored here; the SDK builder takes the app id and access token from it.
         */
        BuilderBase(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = params;
        }

        /**
         * This returns BuilderBase, not the concrete builder type as in the SDK, so calling
         * build() on the result needs a cast.
         */
        public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }
    }

    public static class FeedDialogBuilder extends BuilderBase {
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            super(context, session, params);
        }

        public WebDialog build() {
            return new WebDialog(mContext, false, mParams, mListener);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase {
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            super(context, session, params);
        }

        public WebDialog build() {
            return new WebDialog(mContext, true, mParams, mListener);
        }
    }

    private final OnCompleteListener mListener;
    private boolean mCompleted;

    WebDialog(Context context, final boolean request, final Bundle params, OnCompleteListener listener) {
        super(context);
        mListener = listener;
        setTitle(request ? "Send a request (Facebook stand-in)" : "Share (Facebook stand-in)");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        String to = params.getString("to");
        message.setText((to != null ? "To " + to + ": " : "") + String.valueOf(params.getString("message")));
        layout.addView(message);
        Button ok = new Button(context);
        ok.setText(request ? "Send" : "Share");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Bundle values;
                    if (request) {
                        values = Graph.get().appRequest(params);
                    } else {
                        values = new Bundle();
                        values.putString("post_id", Graph.get().post(Graph.ME, params));
                    }
                    complete(values, null);
                } catch (Exception e) {
                    complete(new Bundle(), new FacebookException(e.getMessage()));
                }
            }
        });
        layout.addView(ok);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void complete(Bundle values, FacebookException error) {
        if (!mCompleted) {
            mCompleted = true;
            mListener.onComplete(values, error);
        }
        dismiss();
    }

    @Override
    public void cancel() {
        complete(new Bundle(), new FacebookOperationCanceledException("User canceled the dialog"));
    }
}
