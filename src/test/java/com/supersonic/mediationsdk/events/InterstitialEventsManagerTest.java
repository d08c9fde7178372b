/*
 * Checks how InterstitialEventsManager adds fields to logged events, backs them up in its database
 * store and sends batches to a local server's events address. restart clears the singleton and
 * starts a new one the way the SDK would, so a test can model a new app run over the same storage.
 * Tests log EventData objects and wait for the manager's private send flag to clear. They then
 * read the changed event data, the stored ids under the IS key and the request bodies the server
 * received.
 */
package com.supersonic.mediationsdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialEventsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private InterstitialEventsManager manager;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.port(), context.getCacheDir());
        server.start();
        manager = restart();
        manager.setEventsUrl(server.baseUrl() + "/events", context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new run of the app: the manager as its SDK creates and starts it. */
    private InterstitialEventsManager restart() {
        ReflectionHelpers.setStaticField(InterstitialEventsManager.class, "mInstance", null);
        InterstitialEventsManager m = InterstitialEventsManager.getInstance();
        m.start(context);
        return m;
    }

    private static EventData event(int id, String key, String value) throws Exception {
        JSONObject data = new JSONObject();
        // A null key gives an event whose additional data is empty.
        if (key != null) data.put(key, value);
        return new EventData(id, data);
    }

    private static JSONObject data(EventData e) throws Exception {
        // Parses the event's additional data after logging, so it shows the fields the manager
        // wrote into that same object.
        return new JSONObject(e.getAdditionalData());
    }

    private void waitForSend() {
        // Idles the main looper and polls the private mEventsSendInProgress flag for up to 500
        // rounds of 10 ms; if no send is running, it returns in the first round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(Boolean) ReflectionHelpers.getField(manager, "mEventsSendInProgress")) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private List<Integer> stored() {
        List<Integer> ids = new ArrayList<Integer>();
        // Opens the storage by the same name at version 5 and reads back the ids kept under IS.
        for (EventData e : new DataBaseEventsStorage(context, "supersonic_sdk.db", 5).loadEvents("IS")) {
            ids.add(e.getEventId());
        }
        return ids;
    }

    private List<Integer> batchIds(int batch) throws Exception {
        // The batch index counts request bodies in the order the server received them.
        JSONArray events = new JSONObject(server.eventBatches().get(batch)).getJSONArray("events");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < events.length(); i++) ids.add(events.getJSONObject(i).getInt("eventId"));
        return ids;
    }

    @Test
    public void eventsCarrySessionDepthAndPlacement() throws Exception {
        EventData first = event(1, null, null), show = event(23, "placement", "Home"), after = event(2, null, null),
                mediation = event(26, "provider", "Mediation"), next = event(3, null, null),
                noPlacement = event(23, null, null), last = event(4, null, null);
        for (EventData e : new EventData[] {first, show, after, mediation, next, noPlacement, last}) manager.log(e);
        waitForSend();
        // Expected trace: depth starts at 1, and event 23 with placement Home sets the placement
        // for the events after it. Event 26 keeps depth 1 and the next event gets 2. Event 23 with
        // no placement clears the placement, so the last event has none.
        assertEquals(1, data(first).getInt("sessionDepth"));
        assertFalse(data(first).has("placement"));
        assertEquals("Home", data(after).getString("placement"));
        assertEquals(1, data(mediation).getInt("sessionDepth"));
        assertEquals(2, data(next).getInt("sessionDepth"));
        assertEquals("Home", data(next).getString("placement"));
        assertFalse(data(last).has("placement"));
    }

    @Test
    public void ordinaryEventsAreBackedUp() throws Exception {
        manager.log(event(1, null, null));
        manager.log(event(2, null, null));
        // Plain events are kept in storage and nothing is sent.
        assertEquals(java.util.Arrays.asList(1, 2), stored());
        assertTrue(server.eventBatches().isEmpty());
    }

    @Test
    public void batchIsClearedOnSuccessAndKeptOnFailure() throws Exception {
        // With the server failing, only event 1 is expected to remain in storage after the failed
        // send.
        server.setEventsFailing(true);
        manager.log(event(1, null, null));
        manager.log(event(14, null, null));
        waitForSend();
        assertEquals(java.util.Arrays.asList(1), stored());

        server.setEventsFailing(false);
        manager.log(event(14, null, null));
        waitForSend();
        // Once the server answers, the next 14 sends 14, 14 and 1 in that order, and storage is
        // emptied.
        assertEquals(java.util.Arrays.asList(14, 14, 1), batchIds(0));
        assertTrue(stored().isEmpty());
        manager.log(event(26, "provider", "Mediation"));
        manager.log(event(14, null, null));
        waitForSend();
        // After a 26 from provider Mediation, the following 14 is not sent with it; it goes out
        // only with the next 26, in batch 2.
        assertEquals(java.util.Arrays.asList(26), batchIds(1));
        manager.log(event(26, "provider", "Mediation"));
        waitForSend();
        assertEquals(java.util.Arrays.asList(14, 26), batchIds(2));
    }

    @Test
    public void restartSendsWhatWasStoredAndKeepsTheUrl() throws Exception {
        manager.log(event(1, null, null));
        manager.log(event(2, null, null));
        // The rebuilt manager sends the stored events without setEventsUrl being called again, so
        // the address is kept across the restart.
        manager = restart();
        waitForSend();
        assertEquals(java.util.Arrays.asList(1, 2), batchIds(0));
        assertTrue(stored().isEmpty());

        manager.setIsEventsEnabled(false);
        // While events are disabled, logging stores nothing.
        manager.log(event(3, null, null));
        assertTrue(stored().isEmpty());
        manager.setIsEventsEnabled(true);
        manager.setMaxNumberOfEvents(2);
        manager.setMaxNumberOfEvents(0);
        // With the maximum last set to 0 and a backup threshold of 0, event 4 is expected to be
        // stored rather than sent, and event 5 then sends 5 followed by 4.
        manager.setBackupThreshold(0);
        manager.log(event(4, null, null));
        assertEquals(java.util.Arrays.asList(4), stored());
        manager.log(event(5, null, null));
        waitForSend();
        assertEquals(java.util.Arrays.asList(5, 4), batchIds(1));
    }
}
