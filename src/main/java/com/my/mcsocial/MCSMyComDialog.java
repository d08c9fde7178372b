/*
 * Shows a translucent full-window dialog whose web view runs an OAuth authorization-code login,
 * then swaps the code for tokens and user info and reports the result to a LoginListener. onCreate
 * builds the layout and starts an orientation listener that re-pads the content. It then loads the
 * authorize page. WebClient watches navigations for the redirect URL and hands it to getTokens.
 * getTokens does two POSTs on a background thread, fills mAuthInfo or mError, and posts dismiss to
 * the main looper, where the outcome is chosen. setListener must be called before the dialog
 * closes, or nothing is reported.
 */
package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.IOException;

import org.json.JSONException;

class MCSMyComDialog extends Dialog {

	private static final String AUTHORIZE_URL = "https://account.my.com/oauth2/";
	private static final String TOKEN_URL = "https://o2-ac.my.com/token";
	private static final String CHECK_TOKEN_URL = "https://o2-ac.my.com/check";

	private static final LayoutParams MATCH = new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	private final String mClientId;
	private final String mClientSecret;
	private final String mRedirectUrl;
	private final Handler mHandler;
	private LoginListener mListener;

	private OrientationEventListener mOrientationListener;

	private WebView mWebView;
	private MCSocialException mError;

	private MCSMyComAuthInfo mAuthInfo;

	MCSMyComDialog(Context context, String clientId, String secretKey,
			String redirectUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mClientId = clientId;
		mClientSecret = secretKey;
		mRedirectUrl = redirectUrl;
		// Bound to the main looper so dismissFromBackground can run dismiss on the UI thread from
		// the token worker, since dismiss touches the web view and the listener.
		mHandler = new Handler(context.getMainLooper());
	}

	/**
	 * In portrait, every side gets 5% of the width. In landscape, the sides get 5% of the height
	 * and the top and bottom 1%. For example, 1080x1920 gives 54 px all round, and 1920x1080 gives
	 * 54 px at the sides and 10 px (10.8 truncated) at the top and bottom.
	 */
	private void calculatePadding(View layout) {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = MCSUtils.getDisplaySize(display);
		if (size.y > size.x) {
			int offset = (int) (size.x * 0.05);
			layout.setPadding(offset, offset, offset, offset);
		} else {
			int verticalOffset = (int) (size.y * 0.01);
			int offset = (int) (size.y * 0.05);
			layout.setPadding(offset, verticalOffset, offset, verticalOffset);
		}
	}

	private void dismissFromBackground() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private void getAuthCode() {
		MCSUrl authorizeUrl = new MCSUrl(AUTHORIZE_URL);
		// response_type=code asks for an authorization code, which comes back as a query parameter
		// on a redirect to mRedirectUrl for WebClient to catch.
		authorizeUrl.addParam("client_id", mClientId)
				.addParam("response_type", "code")
				.addParam("redirect_uri", mRedirectUrl);
		mWebView.loadUrl(authorizeUrl.build());
	}

	private void getTokens(String callbackUrl) {
		// The code comes from the callback URL's query. Client id and secret go as an HTTP Basic
		// header, base64-encoded with NO_WRAP so no newline ends the header value.
		final String code = Uri.parse(callbackUrl).getQueryParameter("code");
		MCSThreadUtil.invokeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					String credential = mClientId + ":" + mClientSecret;
					String authHash = "Basic "
							+ Base64.encodeToString(
									credential.getBytes("UTF-8"),
									Base64.NO_WRAP);
					// Seconds since the epoch, taken before the token request and stored with its
					// response by setTokenInfo.
					long timeStamp = System.currentTimeMillis() / 1000L;
					String tokenResult = MCSHttpRequest.post(TOKEN_URL,
							"grant_type=authorization_code&code=" + code,
							authHash);
					mAuthInfo = new MCSMyComAuthInfo();
					mAuthInfo.setTokenInfo(tokenResult, timeStamp);
					// This call sends the access token parsed from the first response, so the two
					// requests must stay in this order.
					String userResult = MCSHttpRequest.post(CHECK_TOKEN_URL,
							"access_token=" + mAuthInfo.accessToken(), authHash);
					mAuthInfo.setUserInfo(userResult);
				} catch (IOException e) {
					MCSLog.i("Fail to send request to My.com auth server: %s",
							e.getMessage());
					mError = new MCSocialException(e);
					// Clearing mAuthInfo makes dismiss report mError even if the token step
					// succeeded before the user-info step failed.
					mAuthInfo = null;
				} catch (JSONException e) {
					MCSLog.error(
							"Fail to parse JSON-response from My.com auth server",
							e);
					mError = new MCSocialException(e);
					mAuthInfo = null;
				}
				// Reached after success and after either caught failure, so the dialog closes once
				// the exchange ends.
				dismissFromBackground();
			}
		});
	}

	private void setUpWebView(ViewGroup layout) {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		MCSUtils.setWebViewSavePassword(mWebView, false);
		mWebView.setLayoutParams(MATCH);
		layout.addView(mWebView);
	}

	@Override
	public void dismiss() {
		// Reports one outcome per listener: auth info if present, else the recorded error, else a
		// user-cancel error, as when the user closes the dialog before any result.
		super.dismiss();
		mWebView.stopLoading();
		mOrientationListener.disable();
		if (mListener != null) {
			if (mAuthInfo != null) {
				mListener.onSuccess(mAuthInfo);
			} else {
				if (mError == null) {
					mError = new MCSUserCancelException();
				}
				mListener.onError(mError);
			}
			// A later dismiss, such as the token exchange ending after a back press, reports nothing.
			mListener = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this comes ahead of
		// building the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		setUpWebView(content);
		calculatePadding(content);
		setContentView(content);
		// Fires on every sensor reading, not only on rotation, so calculatePadding reruns often
		// while the dialog is shown.
		mOrientationListener = new OrientationEventListener(getContext(),
				SensorManager.SENSOR_DELAY_UI) {

			@Override
			public void onOrientationChanged(int orientation) {
				calculatePadding(content);
			}
		};
		mOrientationListener.enable();
		// Runs after setUpWebView because it loads into mWebView.
		getAuthCode();
	}

	MCSMyComDialog setListener(LoginListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Whichever of shouldOverrideUrlLoading or onPageStarted first sees a URL starting with
	 * mRedirectUrl handles it. mCallbackProcessed makes getTokens run at most once per dialog.
	 */
	private class WebClient extends WebViewClient {

		private boolean mCallbackProcessed;

		private boolean checkCallbackUrl(WebView view, String url) {
			boolean result = false;
			if (!mCallbackProcessed && url.startsWith(mRedirectUrl)) {
				mCallbackProcessed = true;
				result = true;
				// The blank page keeps the redirect target from loading while the exchange runs
				// off the UI thread.
				view.loadUrl("about:blank");
				getTokens(url);
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!checkCallbackUrl(view, url)) {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error ends the login, carrying the web view's error code and description.
			mError = new MCSocialException(errorCode, description);
			mAuthInfo = null;
			dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return checkCallbackUrl(view, url);
		}
	}

	interface LoginListener {

		void onSuccess(MCSMyComAuthInfo authInfo);

		void onError(MCSocialException e);
	}
}
