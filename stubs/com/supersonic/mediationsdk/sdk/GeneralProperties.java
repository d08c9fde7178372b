// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): the properties of the
// device and app that go with every batch of events.
package com.supersonic.mediationsdk.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GeneralProperties {
    private static final GeneralProperties sInstance = new GeneralProperties();
    private final Map<String, Object> mProperties = new ConcurrentHashMap<String, Object>();

    public static GeneralProperties getProperties() {
        return sInstance;
    }

    public void putKeys(Map<String, Object> properties) {
        mProperties.putAll(properties);
    }

    public JSONObject toJSON() {
        return new JSONObject(mProperties);
    }
}
