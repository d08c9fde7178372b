// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): the text of one batch of
// interstitial events, with the general properties it is sent with.
package com.supersonic.mediationsdk.events;

import com.supersonic.eventsmodule.EventData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialEventsFormatter {
    public String format(ArrayList<EventData> events, JSONObject generalProperties) {
        try {
            JSONArray list = new JSONArray();
            for (EventData event : events) {
                JSONObject item = new JSONObject(event.getAdditionalData());
                item.put("eventId", event.getEventId());
                item.put("timestamp", event.getTimeStamp());
                list.put(item);
            }
            JSONObject batch = new JSONObject();
            batch.put("type", "IS");
            batch.put("generalProperties", generalProperties == null ? new JSONObject() : generalProperties);
            batch.put("events", list);
            return batch.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
