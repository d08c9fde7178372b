package com.my.mcgc;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

/**
 * @brief Represents a save entry
 * 
 * To update save in your game you must call @ref update. Data, description and revision of the save
 * are updated with the latest values stored on the server.
 * 
 * To store save you should call @ref commit. Save's data and description will be stored on the server
 * together with the local revision of the save. If the server reports a revision conflict,
 * @ref MCGCSaveConflictException carrying the server's revision and description is passed to callback.
 */
public class MCGCSave {
	
	
	/** Default name of a save. It may be used when player wants to handle only one save entry */
	public static final String DEFAULT_NAME = "Save_1";
	
	
	/** Maximum length of save's description. Longer descriptions make commit fail */
	public static final int MAX_DESCRIPTION_LENGTH = 1024;
	
	
	/** Maximum size of a save's data */
	public static final int MAX_DATE_SIZE = 3 * 1024 * 1024;

	
	/**
	 * Preferences file holding the last known server revision of each save, keyed by save name.
	 */
	private static final String PREFERENCE_NAME = "my.com.mcgc.save_revision_info";
	
	
	/** Represents a block for receiving callback from @ref MCGCSave::commit */
	public interface CommitCallback {
		public void onCommitted(MCGCSave save, MCGCException exception);
	}
	
	
	/** Represents a block for receiving callback from @ref MCGCSave::update */
	public interface UpdateCallback {
		public void onUpdated(MCGCSave save, MCGCException exception);
	}
	
	
	/** Size of save's data must be 3Mb or less */
	private byte[] mData;
	
	
	/** Save's description. It should have up to 1024 symbols */
	private String mDescription;
	
	
	/** Prefix of the save. If one player has multiple saves in one app */
	private final String mName;
	
	
	/** Revision of a save. If client's revision and server's differ commit fails */
	private int mRevision;

	
	private String getDataBase64() {
		// A null data array is sent as an empty string, so the server cannot tell "no data" from
		// zero bytes.
		return mData == null ? "" : Base64.encodeToString(mData, Base64.NO_WRAP);
	}
	
	
	/**
	 * Falls back to revision 0 when this name has never been committed or updated on this device.
	 */
	private void loadRevision() {
		mRevision = MCGC.appContext()
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getInt(mName, 0);
	}
	
	
	/**
	 * Uses synchronous commit(), so the revision is on disk before the callback is posted.
	 */
	private void saveRevision() {
		MCGC.appContext()
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit()
				.putInt(mName, mRevision)
				.commit();
	}
	
	
	private void setDataBase64(String dataBase64) {
		// A missing "data" field leaves mData null rather than an empty array.
		mData = dataBase64 == null ? null : Base64.decode(dataBase64, Base64.NO_WRAP);
	}

	
    /**
     * Creates a save entry with the default name
     */
    public MCGCSave() {
        this(DEFAULT_NAME);
    }

    
	/**
	 * Creates a save entry with specified name. The locally stored revision is read from preferences.
	 * @param name Save name
	 */
	public MCGCSave(String name) {
		mName = name;
		loadRevision();
	}

	
	/**
	 * Copies local data and description of the save up to server.
	 * To save local data to the server data and description must be valid,
	 * which means size of data is 3Mb or less, length of description is 1024 or less
	 * (otherwise callback will be invoked with an exception). After commit is successful
	 * revision of a save entry is set to the one returned by the server.
	 * @param listener Commit callback. If revision is outdated and data version on the server
	 * does not match, @ref MCGCSaveConflictException is passed to callback.
	 */
	public void commit(CommitCallback listener) {
		// Wrapping first means every outcome, including the local validation failures below,
		// reaches the caller on the main thread.
		final CommitCallback callback = new CommitCallbackUiHelper(listener);
		// Length is counted in UTF-16 chars, not bytes; a null description passes and is sent as
		// "".
		if (mDescription != null && mDescription.length() > MAX_DESCRIPTION_LENGTH) {
			callback.onCommitted(null,
					new MCGCException(MCGCException.ERROR_WRONG_DATA,
							String.format("Length of save's description must be no more than 1024. But it was %d", mDescription.length())));
			return;
		}

		// The limit applies to raw bytes; the Base64 body is about 4/3 larger, e.g. 3 MB becomes 4
		// MB.
		if (mData != null && mData.length > MAX_DATE_SIZE) {
			callback.onCommitted(null,
					new MCGCException(MCGCException.ERROR_WRONG_DATA,
							"Size of save's data must be 3 Mb or less"));
			return;
		}

		MCGCRequest request = new MCGCRequest(MCGCRequest.SAVE_COMMIT)
				.putParam("revision", String.valueOf(mRevision))
				.putPostParam("description", mDescription != null ? mDescription : "")
				.putParam("prefix", mName)
				.putPostParam("data", getDataBase64())
				.setCallback(new MCGCRequest.ResponseCallback() {
					@Override
					public void onResponse(MCGCResponse response, MCGCException exception) {
						if (response != null) {
							if (response.isError()) {
								if (response.getError().getCode() == MCGCException.SERVER_ERROR_SAVE_CONFLICT) {
									// The conflict result is a fresh save carrying only the
									// server's revision and description; its data stays null and
									// this object's revision is unchanged.
									MCGCSave saveWithNewRevision = new MCGCSave(name());
									// Writes the field directly, so the server revision is not
									// persisted to preferences.
									saveWithNewRevision.mRevision = response.dataAsObject().optInt("revision", 0);
									saveWithNewRevision.setDescription(response.dataAsObject().optString("description", null));
									callback.onCommitted(null, new MCGCSaveConflictException(saveWithNewRevision));
								} else {
									callback.onCommitted(null, response.getError());
								}
							} else {
								// Only a successful commit moves the local revision forward and
								// persists it.
								mRevision = response.dataAsObject().optInt("revision", 0);
								saveRevision();
								callback.onCommitted(MCGCSave.this, null);
							}
						} else {
							callback.onCommitted(null, exception);
						}
					}
				});

		MCGCSession.currentSession().performRequest(request);
	}

	
	/**
	 * Get actual data of a save. Unless data set by @ref setData.
	 * @return Data of save
	 */
	public byte[] data() {
		return mData;
	}
	
	
	/**
	 * Get actual description of a save. Unless description set by @ref setDescription
	 * @return Description of a save
	 */
	public String description() {
		return mDescription;
	}
	
	
	/**
	 * Get name of a save
	 * @return Save's name
	 */
	public String name() {
		return mName;
	}
	
