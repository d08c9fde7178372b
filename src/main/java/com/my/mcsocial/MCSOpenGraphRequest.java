package com.my.mcsocial;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class helps to perform user's personal OpenGraph request to customized server
 * namespace with custom action included.
 */
public class MCSOpenGraphRequest {
    public String namespace;
    public String action;
    /**
     * Hashtable rejects null names and values, so putParam with null throws NullPointerException.
     */
    final Map<String, String> params = new Hashtable<String, String>();
    String requestId;

    /**
     * Returns all request's parameters
     */
    public Map<String, String> getParams() {
        // Returns the live map, so changes through it go straight into this request.
        return params;
    }

    /**
     * Returns unique identifier of OpenGraph request
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Customizes request's parameter
     * @param name Parameter name
     * @param value Parameter's value
     */
    public void putParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder parPart = new StringBuilder();
        String divider = "";
        // Hashtable iteration order is not insertion order, so parameter order in the output can
        // differ from the order of putParam calls.
        for (Map.Entry<String, String> par : params.entrySet()) {
            parPart.append(divider).append("{'").append(par.getKey()).append("' - '")
                    .append(par.getValue()).append("'}");
            divider = ", ";
        }

        return "MCSOpenGraphRequest{" +
                "namespace='" + namespace + '\'' +
                ", action='" + action + '\'' +
                ", requestId='" + requestId + '\'' +
                ", params=" + parPart.toString() +
                '}';
    }
}
