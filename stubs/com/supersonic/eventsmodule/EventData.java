// Stand-in for the Supersonic ad SDK's events module (an ad SDK that can't be had here): one
// event, its id, the time it was made and its additional data as JSON.
package com.supersonic.eventsmodule;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {
    private final int mEventId;
    private final long mTimeStamp;
    private final JSONObject mAdditionalData;

    public EventData(int eventId, JSONObject additionalData) {
        this(eventId, System.currentTimeMillis(), additionalData);
    }

    public EventData(int eventId, long timeStamp, JSONObject additionalData) {
        mEventId = eventId;
        mTimeStamp = timeStamp;
        mAdditionalData = additionalData == null ? new JSONObject() : additionalData;
    }

    public int getEventId() {
        return mEventId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getAdditionalData() {
        return mAdditionalData.toString();
    }

    public void addToAdditionalData(String key, Object value) {
        try {
            mAdditionalData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
