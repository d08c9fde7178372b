package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that represents a request for a match.
 * Can be used for inviting specified opponents or random people.
 * 
 */
public class MCGCMatchRequest {

  /**
   * A callback for a request serie.
   */
  public interface RequestCallback {
    /**
     * A method that called when a request finished.
     * @param request A request that was returned as a result of request or null.
     * @param error An error occurred if any or null otherwise.
     */
    void onResult(MCGCMatchRequest request, MCGCException error);
  }
  
  /**
   * A callback for a load request list.
   */
  public interface ListCallback {
    /**
     * A method that will be called after a list request.
     * @param list Request list or null.
     * @param error An error occurred if any or null otherwise.
     */
    void onResult(List<MCGCMatchRequest> list, MCGCException error);
  }
  
  /**
   * Fields start as the defaults an uncreated request should report: empty key, -1 for unknown
   * players, and NOT_CREATED.
   */
  private String mKey = "";
  private long mParam;
  private boolean mCreatorConfirmed;
  private boolean mOpponentConfirmed;
  private long mOpponentId = MCGCPlayer.NO_PLAYER_ID;
  private MCGCMatchRequestStatus mStatus = MCGCMatchRequestStatus.NOT_CREATED;
  private long mMatchId;
  private long mCreateTime;
  private long mEndTime;
  private long mChangeTime;
  private int mTimeout;
  private long mId;
  private long mCreatorId = MCGCPlayer.NO_PLAYER_ID;
  
  /**
   * Flags that tell an explicit 0 apart from "never set", so create sends param and timeout only
   * when they were set.
   */
  private boolean mParamIsSet = false;
  private boolean mTimeoutIsSet = false;
  
  /**
   * Merges server data into the current fields: each missing key keeps the current value, so
   * partial responses only update what they contain.
   */
  private void fillParamsFromJsonObject(JSONObject source) {
    if(source != null) {
      mId = source.optLong("req_id", mId);
      mCreatorId = source.optLong("user_id", mCreatorId);
      // A zero user id means no creator and is normalised to -1, like the opponent id below.
      if (mCreatorId == 0) {
        mCreatorId = MCGCPlayer.NO_PLAYER_ID;
      }
      mKey = source.optString("key", mKey);
      mParam = source.optLong("param", mParam);
      mTimeout = source.optInt("timeout", mTimeout);
      // The confirm flags and status change only when their keys are present, so an omitted flag
      // is not reset to false.
      if (source.has("confirm1")) {
        mCreatorConfirmed = source.optInt("confirm1", 0) == 1;
      }
      if (source.has("confirm2")) {
        mOpponentConfirmed = source.optInt("confirm2", 0) == 1;
      }
      mOpponentId = source.optLong("opponent_id", mOpponentId);
      if (mOpponentId == 0) {
        mOpponentId = MCGCPlayer.NO_PLAYER_ID;
      }
      if (source.has("req_status")) {
        // A present but non-integer req_status reads as -1 and becomes NOT_CREATED.
        mStatus = MCGCMatchRequestStatus.fromInt(source.optInt("req_status", -1));
      }
      mMatchId = source.optLong("round_id", mMatchId);
      mCreateTime = source.optLong("req_start_time", mCreateTime);
      mEndTime = source.optLong("req_end_time", mEndTime);
      mChangeTime = source.optLong("req_edit_time", mChangeTime);
    }
  }
  
  private static MCGCMatchRequest fromJsonObject(JSONObject source) {
    MCGCMatchRequest obj = new MCGCMatchRequest();
    obj.fillParamsFromJsonObject(source);
    return obj;
  }
  
  private static List<MCGCMatchRequest> getListFromJsonArray(JSONArray array) {
    List<MCGCMatchRequest> list;
    // A missing array gives an empty list, so list callbacks never report success with null.
    if (array == null) {
      list = new ArrayList<MCGCMatchRequest>();
    } else{
      list = new ArrayList<MCGCMatchRequest>(array.length());
      for (int i = 0; i < array.length(); ++i) {
        list.add(fromJsonObject(array.optJSONObject(i)));
      }
    }
    return list;
  }
  
