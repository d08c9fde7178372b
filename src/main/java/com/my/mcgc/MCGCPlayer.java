package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCPlayer
{
    static final long NO_PLAYER_ID = -1L;

    /**
     * Callback interface for player change event. Just implement as anonymous and use.
     *
     * @see MCGCPlayer#changeCurrentPlayerInfo(MCGCPlayer, MCGCPlayer.ChangePlayerCallback)
     */
    public interface ChangePlayerCallback
    {
        /**
         * Will be called when player change completion event occurs.
         *
         * @param player Changed player data. Null on error.
         * @param exception Optional exception. It equals to null if there's no error.
         */
        public abstract void onChanged(MCGCPlayer player, MCGCException exception);
    }
    
    /**
     * Callback interface for link social to player event. Just implement as anonymous and use.
     *
     * @see MCGCPlayer#linkSocialToCurrentPlayer(MCGCAuthParams, MCGCPlayer.LinkSocialCallback)
     */
    public interface LinkSocialCallback
    {
        /**
         * Will be called when social linked event occurs.
         *
         * @param exception Optional exception. It equals to null if there's no error.
         */
        public abstract void onLinked(MCGCException exception);
    }
    
    /**
     * Callback interface for players list. Just implement as anonymous and use.
     *
     * @see MCGCPlayer#loadPlayers(java.util.List, MCGCPlayer.PlayerListCallback)
     */
    public interface PlayerListCallback
    {
        /**
         * Will be called when all players are loaded.
         *
         * @param list Loaded players.
         * @param exception Optional exception. It equals to null if there's no error.
         */
        public void onLoaded(List<MCGCPlayer> list, MCGCException exception);
    }

    /**
     * Callback interface for player is loaded load progress event. Just implement as anonymous and use.
     *
     * @see MCGCPlayer#loadCurrentPlayer(MCGCPlayer.PlayerLoadedCallback)
     * @see MCGCPlayer#loadPlayer(long, MCGCPlayer.PlayerLoadedCallback)
     */
    public interface PlayerLoadedCallback
    {
        /**
         * Will be called when player download completion event occurs.
         *
         * @param player Downloaded player.
         * @param exception Optional exception. It equals to null if there's no error.
         */
        public abstract void onLoaded(MCGCPlayer player, MCGCException exception);
    }

    /**
     * Allows to request user info from MCGC server. 
     * 
     * @param listener {@link PlayerLoadedCallback}
     * @see PlayerLoadedCallback#onLoaded(MCGCPlayer, MCGCException)
     * @see MCGCPlayer#loadPlayer(long, PlayerLoadedCallback)
     */
    public static void loadCurrentPlayer(final PlayerLoadedCallback listener)
    {
        // With a null listener nothing is requested at all.
        if (null != listener) {
            final long currentPlayerId =  MCGCSession.currentSession().getCurrentPlayerId();
            loadPlayer(currentPlayerId, listener);
        }
    }

    /**
     * Allows to request user info from MCGC server. 
     * 
     * @param mcgcId Player MCGC ID
     * @param listener {@link PlayerLoadedCallback}
     * @see PlayerLoadedCallback#onLoaded(MCGCPlayer, MCGCException)
     * @see MCGCPlayer#loadCurrentPlayer(PlayerLoadedCallback)
     */
    public static void loadPlayer(final long mcgcId, PlayerLoadedCallback listener)
    {
        if (null != listener) {
            // Both this wrapper and the one in loadPlayers post to the main looper, so the
            // listener runs on the UI thread after two posts.
            final PlayerLoadedCallbackUiHelper callback = new PlayerLoadedCallbackUiHelper(listener);

            // Reuses the list request with a single id; only the first returned player is used.
            final List<Long> idList = Arrays.asList(mcgcId);
            loadPlayers(idList, new PlayerListCallback() {
                @Override
                public void onLoaded(List<MCGCPlayer> playerList, MCGCException exception) {
                    if (null != playerList) {
                        // An empty success list becomes ERROR_NOT_FOUND, so the listener always
                        // gets either a player or an exception.
                        if (playerList.size() > 0) {
                            callback.onLoaded(playerList.get(0), null);
                        } else {
                            final String errMsg = String.format("User with '%d' not found", mcgcId);
                            callback.onLoaded(null, new MCGCException(MCGCException.ERROR_NOT_FOUND, errMsg));
                        }
                    } else {
                        callback.onLoaded(null, exception);
                    }
                }
            });
        }
    }

    /**
     * Allows to request user info from MCGC server. 
     * 
     * @param idList List of player MCGC ID
     * @param listener {@link PlayerListCallback}
     * @see PlayerListCallback#onLoaded(java.util.List, MCGCException)
     * @see MCGCPlayer#loadPlayer(long, PlayerLoadedCallback)
     * @see MCGCPlayer#loadCurrentPlayer(PlayerLoadedCallback)
     */
    public static void loadPlayers(final List<Long> idList, final PlayerListCallback listener)
    {
        // There is no null check here: with a null listener the request is still sent, and the
        // helper drops the result.
        final PlayerListCallbackUiHelper callback = new PlayerListCallbackUiHelper(listener);

        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_USER_INFO);
        // The ids go to the server as a single parameter, joined with the "," delimiter.
        final String userIdList = MCGCUtils.listToString(idList, ",");
        request.putParam("user_ids", userIdList);

        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException exception) {
                // Three outcomes: a response with nonzero status gives its error; a success gives
                // the parsed list; a null response means transport or parse failure, carried by
                // the exception.
                if (null != response) {
                    if (response.isError()) {
                        callback.onLoaded(null, response.getError());
                    } else {
                        final JSONArray dataArray = response.dataAsArray();
                        final List<MCGCPlayer> resultList = new ArrayList<MCGCPlayer>(dataArray.length());

                        for (int i = 0; i < dataArray.length(); ++i) {
                            // A non-object entry becomes a default player whose playerId is
                            // NO_PLAYER_ID.
                            resultList.add(MCGCPlayer.fromJSONObject(dataArray.optJSONObject(i))); 
                        }

                        callback.onLoaded(resultList, null);
                    }
                } else {
                    callback.onLoaded(null, exception);
                }
            }
        });

        MCGCSession session = MCGCSession.currentSession();
        session.performRequest(request);
    }
    
    /**
     * Allows to update a social authorization profile to the current MCGC player. 
     *
     * Example of usage:
     * <pre>
     *      MCGCPlayer.LinkSocialCallback playerChangeCallback = new MCGCPlayer.LinkSocialCallback() {
     *          public void onLinked(MCGCException exception) {
     *              if (null == exception) {
     *                  Log.d(TAG, "social updated");
     *              } else {
     *                  Log.e(TAG, "social update failed");
     *              }
     *          }
     *      };
     *
     *      MCGCAuthParams authParams = new MCGCAuthParamsVk("123");
     *
     *      MCGCPlayer.linkSocialToCurrentPlayer(authParams, playerChangeCallback);
     * </pre>
     *
     * @param authParams {@link MCGCAuthParams}
     * @param callback   {@link LinkSocialCallback}
     * @see LinkSocialCallback#onLinked(MCGCException)
     */
    public static void linkSocialToCurrentPlayer(MCGCAuthParams authParams, final LinkSocialCallback callback)
    {
        final MCGCSession session = MCGCSession.currentSession();
        final LinkSocialCallbackUiHelper callbackHelper = new LinkSocialCallbackUiHelper(callback);
        
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
        // authParams is dereferenced at once, so it must not be null.
        authParams.putIntoRequest(request);
        
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                MCGCLog.verbose("linkSocialToCurrentPlayer response callback: response=%s, ex=%s", 
                        response, ex);
                
                if (null != response) {
                    if (!response.isError()) {
                        final JSONObject dataObj = response.dataAsObject();
                        final MCGCPlayer newPlayer = MCGCPlayer.fromJSONObject(dataObj);

                        // The session's current player is replaced before the callback is posted,
                        // so the callback already sees the new player.
                        session.setCurrentPlayer(newPlayer);

                        callbackHelper.onLinked(null);
                    } else {
                        callbackHelper.onLinked(response.getError());
                    }
                } else {
                    callbackHelper.onLinked(ex);
                }
            }
        });
        
        session.performRequest(request);
    }

    /**
     * Allows to update current MCGC player local data and upload it onto MCGC server. 
     * <pre>
     *      player.nick = "SexyLady";                                          // setup nickname
     *      MCGCPlayer.changeCurrentPlayerInfo(player, playerChangeCallback);  // then apply changes
     * </pre>
     * @param playerChanges Player data to update
     * @param playerChangeCallback {@link ChangePlayerCallback} 
     * @see MCGCPlayer#copy()
     * @see ChangePlayerCallback#onChanged(MCGCPlayer, MCGCException)
     */
    public static void changeCurrentPlayerInfo(final MCGCPlayer playerChanges, final ChangePlayerCallback playerChangeCallback)
    {
        final MCGCSession session = MCGCSession.currentSession();
        final ChangePlayerCallbackUiHelper callback = new ChangePlayerCallbackUiHelper(playerChangeCallback);

        // In read-only mode no request is sent; the callback gets a null player and
        // ERROR_NEED_WRITE_PERMISSIONS.
        if (MCGC.isReadOnly()) {
            callback.onChanged(null, new MCGCException(MCGCException.ERROR_NEED_WRITE_PERMISSIONS));
            return;
        }

        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_USER_CHANGE);
        // Only profile fields are sent; socials are never part of this request.
        playerChanges.putIntoRequest(request);

        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException exception) {
                if (null != response) {
                    if (response.isError()) {
                        callback.onChanged(null, response.getError());
                    } else {
                        MCGCPlayer newPlayerData = MCGCPlayer.fromJSONObject(response.dataAsObject());
                        session.setCurrentPlayer(newPlayerData);
                        callback.onChanged(newPlayerData, null);
                    }
                } else {
                    callback.onChanged(null, exception);
                }
            }
        });

        session.performRequest(request);
    }

    /**
     * Returns a copy of current player instance. Allows to edit every player field except socials.
     * To change socials you need to use {@link MCGCPlayer#linkSocialToCurrentPlayer(MCGCAuthParams, LinkSocialCallback)}.
     *
     * @return A copy of current player instance
     * @see MCGCPlayer#changeCurrentPlayerInfo(MCGCPlayer, ChangePlayerCallback)
     */
    public MCGCPlayer copy()
    {
        // The socials map is new, but its lists are the same objects as this player's, so changing
        // a list changes both players.
        final MCGCPlayer copy = new MCGCPlayer();
        
        copy.playerId = playerId;
        copy.firstName = firstName;
        copy.lastName = lastName;
        copy.nick = nick;
        copy.email = email;
        copy.locale = locale;
        copy.gender = gender;
        copy.birthday = birthday;
        copy.avatarUrl = avatarUrl;
        copy.mSocials.clear();
        copy.mSocials.putAll(mSocials);
        
        return copy;
    }

    /**
     * Exposes player social links. To update it, you need
     * {@link MCGCPlayer#linkSocialToCurrentPlayer(MCGCAuthParams, LinkSocialCallback)}.
     *
     * @return A copy of current player socials
     * @see MCGCPlayer#getSocials()
     */
    public Map<MCGCSocial, List<String>> getSocials()
    {
        // A new map, but the lists inside it are still shared with this player.
        return new Hashtable<MCGCSocial, List<String>>(mSocials);
    }
    
    /**
     * Stays NO_PLAYER_ID only on a new player or one parsed from null; parsed JSON without "id"
     * gives 0.
     */
    public long playerId = NO_PLAYER_ID;
    public String firstName;
    public String lastName;
    public String nick;
    public String email;
    public String locale;
    public MCGCPlayerGender gender;
    public long birthday;
    public String avatarUrl;

    /*package*/ static MCGCPlayer fromJSONObject(JSONObject json)
    {
        final MCGCPlayer player = new MCGCPlayer();

        if (null != json) {
            // A missing "id" gives 0 here, not NO_PLAYER_ID.
            player.playerId = json.optLong("id", 0);
            
            player.firstName = json.optString("first_name", "");
            player.lastName = json.optString("last_name", "");
            player.nick = json.optString("nick_name", "");
            player.email = json.optString("email", "");
            player.locale = json.optString("locale", "");
            // Gender codes other than 1 and 2 become UNKNOWN.
            player.gender = MCGCPlayerGender.fromInt(json.optInt("gender", 0));
            player.birthday = json.optLong("birthday", 0);
            player.avatarUrl = json.optString("avatar", "");

            final JSONObject socialsObj = json.optJSONObject("socials");
            if (null != socialsObj) {
                for (final Iterator<String> iter = socialsObj.keys(); iter.hasNext(); ) {
                    final String keyString = iter.next();
                    final JSONArray valueArray = socialsObj.optJSONArray(keyString);
                    // Social entries whose value is not an array are skipped; null items inside an
                    // array become "".
                    if (null != valueArray) {
                        final List<String> arrayStringValue = new ArrayList<String>(valueArray.length());
                        for (int i = 0; i < valueArray.length(); ++i) {
                            final String value = valueArray.optString(i, "");
                            arrayStringValue.add(value);
                        }

                        // mSocials is a Hashtable, which throws on a null key, so this must return
                        // non-null.
                        MCGCSocial socialKey = MCGCSocial.fromString(keyString);
                        player.mSocials.put(socialKey, arrayStringValue);
                    }
                }
            }
        }

        return player;
    }

    /*package*/ void putIntoRequest(MCGCRequest request)
    {
        // putParam stores into a Hashtable, so every field sent here must be non-null; parsed
        // players default to "", but a new MCGCPlayer has nulls.
        request.putParam("first_name", firstName);
        request.putParam("last_name", lastName);
        request.putParam("nick_name", nick);
        request.putParam("email", email);
        request.putParam("locale", locale);
        // gender must be non-null, or toInt() throws.
        request.putParam("gender", String.valueOf(gender.toInt()));
        request.putParam("birthday", String.valueOf(birthday));
        request.putParam("avatar", avatarUrl);
    }

    /*package*/ void setSocials(Map<MCGCSocial, List<String>> socials)
    {
        // A null map leaves the player with no socials.
        mSocials.clear();

        if (null != socials)
            mSocials.putAll(socials);
    }

    /**
     * Posts the result to the main looper so the user callback runs on the UI thread. No null
     * check: loadPlayer only builds it with a non-null listener.
     */
    private static class PlayerLoadedCallbackUiHelper implements PlayerLoadedCallback
    {
        PlayerLoadedCallbackUiHelper(PlayerLoadedCallback callback)
        {
            mCallback = callback;
            // MCGC.appContext() must already be available when the helper is built, which is
            // before the request is sent.
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }
        @Override
        public void onLoaded(final MCGCPlayer player, final MCGCException exception) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(player, exception);
                }
            });
        }
        private final PlayerLoadedCallback mCallback;
        private final Handler mMainHandler;
    }

    private static class ChangePlayerCallbackUiHelper implements ChangePlayerCallback
    {
        ChangePlayerCallbackUiHelper(ChangePlayerCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }
        @Override
        public void onChanged(final MCGCPlayer player, final MCGCException exception) {
            if (null != mCallback) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onChanged(player, exception);
                    }
                });
            }
        }
        private final ChangePlayerCallback mCallback;
        private final Handler mMainHandler;
    }
    
    private static class LinkSocialCallbackUiHelper implements LinkSocialCallback
    {
        LinkSocialCallbackUiHelper(LinkSocialCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }
        @Override
        public void onLinked(final MCGCException ex)
        {
            if (null != mCallback) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onLinked(ex);
                    }
                });
            }
        }
        private final LinkSocialCallback mCallback;
        private final Handler mMainHandler;
    }
    
    private static class PlayerListCallbackUiHelper implements PlayerListCallback
    {
        PlayerListCallbackUiHelper(PlayerListCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final List<MCGCPlayer> list, final MCGCException ex)
        {
            if (null != mCallback) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onLoaded(list, ex);
                    }
                });
            }
        }

        private final PlayerListCallback mCallback;
        private final Handler mMainHandler;
    }
    /**
     * A Hashtable: null keys and null values are rejected.
     */
    private final Map<MCGCSocial, List<String>> mSocials = new Hashtable<MCGCSocial, List<String>>();
}
