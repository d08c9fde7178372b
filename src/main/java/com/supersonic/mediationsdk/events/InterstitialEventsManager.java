/*
 * Buffers interstitial events in memory, tags each with the session depth and current placement,
 * and either ships them with the stored ones through EventsSender or backs the buffer up to the
 * DB. start() creates the DB storage, flushes events already stored and posts the general
 * properties worker. Without storage, log() only buffers. An in-progress flag keeps sends from
 * overlapping, and the sender callback clears the stored and sent events and resets the counter
 * only on success.
 */
package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsManager;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialEventsManager extends BaseEventsManager implements IEventsManager {
	
	/*Members*/
	private static InterstitialEventsManager mInstance = null;
	
	//Locale Objects Data
	private ArrayList<EventData> mLocalEvents;
	/**
	 * Counts events logged since the last successful send; a DB backup empties mLocalEvents but
	 * leaves this count as it is.
	 */
	private int mTotalEvents;
	//infra structure data
	private DataBaseEventsStorage mDbStorage;
	

	private final String DEFAULT_EVENTS_URL = "http://supersonic.ironbeast.io";
	private String mServerUrl;
	
	//Manager Settings
	private boolean mIsEventsEnabled = true;
	private int mMaxNumberOfEvents = 100;
	/**
	 * With the default of 1, every event that does not trigger a send is saved to the DB at once.
	 */
	private int mBackupThreshold = 1;
	/**
	 * Added to every logged event; it rises only after an event 26 from provider "Mediation".
	 */
	private int mSessionDepth;
	private String mCurrentPlacement;
	
	//events formatter
	private InterstitialEventsFormatter mISFormatter;
	
	/**
	 * Cleared in the sender callback whatever the result, so after a failed send the events stay
	 * for the next try.
	 */
	private boolean mEventsSendInProgress = false;
	
	 /** Get Instance
	  * 
     * Method that gets the Events Instance.
     * @return the InterstitialEventsManager instance
     */
	public static InterstitialEventsManager getInstance() {
		if (mInstance == null) {
			// Built without a Context, so mDbStorage stays null until start() creates it.
			mInstance = new InterstitialEventsManager();
		}
		
		return mInstance;
	}
	
	/** Creates the singleton with DB storage if needed, sets the events url,
	 * initializes the DB if it is missing and sends the stored events,
	 * then posts the general properties worker
	 */
	public synchronized void start(Context context) {
		if (mInstance == null) {
			mInstance = new InterstitialEventsManager(context);
		} 
		mInstance.mServerUrl = SupersonicUtils.getDefaultISEventsURL(context, DEFAULT_EVENTS_URL);
		
        // Only a start() that finds no storage creates it and flushes stored events; later calls
        // just refresh the URL and post the worker.
        if (mInstance.mDbStorage == null) {
        	mInstance.mDbStorage = new DataBaseEventsStorage(context, 
        													"supersonic_sdk.db", 
        													5);
        	//read current properties 
			if (!mEventsSendInProgress) {
				
				JSONObject generalPropJson = SupersonicUtils.getGeneralProperties(context);
				// Read before loading and passed to clearEvents on success, bounding which stored
				// events get cleared.
				long latestTimeStamp = mDbStorage.getLatestEventTimestamp("IS");
				
				ArrayList<EventData> eventsToSend = mInstance.mDbStorage.loadEvents("IS");
				
				// An empty DB sends nothing and leaves the flag unset.
				if (eventsToSend.size() > 0) {
					mEventsSendInProgress = true;
					
					if (mInstance.mISFormatter == null) {
						mInstance.mISFormatter = new InterstitialEventsFormatter();
					}
					final String eventsData = mInstance.mISFormatter.format(eventsToSend, generalPropJson);
					IEventsSenderResultListener eventsSenderResultListener = new IEventsSenderResultListener() {
						@Override
						public void onEventsSenderResult(boolean success) {
							if (success) {
								mDbStorage.clearEvents("IS", latestTimeStamp);
							} 
							mEventsSendInProgress = false;
						}

					};
					(new EventsSender(eventsSenderResultListener)).execute(eventsData, mInstance.mServerUrl);
				}		
			}
        }
		
		SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
	}
	
	//*******************Private Methods*********************
	
	//private constructor
	private InterstitialEventsManager() {
		super();
		initState();
	}
	
	private InterstitialEventsManager(Context context) {
		super();
		initState();
		
		// Both constructors call initState(); this one also opens the storage.
		mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
	}

	private void initState() {
		
		mSessionDepth = 1;
		
		//local data
		mLocalEvents = new ArrayList<EventData>();
		mTotalEvents = 0;
		
		mCurrentPlacement = "";	
		
		//Events formatter
		mISFormatter = new InterstitialEventsFormatter();
	}

	private void setCurrentPlacement(String currentPlacement) {
		if (TextUtils.isEmpty(currentPlacement)) {
			mCurrentPlacement = "";
		} else {
			mCurrentPlacement = currentPlacement;
		}
	}
	
	
	/**
	 * A null list gives false; with threshold 5, four buffered events give false and five give
	 * true.
	 */
	private boolean shouldBackupEventsToDb(ArrayList<EventData>events) {
		return (events != null) ? events.size() >= mBackupThreshold : false;	
	}
	
	
	/**
	 * With the default maximum of 100, the 100th event counted since the last successful send
	 * triggers a send even when its id matches neither case.
	 */
	private boolean shouldSendEvents(EventData eventData) {
		return (eventData.getEventId() == 14 ||
				(eventData.getEventId() == 26 && "Mediation".equals(getProviderNameForEvent(eventData))) ||
				mTotalEvents >= mMaxNumberOfEvents);
	}
	
	
	//********************* public Methods *********************
	
	@Override
	public void setIsEventsEnabled(boolean isEnabled) {
		mIsEventsEnabled = isEnabled;
	}
	
	@Override
	public void setMaxNumberOfEvents(int maxNumberOfEvents) {
		// Zero or negative values are ignored and the previous setting kept.
		if (maxNumberOfEvents > 0) {
			mMaxNumberOfEvents = maxNumberOfEvents;		
		}
	}
	
	@Override
	public void setBackupThreshold(int backupThreshold) {
		if (backupThreshold > 0) {
			mBackupThreshold = backupThreshold; 
		}
	}
	
	@Override
	public void setEventsUrl(String eventsUrl, Context context) {
		// An empty URL is ignored; a valid one is also saved, so start() can read it back later.
		if (!TextUtils.isEmpty(eventsUrl)) {
			mServerUrl = eventsUrl;
			SupersonicUtils.saveDefaultISEventsURL(context, eventsUrl);
		}
	}
	

	@Override
	public synchronized void log(final EventData eventData) {
		
		// Dropped events are neither buffered nor counted.
		if (eventData == null || !mIsEventsEnabled) {
			return;
		}
		
		//add session depth for all events
		eventData.addToAdditionalData("sessionDepth", mSessionDepth);
		
		//store current placement until new show is initiated
		if (eventData.getEventId() == 23) {
			JSONObject jsonAdditionalData;
			String placement= null;
			try {
				// A missing "placement" gives "" and a parse failure leaves null;
				// setCurrentPlacement turns both into "".
				jsonAdditionalData = new JSONObject(eventData.getAdditionalData());
				placement = jsonAdditionalData.optString("placement");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setCurrentPlacement(placement);
		} else if (!TextUtils.isEmpty(mCurrentPlacement)) {
			//add the placement to none start show events
			eventData.addToAdditionalData("placement", mCurrentPlacement);
		}

		//Add events to local array
		mLocalEvents.add(eventData);
		mTotalEvents++;
		
		//Send events if needed
		if (mDbStorage != null) {
			// Without storage, the event just stays in memory; nothing is sent or backed up.
			if (shouldSendEvents(eventData)) {
				// While a send runs, the triggering event only stays buffered and the count keeps
				// rising.
				if (!mEventsSendInProgress) {					
					final long latestTimeStamp = mDbStorage.getLatestEventTimestamp("IS");
					
					ArrayList<EventData> eventsToSend = mDbStorage.loadEvents("IS");		
					// Memory events come first, then stored ones; the callback later removes the
					// sent ones from memory, keeping events logged during the send.
					final ArrayList<EventData> batch = new ArrayList<EventData>(mLocalEvents);
					batch.addAll(eventsToSend);
					
					if (batch.size() > 0) {
						mEventsSendInProgress = true;
						final String eventsData = mISFormatter.format(batch, GeneralProperties.getProperties().toJSON());
						IEventsSenderResultListener eventsSenderResultListener = new IEventsSenderResultListener() {
							@Override
							public void onEventsSenderResult(boolean success) {
								if (success) {
									mDbStorage.clearEvents("IS", latestTimeStamp);
									// Removes only the sent objects, so events logged during the
									// send remain buffered.
									mLocalEvents.removeAll(batch);
									mTotalEvents = 0;
								} 
								mEventsSendInProgress = false;
							}
						};
						(new EventsSender(eventsSenderResultListener)).execute(eventsData, mServerUrl);
					}
				} 
			} else if (shouldBackupEventsToDb(mLocalEvents)) {
				// The old list goes to storage and a fresh one replaces it, so the same events are
				// not saved twice.
				mDbStorage.saveEvents(mLocalEvents, "IS");
				mLocalEvents = new ArrayList<EventData>();
			}	
		} 
		
		// Runs after the event is tagged: at depth 1 this event carries 1, and later events carry
		// 2.
		if (eventData.getEventId() == 26 && "Mediation".equals(getProviderNameForEvent(eventData))) {
			mSessionDepth++;
		}
	}

}
