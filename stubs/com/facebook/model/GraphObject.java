// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): a Graph object, backed by its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
    protected final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public Object getProperty(String name) {
        return mJson.opt(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends GraphObject> T cast(Class<T> graphObjectClass) {
        if (graphObjectClass == GraphUser.class) return (T) new GraphUser(mJson);
        if (graphObjectClass == GraphObject.class) return (T) this;
        // Any other type throws here; the SDK casts to any GraphObject type.
        throw new ClassCastException("cannot cast to " + graphObjectClass.getName());
    }
}
