// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): a Graph user.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return mJson.optString("id", null);
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public String getFirstName() {
        return mJson.optString("first_name", null);
    }

    public String getLastName() {
        return mJson.optString("last_name", null);
    }

    public String getMiddleName() {
        return mJson.optString("middle_name", null);
    }

    public String getBirthday() {
        return mJson.optString("birthday", null);
    }
}
