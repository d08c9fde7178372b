/*
 * Drives a token login for a Mail.Ru app inside a full-screen WebView and reports one result. The
 * web client's callbacks store either tokens or an error in the dialog's fields and then call
 * dismiss, which reads those fields, so they must be set before that call. A close with neither
 * field set, such as a back press, is reported as a user cancel.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Login dialog for Mail.Ru: it loads the authorize page in a WebView; the redirect to the success
 * page carries the tokens in its fragment and ends the dialog. The listener hears the result once,
 * from dismiss().
 */
class MCSMailRuDialog extends Dialog {

    private static final String AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize";
    private static final String SUCCESS_URL = "http://connect.mail.ru/oauth/success.html";

    private final String mAppId;
    private LoginListener mListener;
    private WebView mWebView;
    /**
     * Set only on the success page; when it is set, dismiss reports success even if an error was
     * also recorded.
     */
    private MCSMailRuAuthInfo mAuthInfo;
    private MCSocialException mError;

    MCSMailRuDialog(Activity activity, String appId) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mAppId = appId;
    }

    /**
     * Removes every cookie in the app's WebView cookie store, not only those for Mail.Ru.
     */
    static void clearCookie(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    MCSMailRuDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(new WebClient());
        // Scripts are turned on for the authorize page, and saved passwords are turned off through
        // MCSUtils.
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        content.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);
        // Asks for response_type token, so the tokens come back in the redirect's fragment.
        mWebView.loadUrl(new MCSUrl(AUTHORIZE_URL)
                .addParam("client_id", mAppId)
                .addParam("response_type", "token")
                .addParam("redirect_uri", SUCCESS_URL)
                .build());
    }

    /**
     * Single exit point: the tokens, the page's error, or a user cancel (such as a back press).
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mWebView.stopLoading();
        // The listener is cleared after its one call, so a second dismiss, such as one after a
        // later load error, reports nothing more.
        if (mListener != null) {
            if (mAuthInfo != null) {
                mListener.onSuccess(mAuthInfo);
            } else {
                mListener.onError(mError != null ? mError : new MCSUserCancelException());
            }
            mListener = null;
        }
    }

    private class WebClient extends WebViewClient {
        private boolean checkSuccessUrl(WebView view, String url) {
            if (!url.startsWith(SUCCESS_URL)) return false;
            view.loadUrl("about:blank");
            // The fragment is turned into a query so Uri can read it:
            // "...success.html#error=access_denied" becomes "...success.html?error=access_denied".
            String error = Uri.parse(url.replace("#", "?")).getQueryParameter("error");
            if (error != null) {
                mError = new MCSocialException(-1, error);
            } else {
                try {
                    // A redirect that fails to parse becomes a stored error instead of throwing
                    // out of the WebView callback.
                    mAuthInfo = MCSMailRuAuthInfo.fromSuccessUrl(url);
                } catch (RuntimeException e) {
                    mError = new MCSocialException("Malformed Mail.Ru login redirect", e);
                }
            }
            dismiss();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The success page is checked at page start as well as in shouldOverrideUrlLoading, so
            // a redirect that skips the override is still caught. A second catch of the same page
            // finds the listener already gone.
            if (!checkSuccessUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error on any page ends the login with the WebView's error code and
            // description.
            mError = new MCSocialException(errorCode, description);
            dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the success page itself.
            return checkSuccessUrl(view, url);
        }
    }

    interface LoginListener {
        void onSuccess(MCSMailRuAuthInfo info);

        void onError(MCSocialException e);
    }
}
