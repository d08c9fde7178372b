// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): what the events managers
// share; an event's provider is the "provider" of its additional data.
package com.supersonic.mediationsdk.events;

import com.supersonic.eventsmodule.EventData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEventsManager {
    public BaseEventsManager() {
    }

    protected String getProviderNameForEvent(EventData eventData) {
        try {
            return new JSONObject(eventData.getAdditionalData()).optString("provider", "");
        } catch (JSONException e) {
            return "";
        }
    }
}
