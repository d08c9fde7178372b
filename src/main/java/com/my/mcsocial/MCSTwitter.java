/*
 * Connects the MCSocial API to Twitter through twitter4j. Consumer credentials are kept in static
 * fields, set by setParams or by ExternalSDK.readSettings, and a singleton is only built once both
 * key and secret are present. The singleton loads the saved OAuth token when it is built, replaces
 * it after a dialog login, and clears it on logout. Each request first checks the token, then runs
 * either on an async client with a listener or on a sync client in a background thread. Results
 * and errors always go back through the UI thread helper.
 */
package com.my.mcsocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class MCSTwitter extends MCSocial {

	/**
	 * Static and shared by every instance; getAsyncTwitter and getSyncTwitter read these fields
	 * each time they build a client, so later changes only affect new requests.
	 */
	private static String CALLBACK_URL;

	private static String CONSUMER_KEY;

	private static String CONSUMER_SECRET;

	/**
	 * getUsers splits its ids into lookupUsers batches of at most this many.
	 */
	private static final int USERS_MAX_COUNT = 100;

	private static MCSTwitter mInstance;
	
	/**
	 * Returns null while isEnabled is false. Once created, the instance is kept even if the
	 * credentials are later cleared.
	 */
	public static synchronized MCSTwitter instance() {
		if (mInstance == null && isEnabled()) {
			mInstance = new MCSTwitter();
		}
		return mInstance;
	}

	/**
	 * Only the key and secret are checked; an empty or null callback URL still counts as enabled.
	 */
	static boolean isEnabled() {
		return (CONSUMER_KEY != null && CONSUMER_KEY.length() > 0)
				&& (CONSUMER_SECRET != null && CONSUMER_SECRET.length() > 0);
	}

	public static void setParams(String consumerKey, String consumerSecret, String callbackUrl) {
		// The secret is masked in the log, while the key and callback URL are written as given.
		MCSLog.v("MCSTwitter.setParams('%s', '%s', '%s')", consumerKey, "***", callbackUrl);
		CONSUMER_KEY = consumerKey;
		CONSUMER_SECRET = consumerSecret;
		CALLBACK_URL = callbackUrl;
	}

	/**
	 * A non-numeric id makes Long.parseLong throw NumberFormatException, which is not caught here.
	 */
	private static long[] toLongArray(List<String> strings) {
		long[] ret = new long[strings.size()];
		for (int i = 0; i < strings.size(); i++) {
			ret[i] = Long.parseLong(strings.get(i));
		}
		return ret;
	}

	private final Context mContext;
	private MCSTwitterAuthInfo mAuthInfo;

	private final MCSUiThreadHelper mUiThread;

	/**
	 * The auth info is read from storage once, here; afterwards only login and logout change it.
	 */
	private MCSTwitter() {
		mContext = getAppContext();
		mAuthInfo = MCSTwitterAuthInfo.load(mContext);
		mUiThread = new MCSUiThreadHelper(mContext, this);
	}

	/**
	 * Every call writes to the same cache file name, so a new image overwrites the previous one.
	 * Returns null on an IOException or when the file cannot be written, and postOnWall then posts
	 * text only. The quality argument is ignored for PNG.
	 */
	private File bitmapToFile(Bitmap bitmap) {
		File file = new File(mContext.getCacheDir(), "twitter_image_tmp");
		try {
			file.createNewFile();
			if (file.exists() && file.canWrite()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
				byte[] bitmapData = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(bitmapData);
				} finally {
					fos.close();
				}
				return file;
			}
		} catch (IOException e) {
			MCSLog.error("Fail to save tweet image to temporary file", e);
		}
		return null;
	}

	/**
	 * Builds a new client for each request with the current token, so a token stored by login is
	 * used from the next request on.
	 */
	private AsyncTwitter getAsyncTwitter() {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true)
		.setOAuthConsumerKey(CONSUMER_KEY)
		.setOAuthConsumerSecret(CONSUMER_SECRET)
		.setOAuthAccessToken(mAuthInfo.accessToken())
		.setOAuthAccessTokenSecret(mAuthInfo.tokenSecret());
		AsyncTwitterFactory tf = new AsyncTwitterFactory(cb.build());
		return tf.getInstance();
	}

	/**
	 * Pages through the ids with cursors, starting at -1 and stopping once the next cursor is 0 or
	 * less. An id already in result is skipped, so followers [1,2] followed by friends [2,3] give
	 * [1,2,3]. A TwitterException from any page escapes, and the callers then report an error
	 * instead of the partial list.
	 */
	private void getFollowersOrFollowingsIdsSync(boolean followers, List<String> result) throws TwitterException {
		Twitter twitter = getSyncTwitter();
		long cursor = -1;
		IDs ids;
		do {
			if (followers) {
				ids = twitter.getFollowersIDs(cursor);
			} else {
				ids = twitter.getFriendsIDs(cursor);
			}
			for (long id : ids.getIDs()) {
				String idAsString = String.valueOf(id);
				if (!result.contains(idAsString)) {
					result.add(idAsString);
				}
			}
		} while ((cursor = ids.getNextCursor()) > 0);
	}

	private Twitter getSyncTwitter() {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true)
		.setOAuthConsumerKey(CONSUMER_KEY)
		.setOAuthConsumerSecret(CONSUMER_SECRET)
		.setOAuthAccessToken(mAuthInfo.accessToken())
		.setOAuthAccessTokenSecret(mAuthInfo.tokenSecret());
		TwitterFactory tf = new TwitterFactory(cb.build());
		return tf.getInstance();
	}

	@Override
	public MCSAuthInfo getAuthInfo() {
		// The expiry is always passed as 0L; returns null when there is no valid token.
		return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.tokenSecret(), 0L) : null;
	}

	@Override
	public void getCurrentUser(UserCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
		} else {
			getUser(mAuthInfo.userId(), callback);
		}
	}

	public void getFollowersIds(final UserIdsCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
		} else {
			// The paging calls are blocking network requests, so they run off the UI thread, and
			// the result is sent back through mUiThread.
			MCSThreadUtil.invokeInBackground(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> followers = new ArrayList<String>();
					try {
						getFollowersOrFollowingsIdsSync(true, followers);
						mUiThread.invokeUserIdsSuccess(callback, followers);
					} catch (TwitterException e) {
						mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
					}
				}
			});
		}
	}

	public void getFollowingsIds(final UserIdsCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
		} else {
			MCSThreadUtil.invokeInBackground(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> followings = new ArrayList<String>();
					try {
						getFollowersOrFollowingsIdsSync(false, followings);
						mUiThread.invokeUserIdsSuccess(callback, followings);
					} catch (TwitterException e) {
						mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
					}
				}
			});
		}
	}

	@Override
	public void getFriendsIds(final UserIdsCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
		} else {
			MCSThreadUtil.invokeInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						List<String> ids = new ArrayList<String>();
						Bundle trackParams = new Bundle();
						int count;

						// Followers are counted first. The followings count is only the ids that
						// the second pass adds. For example, 10 followers and 8 followings, 3 of
						// them shared, give 15 ids, with followers=10 and followings=5.
						getFollowersOrFollowingsIdsSync(true, ids);
						count = ids.size();
						trackParams.putInt("followers", ids.size());

						// followings already present among the followers are not added twice
						getFollowersOrFollowingsIdsSync(false, ids);
						trackParams.putInt("followings", ids.size() - count);

						mUiThread.invokeUserIdsSuccess(callback, ids);

						// Tracking runs after the callback has been queued and reports the
						// combined, deduplicated total.
						MCSocialTracker.instance().sendFriends(MCSTwitter.this, ids.size(), trackParams);
					} catch (TwitterException e) {
						mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
					}
				}
			});
		}
	}

	@Override
	public void getUser(final String userId, final UserCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
		} else {
			AsyncTwitter twitter = getAsyncTwitter();
			// The listener is attached before showUser is called, so the result cannot arrive
			// before anyone is listening.
			twitter.addListener(new TwitterAdapter() {
				@Override
				public void gotUserDetail(User user) {
					MCSTwitterUser mcsUser = MCSTwitterUser.fromTwitterUser(user);
					mUiThread.invokeUserSuccess(callback, mcsUser);
					// User info is tracked only when the requested id is the logged-in user's own
					// id.
					if (userId.equals(mAuthInfo.userId())) {
						MCSocialTracker.instance().sendUserInfo(MCSTwitter.this, mcsUser);
					}
				}
				@Override
				public void onException(TwitterException e, TwitterMethod method) {
					// Exceptions from other methods are ignored here.
					if (method.equals(TwitterMethod.SHOW_USER)) {
						MCSocialException exception;
						// Twitter error code 34 is reported as a not-found error carrying the
						// requested id; every other code goes through fromTwitter.
						if (e.getErrorCode() == 34) {
							exception = new MCSNotFoundException("user", userId);
						} else {
							exception = MCSocialException.fromTwitter(e);
						}
						mUiThread.invokeUserError(callback, exception);
					}
				}
			});
			// userId must be numeric, otherwise parseLong throws on the calling thread before any
			// request is sent.
			twitter.showUser(Long.parseLong(userId));
		}
	}

	@Override
	public void getUsers(final List<String> ids, final UserListCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
		} else {
			MCSThreadUtil.invokeInBackground(new Runnable() {
				@Override
				public void run() {
					List<long[]> requests = new ArrayList<long[]>();
					// For example, 250 ids become three requests: ids 0–99, 100–199 and 200–249.
					for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT) {
						long[] request = toLongArray(ids.subList(i, Math.min(i + USERS_MAX_COUNT, ids.size())));
						requests.add(request);
					}
					Twitter twitter = getSyncTwitter();
					List<MCSUser> result = new ArrayList<MCSUser>(ids.size());
					boolean exceptionThrown = false;
					// Every batch is requested, and users are appended in the order they come
					// back, which can be fewer than the ids asked for. Success is reported only if
					// no batch threw.
					for (int i = 0; i < requests.size(); i++) {
						try {
							ResponseList<User> users = twitter.lookupUsers(requests.get(i));
							for (User user : users) {
								result.add(MCSTwitterUser.fromTwitterUser(user));
							}
						} catch (TwitterException e) {
							exceptionThrown = true;
							mUiThread.invokeUserListError(callback, MCSocialException.fromTwitter(e));
						}
					}
					if (!exceptionThrown) {
						mUiThread.invokeUserListSuccess(callback, result);
					}
				}
			});
		}
	}

	@Override
	public boolean isLoggedIn() {
		return mAuthInfo.isValid();
	}

	@Override
	public void login(final LoginCallback callback) {
		// An existing token short-circuits login, and the callback runs directly on the caller's
		// thread.
		if (isLoggedIn()) {
			callback.onSuccess(this);
		} else {
			// The dialog is attached to MCSLifecycle.currentActivity(), so an activity has to be
			// in front.
			new MCSTwitterDialog(MCSLifecycle.currentActivity(), CONSUMER_KEY, CONSUMER_SECRET, CALLBACK_URL)
			.setListener(new MCSTwitterDialog.LoginListener() {
				@Override
				public void onError(MCSocialException e) {
					callback.onError(MCSTwitter.this, e);
				}
				@Override
				public void onSuccess(MCSTwitterAuthInfo authInfo) {
					// The token is saved and installed before the callback runs, so isLoggedIn is
					// already true inside onSuccess.
					authInfo.save(mContext);
					mAuthInfo = authInfo;
					callback.onSuccess(MCSTwitter.this);
					MCSocialTracker.instance().trackLogin(MCSTwitter.this);
				}
			})
			.show();
		}
	}

	@Override
	public void logout() {
		// Both the in-memory and the stored token are cleared, so a later constructor load also
		// finds no login.
		mAuthInfo.clear();
		MCSTwitterAuthInfo.clearSaved(mContext);
	}

	@Override
	public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {
		// Only logs; the callback is never invoked.
		MCSLog.w("MCSTwitter.postOnUserWall does nothing!");
	}

	@Override
	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokePostError(callback, new MCSNotLoggedInException());
		} else {
			final AsyncTwitter twitter = getAsyncTwitter();
			twitter.addListener(new TwitterAdapter() {
				@Override
				public void updatedStatus(Status status) {
					String id = String.valueOf(status.getId());
					post.setId(id);
					post.setSocialId(socialId());
					mUiThread.invokePostSuccess(callback, post);
					MCSocialTracker.instance().trackPost(MCSTwitter.this, post);
				}
				@Override
				public void onException(TwitterException e, TwitterMethod method) {
					// Only a failed status update is reported to the callback.
					if (method.equals(TwitterMethod.UPDATE_STATUS)) {
						mUiThread.invokePostError(callback, MCSocialException.fromTwitter(e));
					}
				}
			});
			final StatusUpdate statusUpdate = new StatusUpdate(post.message);
			// PNG compression and the file write run on a background thread. If bitmapToFile
			// returns null, the status is sent without media.
			if (post.image != null) {
				MCSThreadUtil.invokeInBackground(new Runnable() {
					@Override
					public void run() {
						File imageFile = bitmapToFile(post.image);
						if (imageFile != null) {
							statusUpdate.setMedia(imageFile);
						}
						twitter.updateStatus(statusUpdate);
					}
				});
			} else {
				twitter.updateStatus(statusUpdate);
			}
		}
	}

	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSTwitter.postOnWallDialog does nothing!");
	}

	@Override
	public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
		// Checks run in order: message, then recipients, then login, and the first failure is
		// reported.
		if (invite.message == null || invite.message.length() == 0) {
			mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
		} else if (invite.userIdsToInvite() == null || invite.userIdsToInvite().size() == 0) {
			mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "userIdsToInvite"));
		} else {
			if (!isLoggedIn()) {
				mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
			} else {
				MCSThreadUtil.invokeInBackground(new Runnable() {
					@Override
					public void run() {
						List<String> userIds = invite.userIdsToInvite();
						List<String> invitedUserIds = new ArrayList<String>();
						Twitter twitter = getSyncTwitter();
						// Each recipient is sent a direct message separately; a failure is logged
						// and the loop moves on. With 3 ids and 1 failure, the invite succeeds and
						// lists the 2 ids that were reached.
						for (String userId : userIds) {
							try{
								twitter.sendDirectMessage(Long.parseLong(userId), invite.message);
								invitedUserIds.add(userId);
							} catch (TwitterException e) {
								MCSLog.error("Fail to send direct message with invite", e);
							}
						}
						if (invitedUserIds.size() > 0) {
							invite.setInvitedUserIds(invitedUserIds);
							invite.setSocialId(socialId());
							mUiThread.invokeInviteSuccess(callback, invite);
							MCSocialTracker.instance().trackInvite(MCSTwitter.this, invite);
						} else {
							// Reached only when no message was sent; the error code is -1.
							mUiThread.invokeInviteError(callback, new MCSocialException(-1,
									"Не удалось отправить ни одного приглашения"));
						}
					}
				});
			}
		}
	}

	@Override
	public int socialId() {
		return 2;
	}

	/**
	 * Reads the Twitter settings from a config element whose tag name is getSdkName().
	 */
	static class ExternalSDK implements MCSConfig.ExternalSDK {

		@Override
		public String getSdkName() {
			return "Twitter";
		}

		@Override
		public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
			final String sdkName = getSdkName();
			parser.require(XmlPullParser.START_TAG, null, sdkName);
			final int count = parser.getAttributeCount();
			// Reads settings only from attributes; unknown attribute names are ignored, and a name
			// that appears twice keeps its last value.
			for (int i = 0; i < count; i++) {
				final String name = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				if (name.equals("ConsumerKey")) {
					CONSUMER_KEY = value;
				} else if (name.equals("ConsumerSecret")) {
					CONSUMER_SECRET = value;
				} else if (name.equals("CallbackURL")) {
					CALLBACK_URL = value;
				}
			}
			// The element must be empty. If nextTag does not land on its own end tag, require
			// throws XmlPullParserException.
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, sdkName);
		}
	}
}
