/*
 * Builds a request address from a base and an ordered list of name-value parameters. addParam
 * appends a parameter and returns this for chaining, getAllParams hands out a copy of the raw
 * pairs, and build encodes them into a query string.
 */
package com.my.mcsocial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Адрес запроса с параметрами в порядке добавления; значения кодируются при сборке.
 */
class MCSUrl {
    static class Parameter {
        final String name;
        final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final String mBase;
    private final List<Parameter> mParams = new ArrayList<Parameter>();

    MCSUrl(String base) {
        mBase = base;
    }

    MCSUrl addParam(String name, String value) {
        mParams.add(new Parameter(name, value));
        return this;
    }

    /** A copy of the parameters with their raw values. */
    List<Parameter> getAllParams() {
        return new ArrayList<Parameter>(mParams);
    }

    String build() {
        StringBuilder url = new StringBuilder(MCSHttpRequest.address(mBase));
        // If mBase already contains "?", the first parameter joins with "&", so base "a?x=1" plus
        // p=2 ends in "&p=2". Otherwise the query starts with "?".
        String sep = mBase.contains("?") ? "&" : "?";
        try {
            for (Parameter p : mParams) {
                url.append(sep).append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
                sep = "&";
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