  /**
   * A method that loads a list of match requests.
   * @param _callback A callback that will be called after a method finish.
   */
  public static void load(final ListCallback _callback) {
    final ListCallback callback = new ListCallback() {
    	public void onResult(final List<MCGCMatchRequest> list, final MCGCException error) {
    		new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_callback.onResult(list, error);
				}
  	          });  	
    	}
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_LIST);
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            callback.onResult(MCGCMatchRequest.getListFromJsonArray(response.dataAsArray()), null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  } 
 
  /**
   * Shared by confirm, decline and update. The request id is sent, and this instance is merged
   * with the response and returned to a main thread callback.
   */
  private void performRequest(String requestName, final RequestCallback _callback) {
    final RequestCallback callback = new RequestCallback() {
    	public void onResult(final MCGCMatchRequest request, final MCGCException error) {
    		new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_callback.onResult(request, error);
				}
  	          });  	  
    	 }
    };   
    MCGCRequest request = new MCGCRequest(requestName);
    request.putParam("req_id", String.valueOf(mId));
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            fillParamsFromJsonObject(response.dataAsObject());
            callback.onResult(MCGCMatchRequest.this, null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * A method that searches for a request list depending on some params.
   * @param searchParams An optional parameter. Set it to restrict a search result.
   * @param _callback A callback that will be called after a method finish.
   */
  public static void search(MCGCSearchParams searchParams, final ListCallback _callback) {
    final ListCallback callback = new ListCallback() {
    	public void onResult(final List<MCGCMatchRequest> list, final MCGCException error) {
    		new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_callback.onResult(list, error);
				}
  	         });  
    	}
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_SEARCH);
    if (searchParams != null) {
      searchParams.putIntoRequest(request);
    }
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            callback.onResult(MCGCMatchRequest.getListFromJsonArray(response.dataAsArray()), null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * A req_edit_time property from row. Represents a time of the latest change of the request.
   * @return Time in unix format.
   */
  public long changeTime() {
    return mChangeTime;
  }
  
  /**
   * A method that confirms the request.
   * @param callback A callback that will be called after a method finish.
   */
  public void confirm(final RequestCallback callback) {
    performRequest(MCGCRequest.ACTION_MATCH_REQUEST_CONFIRM, callback);
  }
  
  /**
   * A method that creates a new match request..
   * @param _callback A callback that will be called after a method finish.
   */
  public void create(final RequestCallback _callback) {
    final RequestCallback callback = new RequestCallback() {
    	public void onResult(final MCGCMatchRequest request, final MCGCException error) {
    		new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_callback.onResult(request, error);
				}
  	          });  
        } 
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_CREATE);
    // The key is never null unless fillParamsFromJsonObject read a null, so an empty key is still
    // sent as "".
    if (mKey != null) {
      request.putParam("key", mKey);
    }
    if (mParamIsSet) {
      request.putParam("param", String.valueOf(mParam));
    }
    if (mTimeoutIsSet) {
      request.putParam("timeout", String.valueOf(mTimeout));
    }
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            fillParamsFromJsonObject(response.dataAsObject());
            // Set after the merge so the local player is the creator, even if the response carries
            // a different user_id or none.
            mCreatorId = MCGCSession.currentSession().getCurrentPlayerId();
            callback.onResult(MCGCMatchRequest.this, null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * A createTime property from row.
   * Represents time when the request was created.
   * @return Time in unix format.
   */
  public long createTime() {
    return mCreateTime;
  }
  
  /**
   * A creatorId property from row.
   * ID of the user that created the request.
   * @return An user id.
   */
  public long creatorId() {
    return mCreatorId;
  }
  
  /**
   * A method that declines the request.
   * @param callback A callback that will be called after a method finish.
   */
  public void decline(final RequestCallback callback) {
    performRequest(MCGCRequest.ACTION_MATCH_REQUEST_CANCEL, callback);
  }
  
  /**
   * A method that deletes the request on the server.
   * @param _callback A callback that will be called after a method finish.
   */
  public void delete(final RequestCallback _callback) {
    final RequestCallback callback = new RequestCallback() {
    	public void onResult(final MCGCMatchRequest request, final MCGCException error) {
    		new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_callback.onResult(request, error);
				}
  	          });  
    	 }
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_DELETE);
    request.putParam("req_id", String.valueOf(mId));
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            // A delete response carries no request data; the status is set locally and the other
            // fields keep their old values.
            mStatus = MCGCMatchRequestStatus.DELETED;
            callback.onResult(MCGCMatchRequest.this, null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * A req_end_time property from row.
   * Represents the time when the request is expired.
   * @return Time in unix format.
   */
  public long endTime() {
    return mEndTime;
  }
  
  /**
   * A confirm1 property from row.
   * True if the creator has confirmed the request.
   * @return A confirmation status of the creator.
   */
  public boolean isCreatorConfirmed() {
    return mCreatorConfirmed;
  }

  /**
   * A confirm2 property from row.
   * True if the opponent has confirmed the request.
   * @return A confirmation status of the opponent.
   */
  public boolean isOpponentConfirmed() {
    return mOpponentConfirmed;
  }
 
  /**
   * A round_id property from row.
   * Id of the round that was created based on the request if both players confirmed it.
   */
  long matchId() {
    return mMatchId;
  }

  /**
   * A opponent_id property from row.
   * User id of the opponent for private request.
   * @return An user id.
   */
  public long opponentId() {
    return mOpponentId;
  }

  /**
   * A id property from row.
   * Represents a match request id.
   * @return Match request id.
   */
  public long requestId() {
    return mId;
  }
  
  /**
   * A key property from row.
   * String that users can specify on creation to get more detailed search. 
   * @return Search key string value.
   */
  public String searchKey() {
    return mKey;
  }
  
  /**
   * A param property from row.
   * Numeric value to find a request. Usually the number of points, version number, or level of the user.
   * @return Search param value.
   */
  public long searchParam() {
    return mParam;
  }
  
  /**
   * Optional paramter.
   * @param key A string that users can specify on creation to get more detailed search. Can't be longer than 255 characters.
   */
  public void setSearchKey(String key) {
    // A null key throws NullPointerException here before the length check. Exactly 255 characters
    // is accepted.
    if (key.length() > 255) {
      throw new IllegalArgumentException("Search key's length must be 255 or less characters");
    }
    mKey = key;
  }
  
  /**
   * Optional paramter. Allow to restrict matches to specific version. The number of points, 
   * version number, or level of the user.
   * @param param A numeric value to find a request. Usually the number of points, version number, or level of the user.
   */
  public void setSearchParam(long param) {
    mParam = param;
    mParamIsSet = true;
  }
  
  /**
   * Sets a timeout value of the request, optional paramter.
   * @param timeout A timeout value in seconds.
   */
  public void setTimeout(int timeout) {
    mTimeout = timeout;
    mTimeoutIsSet = true;
  }
 
  /**
   * A status property from row.
   * Status of the request on server side.
   * @return MCGCMatchRequestStatus object.
   */
  public MCGCMatchRequestStatus status() {
    return mStatus;
  }
  
  /**
   * A timeout property from row.
   * Represents a timeout value of the request in seconds.
   * @return Time in seconds.
   */
  public int timeout() {
    return mTimeout;
  }
  
  /**
   * A method that loads current request state from server.
   * @param callback A callback that will be called after a method finish.
   */
  public void update(RequestCallback callback) {
    performRequest(MCGCRequest.ACTION_MATCH_REQUEST_STATUS, callback);
  }
  
}
