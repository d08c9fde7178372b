/*
 * Implements the MCSocial calls on top of the Odnoklassniki Android SDK as a lazily built
 * singleton. The singleton is created only once an app id, public key and secret key are set,
 * through setParams or the XML read by ExternalSDK. Each data call first checks login, then queues
 * an OkOperation on MCSOkQueue. The operation's execute makes the SDK request, and onSuccess or
 * onError passes the result to the caller through MCSUiThreadHelper. The queue starts at
 * construction, and the activity lifecycle then starts or stops it.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class MCSOdnoklassniki extends MCSocial {
	
	/**
	 * Most ids sent in one users.getInfo call; getUsers splits longer lists into chunks of this
	 * size.
	 */
	private static final int USERS_MAX_COUNT = 100;

	private static final String USER_FIELDS = "UID,FIRST_NAME,LAST_NAME,NAME,GENDER,BIRTHDAY,pic50x50,pic128x128,pic190x190,pic640x480,LOCATION";
	
	private static String APP_ID;
	private static String APP_PUBLIC_KEY;
	private static String APP_SECRET_KEY;
	/**
	 * Built once by instance() after isEnabled passes; key changes made afterwards do not rebuild
	 * it.
	 */
	private static MCSOdnoklassniki mInstance;
	
	private final Context mContext;
	private final Odnoklassniki mOdnoklassniki;
	private final MCSOkQueue mQueue;
	private final MCSUiThreadHelper mUiThread;

	/**
	 * The SDK object is created from the static keys, so they must be set before the first
	 * instance() call.
	 */
	private MCSOdnoklassniki() {
		mContext = getAppContext();
		mUiThread = new MCSUiThreadHelper(mContext, this);
		mOdnoklassniki = Odnoklassniki.createInstance(mContext, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
		mQueue = new MCSOkQueue(mOdnoklassniki, mContext);
		mQueue.start();
		MCSLifecycle.registerListener(new ActivityListener());
	}

	/**
	 * Returns null when "array" is missing or malformed. In that case getFriendsIds reports a parse
	 * error.
	 */
	private List<String> extractIds(JSONObject response) {
		List<String> result = null;
		try {
			JSONArray array = response.getJSONArray("array");
			result = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				result.add(array.getString(i));
			}
		} catch (JSONException e) {
			MCSLog.error("Fail to parse friend id list from Odnoklassniki", e);
		}
		return result;
	}

	/**
	 * Returns null while any key is null or empty. It is synchronized so concurrent first calls
	 * build a single instance.
	 */
	public static synchronized MCSOdnoklassniki instance() {
		if (mInstance == null && isEnabled()) {
			mInstance = new MCSOdnoklassniki();
		}
		return mInstance;
	}

	static boolean isEnabled() {
		return APP_ID != null && APP_ID.length() > 0 && APP_PUBLIC_KEY != null
				&& APP_PUBLIC_KEY.length() > 0 && APP_SECRET_KEY != null
				&& APP_SECRET_KEY.length() > 0;
	}

	public static void setParams(String appId, String appPublicKey,
			String appSecretKey) {
		// The secret key is masked in the log.
		MCSLog.v("MCSOdnoklassniki.setParams('%s', '%s', '%s')", appId,
				appPublicKey, "***");
		APP_ID = appId;
		APP_PUBLIC_KEY = appPublicKey;
		APP_SECRET_KEY = appSecretKey;
	}

	/**
	 * Each entry of "array" becomes an MCSOkUser. A missing array, or an entry that is not an
	 * object, throws JSONException.
	 */
	private List<MCSUser> userListFromApiResponse(JSONObject response) throws JSONException {
		JSONArray array = response.getJSONArray("array");
		List<MCSUser> users = new ArrayList<MCSUser>(array.length());
		for (int i = 0; i < array.length(); ++i) {
			users.add(MCSOkUser.fromJsonObject(array.getJSONObject(i)));
		}
		return users;
	}

	@Override
	public MCSAuthInfo getAuthInfo() {
		if (mOdnoklassniki != null) {
			// Wraps the SDK's current access token with this network's social id.
			return new MCSAuthInfo(socialId(),
					mOdnoklassniki.getCurrentAccessToken(), null, 0);
		}
		return null;
	}

	@Override
	public void getCurrentUser(final UserCallback callback) {
		// A logged-out call fails at once through the UI-thread helper and queues nothing; the
		// other data calls follow the same pattern.
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		mQueue.add(new MCSOkQueue.OkOperation() {

			@Override
			public String execute(Odnoklassniki api) throws IOException {
				Map<String, String> params = new Hashtable<String, String>();
				params.put("fields", USER_FIELDS);
				return api.request("users.getCurrentUser", params, "get");
			}

			@Override
			public void onError(MCSocialException error) {
				mUiThread.invokeUserError(callback, error);
			}

			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				MCSOkUser user = MCSOkUser.fromJsonObject(response);
				mUiThread.invokeUserSuccess(callback, user);
				// The tracker is told after the user is handed to the UI-thread helper.
				MCSocialTracker.instance().sendUserInfo(MCSOdnoklassniki.this, user);
			}
		});
	}

	@Override
	public void getFriendsIds(final UserIdsCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
			return;
		}
		mQueue.add(new MCSOkQueue.OkOperation() {

			@Override
			public String execute(Odnoklassniki api) throws IOException {
				return api.request("friends.get", "get");
			}

			@Override
			public void onError(MCSocialException error) {
				mUiThread.invokeUserIdsError(callback, error);
			}

			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				List<String> friends = extractIds(response);
				// A null id list is raised as a parse failure through onSuccess's declared
				// exception rather than passed on to the callback.
				if (friends == null) throw new JSONException("No friend id list in Odnoklassniki response");
				mUiThread.invokeUserIdsSuccess(callback, friends);
				MCSocialTracker.instance().sendFriends(MCSOdnoklassniki.this, friends.size(), null);
			}
		});
	}

	@Override
	public void getUser(final String userId, final UserCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		mQueue.add(new MCSOkQueue.OkOperation() {
			
			@Override
			public String execute(Odnoklassniki api) throws IOException {
				Map<String, String> params = new Hashtable<String, String>();
				params.put("uids", userId);
				params.put("fields", USER_FIELDS);
				return api.request("users.getInfo", params, "get");
			}
			
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				List<MCSUser> users = userListFromApiResponse(response);
				// Zero users, or more than one, for a single id are reported as not found, naming
				// the requested id.
				if (users.size() == 1) {
					mUiThread.invokeUserSuccess(callback, users.get(0));
				} else {
					mUiThread.invokeUserError(callback, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, userId));
				}
			}
			
			@Override
			public void onError(MCSocialException error) {
				mUiThread.invokeUserError(callback, error);
			}
		});
	}

	@Override
	public void getUsers(List<String> userIds, UserListCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
			return;
		}
		// Chunks are subList views of userIds read when each operation executes, so the caller's
		// list must not be changed structurally until then. For example, 250 ids give chunks 0-99,
		// 100-199 and 200-249, and a buffer expecting 3 parts. An empty list queues nothing.
		List<List<String>> parts = new ArrayList<List<String>>();
		for (int i = 0; i < userIds.size(); i += USERS_MAX_COUNT) {
			parts.add(userIds.subList(i, Math.min(i + USERS_MAX_COUNT, userIds.size())));
		}
		MCSUserListBuffer buffer = new MCSUserListBuffer(parts.size(), callback, mUiThread);
		for (List<String> part : parts) {
			mQueue.add(new UserListPartOperation(part, buffer));
		}
	}

	@Override
	public boolean isLoggedIn() {
		return mOdnoklassniki.hasAccessToken();
	}

	@Override
	public void login(final LoginCallback callback) {
		// Each outcome removes the listener, so a later login installs a fresh one. Results go
		// straight to callback, not through mUiThread.
		mOdnoklassniki
				.setTokenRequestListener(new OkTokenRequestListener() {

					@Override
					public void onCancel() {
						mOdnoklassniki.removeTokenRequestListener();
						callback.onError(MCSOdnoklassniki.this, new MCSUserCancelException());
					}

					@Override
					public void onError() {
						mOdnoklassniki.removeTokenRequestListener();
						callback.onError(MCSOdnoklassniki.this, new MCSocialException());
					}

					@Override
					public void onSuccess(String token) {
						mOdnoklassniki.removeTokenRequestListener();
						callback.onSuccess(MCSOdnoklassniki.this);
						MCSocialTracker.instance().trackLogin(MCSOdnoklassniki.this);
					}
				});
		// An existing token is refreshed. Otherwise authorization starts from the current activity
		// with the listed permission.
		if (isLoggedIn()) {
			mOdnoklassniki.refreshToken(mContext);
		} else {
			mOdnoklassniki.requestAuthorization(MCSLifecycle.currentActivity(),
					false, new String[] { "VALUABLE ACCESS" });
		}
	}

	@Override
	public void logout() {
		mOdnoklassniki.clearTokens(mContext);
	}

	/**
	 * NOT SUPPORTED!
	 */
	@Override
	public void postOnUserWall(MCSPost post, String userId,
			PostOnWallCallback callback) {
		MCSLog.w("MCSOdnoklassniki.postOnUserWall does nothing!");
	}

	@Override
	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		// Checked before login, so a post without a link fails with incomplete data even when
		// logged out.
		if (post.link == null || post.link.length() == 0) {
			mUiThread.invokePostError(callback, new MCSIncompleteDataException(
					MCSPost.class.getSimpleName(), "link"));
			return;
		}
		if (!isLoggedIn()) {
			mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			return;
		}
		mQueue.add(new MCSOkQueue.OkOperation() {

			@Override
			public String execute(Odnoklassniki api) throws IOException {
				Map<String, String> params = new Hashtable<String, String>();
				params.put("linkUrl", post.link);
				params.put("comment", post.message);
				return api.request("share.addLink", params, "get");
			}

			@Override
			public void onError(MCSocialException error) {
				mUiThread.invokePostError(callback, error);
			}

			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				post.setSocialId(socialId());
				// object_id becomes the post id, or null when the response lacks it.
				String linkId = response.optString("object_id", null);
				post.setId(linkId);
				mUiThread.invokePostSuccess(callback, post);
			}
		});
	}

	/**
	 * NOT SUPPORTED!
	 */
	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSOdnoklassniki.postOnWallDialog does nothing!");
	}

	@Override
	public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
			return;
		}
		mQueue.add(new MCSOkQueue.OkOperation() {
			
			@Override
			public String execute(Odnoklassniki api) throws IOException {
				return api.inviteFriends(invite.userIdsToInvite(), invite.message, "ANDROID", "IOS", "WEB");
			}
			
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				// Success needs a positive count. Each requested id counts as invited unless an
				// errors entry names its uid. For example, inviting a, b and c with one error for
				// b yields a and c.
				if (response.has("count") && response.getInt("count") > 0) {
					List<String> invited = new ArrayList<String>(invite.userIdsToInvite());
					if (response.has("errors")) {
						JSONArray array = response.getJSONArray("errors");
						for (int i = 0; i < array.length(); ++i) {
							JSONObject error = array.getJSONObject(i);
							if (error.has("uid")) {
								invited.remove(error.getString("uid"));
							}
						}
					}
					invite.setSocialId(socialId());
					invite.setInvitedUserIds(invited);
					mUiThread.invokeInviteSuccess(callback, invite);
					MCSocialTracker.instance().trackInvite(MCSOdnoklassniki.this, invite);
				} else {
					// With no positive count, a positive error_code is reported with error_msg
					// (empty if absent). Otherwise a generic error with code -1 is reported.
					int errorCode = response.has("error_code") ? response
							.getInt("error_code") : 0;
					if (errorCode > 0) {
						String errorMessage = response.has("error_msg") ? response
								.getString("error_msg") : "";
						mUiThread.invokeInviteError(callback, new MCSocialException(
								errorCode, errorMessage));
					} else {
						mUiThread.invokeInviteError(callback, new MCSocialException(
								-1, "Не удалось отправить ни одного приглашения"));
					}
				}

			}
			
			@Override
			public void onError(MCSocialException error) {
				mUiThread.invokeInviteError(callback, error);
			}
		});
	}

	@Override
	public int socialId() {
		return 3;
	}

	/**
	 * Stops the queue while the lifecycle reports no current activity and starts it again when one
	 * appears.
	 */
	private final class ActivityListener implements
			MCSLifecycle.ActivityListener {

		@Override
		public void onActivityChanged(Activity newActivity) {
			if (newActivity != null) {
				mQueue.start();
			} else {
				mQueue.stop();
			}
		}
	}

	/**
	 * One getUsers chunk. Both outcomes go to the shared buffer, which gathers the chunks for the
	 * single callback.
	 */
	private final class UserListPartOperation implements MCSOkQueue.OkOperation {

		private final List<String> mIds;
		private final MCSUserListBuffer mBuffer;

		private UserListPartOperation(List<String> ids, MCSUserListBuffer buffer) {
			mIds = ids;
			mBuffer = buffer;
		}

		@Override
		public String execute(Odnoklassniki api) throws IOException {
			Map<String, String> params = new Hashtable<String, String>();
			// The chunk's ids are joined with commas into one uids parameter.
			params.put("uids", MCSUtils.listToString(mIds, ","));
			params.put("fields", USER_FIELDS);
			return api.request("users.getInfo", params, "get");
		}

		@Override
		public void onError(MCSocialException error) {
			mBuffer.onError(error);
		}

		@Override
		public void onSuccess(JSONObject response) throws JSONException {
			mBuffer.addUsers(userListFromApiResponse(response));
		}
	}

	static class ExternalSDK implements MCSConfig.ExternalSDK {

		@Override
		public String getSdkName() {
			return "Odnoklassniki";
		}

		/**
		 * Reads one element named Odnoklassniki whose AppId, AppPublicKey and AppSecretKey
		 * attributes set the static keys; other attributes are ignored. The nextTag and require
		 * pair then demands that its end tag follow directly, with no child elements.
		 */
		@Override
		public void readSettings(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			String sdkName = getSdkName();
			parser.require(XmlPullParser.START_TAG, null, sdkName);
			for (int i = 0; i < parser.getAttributeCount(); ++i) {
				String attrName = parser.getAttributeName(i);
				String attrValue = parser.getAttributeValue(i);
				if (attrName.equals("AppId")) {
					APP_ID = attrValue;
				} else if (attrName.equals("AppPublicKey")) {
					APP_PUBLIC_KEY = attrValue;
				} else if (attrName.equals("AppSecretKey")) {
					APP_SECRET_KEY = attrValue;
				}
			}
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, sdkName);
		}
	}
}
