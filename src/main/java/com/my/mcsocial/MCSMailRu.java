/*
 * Connects the shared social API to the Mail.ru apps platform through a lazily created singleton.
 * The singleton holds the saved auth info, a request queue and a helper that delivers callbacks on
 * the UI thread. Each data or posting call first checks login, then queues an operation: execute
 * builds a URL with getApiUrl, signs it with signUrl and performs a GET, and onSuccess or onError
 * turns the JSON reply into a callback and sometimes a tracker event. Login reuses a token with
 * time left, refreshes it in the background, or shows a login dialog. APP_ID and PRIVATE_KEY must
 * both be set, through setParams or the config reader, before instance returns anything.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSMailRu extends MCSocial {

  private static final String API_URL = "https://www.appsmail.ru/platform/api";
  /**
   * Upper bound on ids per users.getInfo request; getUsers splits larger lists into chunks of this
   * size.
   */
  private static final int USERS_MAX_COUNT = 200;

  /**
   * Set by setParams or ExternalSDK.readSettings; isEnabled requires both keys to be non-empty
   * before the singleton can be created.
   */
  private static String APP_ID;
  private static String PRIVATE_KEY;
  private static MCSMailRu mInstance;

  private final MCSMailRuQueue mQueue;
  private final Context mContext;
  private final MCSUiThreadHelper mUiThread;
  /**
   * Replaced on dialog login and on token refresh; it starts as whatever load finds in
   * preferences, which is an invalid empty record when nothing was saved.
   */
  private MCSMailRuAuthInfo mAuthInfo;

  private MCSMailRu() {
    super();

    mContext = getAppContext();
    mUiThread = new MCSUiThreadHelper(mContext, this);
    mAuthInfo = MCSMailRuAuthInfo.load(mContext);
    mQueue = new MCSMailRuQueue();
    // The queue is started at once; ActivityListener later stops and restarts it as activities
    // come and go.
    mQueue.start();

    MCSLifecycle.registerListener(new ActivityListener());
  }

  /**
   * Common parameters for every API call; the session key comes from the current auth info, so
   * callers add their own parameters and then call signUrl last.
   */
  private MCSUrl getApiUrl(String method) {
    MCSUrl url = new MCSUrl(API_URL);
    url.addParam("method", method)
        .addParam("app_id", APP_ID)
        .addParam("session_key", mAuthInfo.accessToken())
        .addParam("format", "json");
    return url;
  }

  /**
   * Returns null until both keys are set; once created, the instance is kept even if the keys
   * change later.
   */
  public static synchronized MCSMailRu instance() {
    if (mInstance == null && isEnabled()) mInstance = new MCSMailRu();
    return mInstance;
  }

  static boolean isEnabled() {
    return APP_ID != null && APP_ID.length() > 0
        && PRIVATE_KEY != null && PRIVATE_KEY.length() > 0;
  }

  public static void setParams(String appId, String privateKey) {
    MCSLog.v("MCSMailRu.setParams('%s', '%s')", appId, "***");
    APP_ID = appId;
    PRIVATE_KEY = privateKey;
  }

  /**
   * Computes the request signature. secure=0 is added first so it is signed too, then all
   * parameters are sorted by name and joined as name=value with no separator. The user id goes in
   * front, the private key at the end, and the MD5 of that string is added as sig. For example,
   * app_id=5, format=json, method=friends.get gives userId +
   * "app_id=5format=jsonmethod=friends.get..." + key. Any parameter added after this call is not
   * covered by sig.
   */
  private void signUrl(MCSUrl url) {
    url.addParam("secure", "0");
    List<MCSUrl.Parameter> params = url.getAllParams();
    Collections.sort(params, new Comparator<MCSUrl.Parameter>() {
      @Override
      public int compare(MCSUrl.Parameter o1, MCSUrl.Parameter o2) {
        return o1.name.compareTo(o2.name);
      }
    });
    StringBuilder sb = new StringBuilder();
    for (MCSUrl.Parameter p : params) {
      sb.append(p.name)
          .append("=")
          .append(p.value);
    }
    url.addParam("sig", MCSUtils.md5(mAuthInfo.userId() + sb.toString() + PRIVATE_KEY));
  }

  @Override
  public MCSAuthInfo getAuthInfo() {
    return mAuthInfo.isValid() ?
        new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.refreshToken(),
            mAuthInfo.expirationDate())
        : null;
  }

  @Override
  public void getCurrentUser(final UserCallback callback) {
    // Delegates to getUser with the stored user id, so the tracker's user-info event also fires
    // for this call.
    if (!isLoggedIn())
      mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
    else
      getUser(mAuthInfo.userId(), callback);
  }

  @Override
  public void getFriendsIds(final UserIdsCallback callback) {
    if (!isLoggedIn())
      mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
    else
      mQueue.add(new MCSMailRuQueue.Operation() {
        @Override
        public String execute() throws IOException {
          MCSUrl url = getApiUrl("friends.get");
          url.addParam("ext", "0");
          signUrl(url);

          return MCSHttpRequest.get(url.build());
        }

        @Override
        public void onError(MCSocialException e) {
          mUiThread.invokeUserIdsError(callback, e);
        }

        @Override
        public void onSuccess(JSONObject json) throws JSONException {
          // Each element of the returned array is read as a string id.
          JSONArray array = json.getJSONArray("array");
          List<String> ids = new ArrayList<String>(array.length());
          for (int i = 0; i < array.length(); i++)
            ids.add(array.getString(i));
          mUiThread.invokeUserIdsSuccess(callback, ids);
          // The tracker receives only the friend count, after the callback has been dispatched.
          MCSocialTracker.instance().sendFriends(MCSMailRu.this, ids.size(), null);
        }
      });
  }

  @Override
  public void getUser(final String userId, final UserCallback callback) {
    if (!isLoggedIn())
      mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
    else
      mQueue.add(new MCSMailRuQueue.Operation() {
        @Override
        public String execute() throws IOException {
          MCSUrl url = getApiUrl("users.getInfo");
          url.addParam("uids", userId);
          signUrl(url);

          return MCSHttpRequest.get(url.build());
        }

        @Override
        public void onError(MCSocialException e) {
          mUiThread.invokeUserError(callback, e);
        }

        @Override
        public void onSuccess(JSONObject json) throws JSONException {
          // A reply without array is treated as an API error object and converted by fromMailRu.
          if (!json.has("array")) {
            mUiThread.invokeUserError(callback, MCSocialException.fromMailRu(json));
            return;
          }
          JSONArray array = json.getJSONArray("array");
          // Exactly one record is expected for a single uid; zero or several results report the
          // user as not found.
          if (array.length() == 1) {
            MCSMailRuUser user = MCSMailRuUser.fromJSON(array.getJSONObject(0));
            mUiThread.invokeUserSuccess(callback, user);
            // User info is tracked only when the requested id is the logged-in user's own.
            if (userId.equals(mAuthInfo.userId()))
              MCSocialTracker.instance().sendUserInfo(MCSMailRu.this, user);
          }
          else
            mUiThread.invokeUserError(callback, new MCSNotFoundException("user", userId));
        }
      });
  }

  @Override
  public void getUsers(List<String> userIds, final UserListCallback callback) {
    if (!isLoggedIn())
      mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
    else {
      // Splits ids into consecutive chunks of at most USERS_MAX_COUNT. For example, 450 ids give
      // [0,200), [200,400) and [400,450), so three operations share one buffer created with count
      // 3. The chunks are subList views of the caller's list.
      List<List<String>> userIdsList = new ArrayList<List<String>>();
      for (int i = 0; i < userIds.size(); i += USERS_MAX_COUNT)
        userIdsList.add(userIds.subList(i, Math.min(i + USERS_MAX_COUNT, userIds.size())));
      MCSUserListBuffer buffer = new MCSUserListBuffer(userIdsList.size(), callback, mUiThread);
      for (List<String> ids : userIdsList)
        mQueue.add(new UserListPartOperation(ids, buffer));
    }
  }

  @Override
  public boolean isLoggedIn() {
    return mAuthInfo.isValid();
  }

  @Override
  public void login(final LoginCallback callback) {
    if (isLoggedIn()) {
      // Expiration is in epoch seconds, and the token is reused only if more than five seconds
      // remain. Expiry 1000 at now 994 passes (1000 > 999); at now 995 it triggers a refresh.
      // Success on this path is reported directly on the caller's thread.
      if (mAuthInfo.expirationDate() > System.currentTimeMillis()/1000L + 5L)
        callback.onSuccess(this);
      else
        refreshTokenOnLogin(callback);
    }
    else
      new MCSMailRuDialog(MCSLifecycle.currentActivity(), APP_ID)
          .setListener(new MCSMailRuDialog.LoginListener() {
            @Override
            public void onError(MCSocialException e) {
              callback.onError(MCSMailRu.this, e);
            }

            @Override
            public void onSuccess(MCSMailRuAuthInfo info) {
              // The new record is persisted before it replaces mAuthInfo, so a later load returns
              // it.
              info.save(mContext);
              mAuthInfo = info;
              callback.onSuccess(MCSMailRu.this);
              MCSocialTracker.instance().trackLogin(MCSMailRu.this);
            }
          }).show();
  }

  @Override
  public void logout() {
    // Empties the in-memory tokens, wipes the saved preferences and clears the dialog cookie, so
    // isLoggedIn turns false and the next login shows the dialog.
    mAuthInfo.clear();
    MCSMailRuAuthInfo.clearSaved(mContext);
    MCSMailRuDialog.clearCookie(mContext);
  }

  @Override
  public void postOnUserWall(final MCSPost post, final String userId,
                             final PostOnWallCallback callback) {
    // Validation runs before the login check: a non-empty description and userId are required, and
    // failures go through the UI-thread helper without queuing anything.
    if (post.description == null || post.description.length() == 0)
      mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(),
          "description"));
    else if (userId == null || userId.length() == 0)
        mUiThread.invokePostError(callback,
            new MCSocialException(-1, "Не заполнен параметр userId!"));
    else if (!isLoggedIn())
      mUiThread.invokePostError(callback, new MCSNotLoggedInException());
    else
      mQueue.add(new MCSMailRuQueue.Operation() {
        @Override
        public String execute() throws IOException {
          MCSUrl url = getApiUrl("guestbook.post");
          url.addParam("uid", userId);
          url.addParam("description", post.description);
          // Optional post fields are sent only when non-null; empty strings are still sent.
          if (post.message != null)
            url.addParam("user_text", post.message);
          if (post.name != null)
            url.addParam("link1_text", post.name);
          if (post.link != null)
            url.addParam("link1_href", post.link);
          if (post.imageURL != null)
            url.addParam("img_url", post.imageURL);
          if (post.caption != null)
            url.addParam("title", post.caption);
          signUrl(url);

          return MCSHttpRequest.get(url.build());
        }

        @Override
        public void onError(MCSocialException e) {
          mUiThread.invokePostError(callback, e);
        }

        @Override
        public void onSuccess(JSONObject json) throws JSONException {
          // A reply carrying a post field supplies the new id; without it, the reply is treated as
          // an error object.
          if (json.has("post")) {
            post.setId(json.getString("post"));
            post.setSocialId(socialId());
            mUiThread.invokePostSuccess(callback, post);
            MCSocialTracker.instance().trackPost(MCSMailRu.this, post);
          }
          else {
            mUiThread.invokePostError(callback, MCSocialException.fromMailRu(json));
          }
        }
      });
  }

  @Override
  public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
    // stream.post requires a non-empty message, sent as user_text; here description goes out as
    // text, unlike the guestbook call.
    if (post.message == null || post.message.length() == 0)
      mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(),
          "message"));
    else if (!isLoggedIn())
      mUiThread.invokePostError(callback, new MCSNotLoggedInException());
    else
      mQueue.add(new MCSMailRuQueue.Operation() {
        @Override
        public String execute() throws IOException {
          MCSUrl url = getApiUrl("stream.post");
          url.addParam("user_text", post.message);
          if (post.name != null)
            url.addParam("link1_text", post.name);
          if (post.link != null)
            url.addParam("link1_href", post.link);
          if (post.imageURL != null)
            url.addParam("img_url", post.imageURL);
          if (post.description != null)
            url.addParam("text", post.description);
          if (post.caption != null)
            url.addParam("title", post.caption);
          signUrl(url);

          return MCSHttpRequest.get(url.build());
        }

        @Override
        public void onError(MCSocialException e) {
          mUiThread.invokePostError(callback, e);
        }

        @Override
        public void onSuccess(JSONObject json) throws JSONException {
          if (json.has("array")) {
            JSONArray array = json.getJSONArray("array");
            // Only the first element is read; the id is optional, and the post is still reported
            // as successful without one.
            JSONObject object = array.getJSONObject(0);
            if (object.has("id"))
              post.setId(object.getString("id"));
            post.setSocialId(socialId());
            mUiThread.invokePostSuccess(callback, post);
            MCSocialTracker.instance().trackPost(MCSMailRu.this, post);
          }
          else {
            mUiThread.invokePostError(callback, MCSocialException.fromMailRu(json));
          }
        }
      });
  }

  @Override
  public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
    MCSLog.w("MCSMailRu.postOnWallDialog does nothing!");
  }

  /**
   * Runs the refresh off the main thread and reports through the UI-thread helper; any exception,
   * including network and parse failures, becomes a login error wrapping the cause.
   */
  void refreshTokenOnLogin(final LoginCallback callback) {
    MCSThreadUtil.invokeInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          refreshTokenSync();
          mUiThread.invokeLoginSuccess(callback);
        } catch (Exception e) {
          mUiThread.invokeLoginError(callback, new MCSocialException("Не удалось обновить access token", e));
        }
      }
    });
  }

  /**
   * Blocking call that posts the refresh token and client secret to the OAuth token endpoint and
   * replaces mAuthInfo with the parsed reply. It throws if the reply lacks any field that fromJSON
   * reads.
   */
  void refreshTokenSync() throws IOException, JSONException {
    MCSUrl url = new MCSUrl("https://appsmail.ru/oauth/token");
    url.addParam("grant_type", "refresh_token")
        .addParam("client_id", APP_ID)
        .addParam("refresh_token", mAuthInfo.refreshToken())
        .addParam("client_secret", PRIVATE_KEY);
    mAuthInfo = MCSMailRuAuthInfo.fromJSON(MCSHttpRequest.post(url.build()));
  }

  @Override
  public void sendInvite(MCSInvite invite, InviteCallback callback) {
    MCSLog.w("MCSMailRu.sendInvite does nothing!");
  }

  /**
   * Identifier attached to the auth info and posts produced by this class.
   */
  @Override
  public int socialId() {
    return 4;
  }

  // Requests one chunk of a larger user list and reports the result to the shared buffer
  private final class UserListPartOperation implements MCSMailRuQueue.Operation {

    private final List<String> mIds;
    private final MCSUserListBuffer mBuffer;

    private UserListPartOperation(List<String> ids, MCSUserListBuffer buffer) {
      mIds = ids;
      mBuffer = buffer;
    }

    @Override
    public String execute() throws IOException {
      MCSUrl url = getApiUrl("users.getInfo");
      // Ids of one chunk are joined with commas into a single uids parameter.
      url.addParam("uids", MCSUtils.listToString(mIds, ","));
      signUrl(url);

      return MCSHttpRequest.get(url.build());
    }

    @Override
    public void onError(MCSocialException e) {
      mBuffer.onError(e);
    }

    @Override
    public void onSuccess(JSONObject json) throws JSONException {
      // Each element becomes a user, and the whole chunk goes to the buffer at once; a reply
      // without array reports an error to the buffer instead.
      if (json.has("array")) {
        JSONArray array = json.getJSONArray("array");
        List<MCSUser> users = new ArrayList<MCSUser>(array.length());
        for (int i = 0; i < array.length(); i++)
          users.add(MCSMailRuUser.fromJSON(array.getJSONObject(i)));

        mBuffer.addUsers(users);
      }
      else {
        mBuffer.onError(MCSocialException.fromMailRu(json));
      }
    }
  }

  /**
   * Ties the request queue to activity presence: a null current activity stops it, and any
   * non-null one starts it again.
   */
  private final class ActivityListener implements MCSLifecycle.ActivityListener {

    @Override
    public void onActivityChanged(Activity currentActivity) {
      if (currentActivity != null)
        mQueue.start();
      else
        mQueue.stop();
    }
  }

  /**
   * Reads this SDK's settings from the config XML as attributes of an element named MailRu.
   */
  static class ExternalSDK implements MCSConfig.ExternalSDK {

    @Override
    public String getSdkName() {
      return "MailRu";
    }

    @Override
    public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
      String sdkName = getSdkName();
      // The parser must sit on the MailRu start tag. AppId and PrivateKey attributes set the
      // static keys, and other attributes are ignored.
      parser.require(XmlPullParser.START_TAG, null, sdkName);
      int attrCount = parser.getAttributeCount();
      String attrName;
      String attrValue;
      for (int i = 0; i < attrCount; i++) {
        attrName = parser.getAttributeName(i);
        attrValue = parser.getAttributeValue(i);
        if ("AppId".equals(attrName))
          APP_ID = attrValue;
        if ("PrivateKey".equals(attrName))
          PRIVATE_KEY = attrValue;
      }
      // The next tag must close the element, so it may not contain child elements; otherwise
      // require throws XmlPullParserException.
      parser.nextTag();
      parser.require(XmlPullParser.END_TAG, null, sdkName);
    }
  }
}
