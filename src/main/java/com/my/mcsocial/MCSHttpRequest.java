/*
 * Static helpers for blocking GET and POST requests that return the response body decoded as
 * UTF-8. Each call sends the url through address and builds its own DefaultHttpClient. The body is
 * returned whatever the status code. IOException is thrown when the response has no entity or the
 * transport fails.
 */
package com.my.mcsocial;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class MCSHttpRequest {

    /**
     * A new client for every request, so no connection or cookie state carries over between calls.
     */
    private static String executeHttpRequest(HttpRequestBase request) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(request);

        HttpEntity entity = httpResponse.getEntity();

        if (entity != null) {
            return inputStreamToString(entity.getContent());
        } else {
            throw new IOException();
        }
    }

    /**
     * With the setting mcsocial.httpBase (a system property), an https address goes to that base
     * instead, under the original host's name: https://host/path becomes base/host/path.
     */
    static String address(String url) {
        String base = System.getProperty("mcsocial.httpBase");
        return base != null && url.startsWith("https://") ? base + "/" + url.substring(8) : url;
    }

    static String get(String url) throws IOException {
        HttpRequestBase request = new HttpGet(address(url));
        return executeHttpRequest(request);
    }

    private static String inputStreamToString(InputStream stream) throws IOException {
        // Reads up to 65536 chars at a time and stops when read returns -1. Closing the reader in
        // finally also closes the entity stream.
        char chars[] = new char[65536];
        int len;

        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(stream, "utf-8");
        try {
            while ((len = reader.read(chars, 0, chars.length)) >= 0) {
                builder.append(chars, 0, len);
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }

    static String post(String url) throws IOException {
        HttpRequestBase request = new HttpPost(address(url));
        return executeHttpRequest(request);
    }

    static String post(String url, String body, String authorizationHeader) throws IOException {
        HttpPost request = new HttpPost(address(url));
        // The body is sent as given; no charset or content type is set here.
        StringEntity entity = new StringEntity(body);
        request.setEntity(entity);
        // The value is sent as is, so the caller must supply the whole header value, scheme
        // included.
        request.setHeader("Authorization", authorizationHeader);
        return executeHttpRequest(request);
    }
}
