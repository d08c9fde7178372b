package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

class MCSTwitterDialog extends Dialog {

	/**
	 * <p>Implementation of {@link WebViewClient} to handle Twitter authorization pages.</p>
	 * <p>To avoid parsing <tt>authorize</tt> page to find authorize code {@link WebClient#shouldOverrideUrlLoading} checks if current page is callback page.
	 * If it's callback page then the access token is requested and {@link MCSTwitterDialog} is dismissed.</p>
	 */
	private class WebClient extends WebViewClient {
		private boolean mCallbackProcessed;
		private boolean checkCallbackUrl(WebView view, String url) {
			boolean shouldOverrideUrlLoading = false;
			// The flag ensures the token exchange runs once even if both onPageStarted and
			// shouldOverrideUrlLoading see the callback URL.
			if (!mCallbackProcessed && url.startsWith(mCallbackUrl)) {
				mCallbackProcessed = true;
				shouldOverrideUrlLoading = true;
				// Blanks the page so the callback URL itself is never actually loaded.
				view.loadUrl("about:blank");
				getAccessToken(url);
			}
			return shouldOverrideUrlLoading;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!checkCallbackUrl(view, url)) {
				super.onPageStarted(view, url, favicon);
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any page load error ends the dialog with a failure.
			mError = new MCSocialException(errorCode, description);
			mAccessToken = null;
			dismiss();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return checkCallbackUrl(view, url);
		}
	}

	/**
	 * Interface to listen login action. Used to pass the AuthInfo received on the Twitter authorize page
	 * when dialog is being closed.
	 */
	interface LoginListener {
		/**
		 * Called when exception has been occurred during login.
		 * @param e exception that describes what happened.
		 * @see MCSTwitterDialog#mError
		 * @see MCSTwitterDialog#dismiss()
		 */
		void onError(MCSocialException e);
		/**
		 * Called when login ended successfully.
		 * @param authInfo auth info received from Twitter.
		 * @see MCSTwitter#login(com.my.mcsocial.MCSocial.LoginCallback)
		 * @see MCSTwitterDialog#getAccessToken(String)
		 * @see MCSTwitterDialog#dismiss()
		 */
		void onSuccess(MCSTwitterAuthInfo authInfo);
	}

	private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	private AccessToken mAccessToken;
	private final String mCallbackUrl;
	private final Handler mHandler;
	private MCSocialException mError;
	private LoginListener mListener;
	private OrientationEventListener mOrientationListener;
	private final Twitter mTwitter;
	private WebView mWebView;

	/**
	 * Creates and sets up dialog.
	 * @param context context that provide information about screen size and create {@link WebView} to access Twitter.
	 * @param consumerKey twitter consumer key.
	 * @param consumerSecret twitter consumer secret.
	 * @param callbackUrl twitter callback url.
	 */
	public MCSTwitterDialog(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The handler is bound to the main looper so dismiss() always runs on the UI thread.
		mHandler = new Handler(context.getMainLooper());
		mTwitter = getSyncTwitter(consumerKey, consumerSecret);
		mCallbackUrl = callbackUrl;
	}

	private void calculatePadding(View contentView) {
		WindowManager wm = getWindow().getWindowManager();
		Point size = MCSUtils.getDisplaySize(wm.getDefaultDisplay());
		if (size.y > size.x) {
			// In portrait, every side gets 5% of the width. For example, a width of 720 gives 36
			// px of padding.
			int lrPadding = (int)(size.x * 0.05);
			contentView.setPadding(lrPadding, lrPadding, lrPadding, lrPadding);
		} else {
			// In landscape, the sides get 5% and the top and bottom 1% of the height. For example,
			// a height of 720 gives 36 px and 7 px.
			int lrPadding = (int)(size.y * 0.05);
			int tbPadding = (int)(size.y * 0.01);
			contentView.setPadding(lrPadding, tbPadding, lrPadding, tbPadding);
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

	private void getAccessToken(final String url) {
		MCSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				Uri callback = Uri.parse(url);
				// If the verifier is missing, for example because the user denied access, no token
				// is obtained and dismiss reports a user cancel.
				String oauthVerifier = callback.getQueryParameter("oauth_verifier");
				if (oauthVerifier != null && oauthVerifier.length() > 0) {
					try {
						mAccessToken = mTwitter.getOAuthAccessToken(oauthVerifier);
					} catch (TwitterException e) {
						mError = MCSocialException.fromTwitter(e);
					}
				}
				dismissFromBackground();
			}
		});
	}

	/**
	 * Fetching the request token keeps its state inside mTwitter, so the same instance must be
	 * used later in getAccessToken.
	 */
	private void getRequestToken() {
		MCSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					final String url = mTwitter.getOAuthRequestToken(mCallbackUrl).getAuthorizationURL();
					// The web view is used on the UI thread only.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(url);
						}
					});
				} catch (TwitterException e) {
					mError = MCSocialException.fromTwitter(e);
					dismissFromBackground();
				}
			}
		});
	}

	private Twitter getSyncTwitter(String consumerKey, String consumerSecret) {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true).setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret);
		TwitterFactory tf = new TwitterFactory(cb.build());
		return tf.getInstance();
	}

	private void setUpWebView(ViewGroup parentLayout) {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		MCSUtils.setWebViewSavePassword(mWebView, false);
		mWebView.setLayoutParams(MATCH);
		parentLayout.addView(mWebView);
	}

	/**
	 * Every way of closing, including back or cancel, ends here and notifies the listener exactly
	 * once. A token takes precedence over a recorded error. Expects onCreate to have run,
	 * because the web view and orientation listener are created there.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		mWebView.stopLoading();
		mOrientationListener.disable();
		if (mListener != null) {
			if (mAccessToken != null) {
				MCSTwitterAuthInfo authInfo = MCSTwitterAuthInfo.fromAccessToken(mAccessToken);
				mListener.onSuccess(authInfo);
			} else {
				if (mError == null) {
					mError = new MCSUserCancelException();
				}
				mListener.onError(mError);
			}
			// A later dismiss, such as the token exchange ending after a cancel, reports nothing.
			mListener = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    
		setUpWebView(content);
		calculatePadding(content);
		setContentView(content);

		// Padding is recomputed on every sensor orientation change so it follows rotation.
		mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				calculatePadding(content);
			}
		};
		mOrientationListener.enable();
		// Started last, after the web view exists, because the background task loads the
		// authorization URL into it.
		getRequestToken();
	}
	MCSTwitterDialog setListener(LoginListener listener) {
		mListener = listener;
		return this;
	}
}
