/*
 * Builds delimited strings from collections and arrays, and query-style parameter strings from
 * maps. joinParams renders each entry as key=value, turning VKAttachments values into their
 * attachment string and optionally URI-encoding the value, then joins the pieces with "&" through
 * TextUtils.
 */
package com.vk.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.sdk.api.model.VKAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Join string functions
 */
public class VKStringJoiner {
    public static String join(Collection<?> of, String with) {
        return TextUtils.join(with, of);
    }

    /**
     * Join string arrays
     */
    public static String join(String[] of, String with) {
        return join(Arrays.asList(of), with);
    }

    /**
     * Join Map to params string
     */
    public static String joinParams(Map<String, Object> map) {
        return joinParams(map, false);
    }

    public static String joinUriParams(Map<String, Object> map) {
        return joinParams(map, true);
    }
    /**
     * Join Map to params string
     * Example: <pre>
     * Map params = new HashMap&lt;&gt;();
     * params.put("a", 3);
     * params.put("b", 4);
     * joinParams(params) => "b=4&a=3"
     * </pre>
     */
    public static String joinParams(Map<String, Object> map, boolean uriEncoded) {
        // Pieces follow the map's own iteration order, so a HashMap gives no fixed parameter
        // order.
        ArrayList<String> bits = new ArrayList<String>(map.size());
        for (Map.Entry<String, Object> pairs : map.entrySet()) {
            Object value = pairs.getValue();
            if (value instanceof VKAttachments) {
                value = ((VKAttachments) value).toAttachmentsString();
            }

            String s;
            if (uriEncoded) {
                s = Uri.encode(String.valueOf(value));
            } else {
                s = String.valueOf(value);
            }
            // Only the value is encoded; the key goes in as is, and a null value becomes the text
            // "null" through String.valueOf.
            bits.add(String.format("%s=%s", pairs.getKey(), s));
        }
        return join(bits, "&");
    }
}