	/**
	 * Sets save's data to some value
	 * @param data Data of the save, 3Mb or less to be committed
	 */
	public void setData(byte[] data) {
		mData = data;
	}
	
	
	/**
	 * Sets save's description to some string
	 * @param description Description with up to 1024 symbols
	 */
	public void setDescription(String description) {
		mDescription = description;
	}
	
	
	/**
	 * Fetches data, description and revision of a save from the server.
	 * @param listener Update callback. If update succeeds data and description of a save are updated.
	 */
	public void update(UpdateCallback listener) {
		final UpdateCallback callback = new UpdateCallbackUiHelper(listener);
		MCGCRequest request = new MCGCRequest(MCGCRequest.SAVE_UPDATE)
				.putParam("prefix", mName)
				.setCallback(new MCGCRequest.ResponseCallback() {
					@Override
					public void onResponse(MCGCResponse response, MCGCException exception) {
						if (response != null) {
							if (response.isError()) {
								callback.onUpdated(null, response.getError());
							} else {
								// Update overwrites local data and description even if they hold
								// uncommitted changes.
								mRevision = response.dataAsObject().optInt("revision", 0);
								mDescription = response.dataAsObject().optString("description", null);
								setDataBase64(response.dataAsObject().optString("data", null));
								saveRevision();
								callback.onUpdated(MCGCSave.this, null);
							}
						} else {
							callback.onUpdated(null, exception);
						}
					}
				});

		MCGCSession.currentSession().performRequest(request);
	}

	
	/** Delivers commit callbacks on the main thread */
	private static class CommitCallbackUiHelper implements CommitCallback {
		private final Handler mMainHandler;
		private final CommitCallback mCallback;
		
		
		CommitCallbackUiHelper(CommitCallback callback) {
			mCallback = callback;
			mMainHandler = new Handler(MCGC.appContext().getMainLooper());
		}
		
		@Override
		public void onCommitted(final MCGCSave save, final MCGCException exception) {
			// A null callback turns every result into a no-op, so the request still runs but
			// nothing is reported.
			if (mCallback != null) {
			    mMainHandler.post(new Runnable() {
			        @Override
			        public void run() {
			            mCallback.onCommitted(save, exception);
			        }
			    });
			}
		}
	}
	
	
	/** Delivers update callbacks on the main thread */
	private static class UpdateCallbackUiHelper implements UpdateCallback {
		private final Handler mMainHandler;
		private final UpdateCallback mCallback;
		
		
		UpdateCallbackUiHelper(UpdateCallback callback) {
			mCallback = callback;
			mMainHandler = new Handler(MCGC.appContext().getMainLooper());
		}
		
		@Override
		public void onUpdated(final MCGCSave save, final MCGCException exception) {
			if (mCallback != null) {
			    mMainHandler.post(new Runnable() {
			        @Override
			        public void run() {
			            mCallback.onUpdated(save, exception);
			        }
			    });
			}
  		}
	}
	
}
