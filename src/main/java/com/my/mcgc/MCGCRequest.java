/*
 * Builds, signs and sends one call to the game server's API and turns the reply into an
 * MCGCResponse. A caller creates it with an action name, adds query parameters with putParam and
 * form parameters with putPostParam, sets a callback, then runs execute or executeWithCallback.
 * execute first signs all parameters, which adds a hash to the query. It then sends a GET when
 * there are no form parameters and a POST otherwise, and both carry the query parameters in the
 * URL. Network failures and unparsable replies surface as MCGCException.
 */
package com.my.mcgc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class MCGCRequest
{
    /**
     * Supplies the HTTP client for each call: a customClient, once set, is shared by all requests
     * and left open, otherwise every call gets a fresh DefaultHttpClient.
     */
    static class HttpClientFactory
    {
        static HttpClient customClient;

        static HttpClient getHttpClient()
        {
            if (null != customClient)
                return customClient;
            else
                return new DefaultHttpClient();
        }
    }
    
    /**
     * executeWithCallback passes either a response with a null exception or a null response with
     * an exception.
     */
    interface ResponseCallback
    {
        public void onResponse(MCGCResponse response, MCGCException exception);
    }
    
    public static final String ACTION_AUTH = "auth";
    public static final String ACTION_USER_INFO = "user_info";
    public static final String ACTION_USER_CHANGE = "user_change";
    
    public static final String ACTION_MATCH_REQUEST_LIST = "game_request_list";
    public static final String ACTION_MATCH_REQUEST_STATUS = "game_request_status";
    public static final String ACTION_MATCH_REQUEST_CREATE = "game_request_create";
    public static final String ACTION_MATCH_REQUEST_SEARCH = "game_request_search";
    public static final String ACTION_MATCH_REQUEST_CANCEL = "game_request_cancel";
    public static final String ACTION_MATCH_REQUEST_CONFIRM = "game_request_confirm";
    public static final String ACTION_MATCH_REQUEST_DELETE = "game_request_delete";

    public static final String ACTION_MATCH_READY = "round_ready";
    public static final String ACTION_MATCH_TURN_LIST = "round_turn_history";
    public static final String ACTION_MATCH_INFO = "round_info";
    public static final String ACTION_MATCH_TURN = "round_turn";
    public static final String ACTION_MATCH_FIRST_TURN = "round_first_turn";
    public static final String ACTION_MATCH_FINISH = "round_finish";
    public static final String ACTION_MATCH_LIST = "rounds_list";

    public static final String ACTION_LEADERBOARD_SET = "rating_set";
    public static final String ACTION_LEADERBOARDS_SCORE_LIST = "rating_user_list";
    public static final String ACTION_LEADERBOARDS_TOP_SCORE_LIST = "rating_top_list";
    public static final String ACTION_LEADERBOARD_DESCRIPTION_LIST = "rating_artikul_list";

    public static final String ACTION_ACHIEVEMENT_SET = "achievement_set";
    public static final String ACTION_ACHIEVEMENT_LIST = "achievement_list";
    public static final String ACTION_ACHIEVEMENT_DESCRIPTION_LIST = "achievement_artikul_list";

    public static final String SAVE_COMMIT = "save_commit";
    public static final String SAVE_UPDATE = "save_update";
    
    /**
     * Every request starts with the action and the game id as query parameters, so both appear in
     * the URL and in the signature.
     */
    MCGCRequest(String action)
    {
        mGetParams.put("action", action);
        mGetParams.put("game_id", String.valueOf(MCGC.gameId()));
    }

    /**
     * The backing Hashtable throws NullPointerException on a null key or value, so both must be
     * non-null; a repeated key replaces the earlier value.
     */
    MCGCRequest putParam(String key, String value)
    {
        mGetParams.put(key, value);
        return this;
    }

    /**
     * Any form parameter switches execute from GET to POST; null keys or values fail as in
     * putParam.
     */
    MCGCRequest putPostParam(String key, String value)
    {
        mPostParams.put(key, value);
        return this;
    }

    MCGCRequest setCallback(ResponseCallback callback)
    {
        mCallback = callback;
        return this;
    }

    private String buildUrl()
    {
        final StringBuilder url = new StringBuilder();
        url.append(MCGC.apiUrl());

        url.append("?");
        String delim = "";

        // Hashtable iteration order is unspecified, so query order can vary; the signature does
        // not depend on it because sign sorts the keys.
        for (final Map.Entry<String, String> param : mGetParams.entrySet()) {
            url.append(delim); delim = "&";
            url.append(URLEncoder.encode(param.getKey())).append("=").append(URLEncoder.encode(param.getValue()));
        }

        return url.toString();
    }

    private MCGCResponse executeAsGet() throws MCGCException
    {
        final String url = buildUrl();
        final HttpGet get = new HttpGet(url);
        return getResponse(get);
    }

    private MCGCResponse executeAsPost() throws MCGCException
    {
        final String url = buildUrl();

        final HttpPost post = new HttpPost(url);

        // Form parameters go in a UTF-8 url-encoded body, while the URL still holds the query
        // parameters and the hash.
        final List<NameValuePair> postParams = new ArrayList<NameValuePair>(mPostParams.size());
        for (final Map.Entry<String, String> p : mPostParams.entrySet()) {
            postParams.add(new BasicNameValuePair(p.getKey(), p.getValue()));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is reported with the same code as a network failure.
            throw new MCGCException(MCGCException.ERROR_SEND_SERVER_REQUEST, e);
        }

        return getResponse(post);
    }

    private static String executeHttpRequest(HttpRequestBase request) throws IOException
    {
        final HttpClient httpClient = HttpClientFactory.getHttpClient();
        try {
            final HttpResponse httpResponse = httpClient.execute(request);

            final HttpEntity entity = httpResponse.getEntity();
            if (null != entity) {
                return inputStreamToString(entity.getContent());
            } else {
                // A reply without a body counts as an I/O failure, which getResponse turns into
                // ERROR_SEND_SERVER_REQUEST.
                throw new IOException();
            }
        } finally {
            // A client made for this request alone is closed with it.
            if (httpClient != HttpClientFactory.customClient)
                httpClient.getConnectionManager().shutdown();
        }
    }

    private static MCGCResponse getResponse(HttpRequestBase request) throws MCGCException
    {
        final MCGCResponse response;
        try {
            final String response_string = executeHttpRequest(request);
            // fromString returns null for text it cannot parse, which is turned into
            // ERROR_PARSE_SERVER_RESPONSE below.
            response = MCGCResponse.fromString(response_string);
        } catch (IOException e) {
            throw new MCGCException(MCGCException.ERROR_SEND_SERVER_REQUEST, e);
        }

        if (null == response) {
            throw new MCGCException(MCGCException.ERROR_PARSE_SERVER_RESPONSE);
        }

        return response;
    }

    private static String inputStreamToString(InputStream stream) throws IOException
    {
        // The buffer holds chars, not bytes, and read_bytes is likewise a char count.
        final int BUF_SIZE = 64 * 1024;
        final char[] buf = new char[BUF_SIZE];
        final StringBuilder sb = new StringBuilder();

        Reader reader = new InputStreamReader(stream, "utf-8");

        try {
            while (true) {
                final int read_bytes = reader.read(buf, 0, buf.length);
                // A read of 0 chars appends nothing and loops again; only -1 ends the loop.
                if (read_bytes > 0) {
                    sb.append(buf, 0, read_bytes);
                }
                if (read_bytes < 0) {
                    break;
                }
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }
    
    /*
     *  sign each request with current game credentials
     */
    private void sign()
    {
        final StringBuilder stringToSign = new StringBuilder();

        // Query and form parameters are merged in sorted key order; on a shared key the form value
        // is the one signed.
        final SortedMap<String, String> all = new TreeMap<String, String>();
        all.putAll(mGetParams);
        all.putAll(mPostParams);

        for (final Map.Entry<String, String> param : all.entrySet()) {
            // Pairs are joined with no separator and the game secret is appended, e.g. action=auth
            // and game_id=7 give action=authgame_id=7 followed by the secret, whose MD5 becomes
            // the hash.
            stringToSign.append(param.getKey()).append("=").append(param.getValue());
        }

        final String sig = MCGCUtils.md5(stringToSign.append(MCGC.gameSecret()).toString());
        // The hash is stored as a query parameter, so sign must run before buildUrl.
        mGetParams.put("hash", sig);
    }

    MCGCResponse execute() throws MCGCException
    {
        sign();
        return mPostParams.isEmpty() ? executeAsGet() : executeAsPost(); 
    }

    /**
     * Runs the call on the calling thread, blocking until it finishes, and drops the outcome when
     * no callback is set.
     */
    void executeWithCallback()
    {
        try {
            MCGCResponse response = execute();
            if (null != mCallback)
                mCallback.onResponse(response, null);
        } catch (MCGCException ex) {
            if (null != mCallback)
                mCallback.onResponse(null, ex);
        }
    }
    
    /**
     * Delivers the given outcome to the callback, if one is set, without sending the request.
     */
    void invokeCallback(MCGCResponse response, MCGCException ex)
    {
        if (null != mCallback)
            mCallback.onResponse(response, ex);
    }
    
    private final Map<String, String> mGetParams = new Hashtable<String, String>();
    private final Map<String, String> mPostParams = new Hashtable<String, String>();
    private ResponseCallback mCallback;

    static final String API_URL = "http://api.example/api.php";
}
