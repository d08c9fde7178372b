package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that represents a match that happens between two players.
 * 
 */
public class MCGCMatch {
  
  /**
   * A callback for a match request
   */
  public static interface MatchCallback {
    /**
     * A method that called when a match request finishes.
     * @param match A match that was returned as a result of request or null.
     * @param error An error occurred if any or null otherwise.
     */
    void onResult(MCGCMatch match, MCGCException error);
  };
  
  /**
   * A callback for a load match list request
   */
  public static interface MatchListCallback {
    /**
     * A method that will be called when a load list request finishes
     * @param matchList A list of MCGCMatch loaded by a request or null
     * @param error An error occurred if any or null otherwise.
     */
    void onLoaded(List<MCGCMatch> matchList, MCGCException error);
  }

  /**
   * A callback for a load turns list request
   */
  public static interface MatchTurnListCallback {
    /**
     * A metod that will be called when load match turn list is finished
     * @param turnList A list os MCGCMatchTurn objects or null
     * @param error An error occurred if any or null otherwise
     */
    void onLoaded(List<MCGCMatchTurn> turnList, MCGCException error);
  }
  
  /**
   * Wraps a MatchCallback so its result is always delivered on the main looper, whatever thread
   * the response arrives on. A null wrapped callback turns every result into a no-op.
   */
  private static class MatchCallbackUiHelper implements MatchCallback {
    
    private final MatchCallback mCallback;
    private final Handler mMainHandler;
    
    private MatchCallbackUiHelper(MatchCallback callback) {
      mCallback = callback;
      mMainHandler = new Handler(MCGC.appContext().getMainLooper());
    }
    
    public void onResult(final MCGCMatch match, final MCGCException error) {
      if (mCallback != null) {
    	  mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallback.onResult(match, error);
			}
          });
      }
    }
    
  }
  
  /**
   * Arrays below hold one extra slot past the participants; getParticipantIndex maps any
   * participant other than FIRST and SECOND to that slot, so lookups never go out of bounds.
   */
  static int MAX_PARTICIPANT_COUNT = 2;
  
  private long mMatchId;
  private MCGCMatchStatus mStatus;
  private MCGCMatchResult mResult;
  private int mFirstTurnPlayer;
  private final long[] mParticipantPlayerIds = new long[MAX_PARTICIPANT_COUNT + 1];
  private final String[] mParticipantStartData = new String[MAX_PARTICIPANT_COUNT + 1];
  private final boolean[] mParticipantReady = new boolean[MAX_PARTICIPANT_COUNT + 1];
  private long mStartTime;
  private long mChangeTime;
  private MCGCMatchTurn mLastTurn;
  
  /**
   * The spare slot and the participant slots all start as -1 ids, empty start data and not ready,
   * so unknown participants read as absent players.
   */
  private MCGCMatch() {
    for (int i = 0; i <= MAX_PARTICIPANT_COUNT; ++i) {
      mParticipantPlayerIds[i] = MCGCPlayer.NO_PLAYER_ID;
      mParticipantStartData[i] = "";
      mParticipantReady[i] = false;
    }
  }
  
  /**
   * A null object leaves every field as it was. Server field "player1" fills slot 0 and "player2"
   * fills slot 1, so with a count of 2 the spare slot at index 2 is never overwritten.
   */
  private void fillWithJsonObject(JSONObject resultData) {
    if (resultData != null) {
      mMatchId = resultData.optLong("id");
      for (int i = 1; i <= MAX_PARTICIPANT_COUNT; ++i) {
        mParticipantPlayerIds[i - 1] = resultData.optLong("player" + i, MCGCPlayer.NO_PLAYER_ID);
        // An id of 0 is mapped to -1, so "no player" is always -1 whether the field is missing or
        // zero.
        if (mParticipantPlayerIds[i - 1] == 0) {
          mParticipantPlayerIds[i - 1] = MCGCPlayer.NO_PLAYER_ID;
        }
        mParticipantStartData[i - 1] = resultData.optString("start_data" + i, "");
        mParticipantReady[i - 1] = resultData.optInt("player" + i + "_ready", 0) == 1;
      }
      mFirstTurnPlayer = resultData.optInt("first_turn_player", 0);
      mStatus = MCGCMatchStatus.fromInt(resultData.optInt("round_status", 0));
      mResult = MCGCMatchResult.fromInt(resultData.optInt("finish_status", 0));
      mStartTime = resultData.optLong("stime");
      mChangeTime = resultData.optLong("atime");
      JSONObject lastTurnData = resultData.optJSONObject("last_turn");
      // A missing last_turn keeps the previous mLastTurn rather than clearing it.
      if (lastTurnData != null) {
        mLastTurn = MCGCMatchTurn.fromJsonObject(lastTurnData);
      }
    }
  }
  
  /**
   * FIRST gives index 0, SECOND gives 1, and anything else, such as UNKNOWN, gives the spare slot
   * at MAX_PARTICIPANT_COUNT.
   */
  private final static int getParticipantIndex(MCGCMatchParticipant participant) {
    switch (participant) {
    case FIRST:
      return 0;
    case SECOND:
      return 1;
    }
    return MAX_PARTICIPANT_COUNT;
  }
  
  /**
   * A method that creates a match from accepted request.
   * @param request Confirmed request. Request must be confirmed by both participants.
   * @param callback A callback that will be called after a method finish.
   */
  public static void createFromRequest(MCGCMatchRequest request, MatchCallback callback) {
    // Wrapped here so the failure below is posted to the main thread too. update wraps it again,
    // which only adds a second post and does not change the result.
    callback = new MatchCallbackUiHelper(callback);
    // A match exists only once the request carries a nonzero match id and both sides have
    // confirmed; otherwise no network call is made.
    if (request.matchId() != 0 && request.isCreatorConfirmed() && request.isOpponentConfirmed()) {
      MCGCMatch match = new MCGCMatch();
      match.mMatchId = request.matchId();
      match.update(callback);
    } else {
      callback.onResult(null, new MCGCException(MCGCException.ERROR_NOT_CONFIRMED_MATCH_REQUEST));
    }
  }
  
  /** 
   * A method that loads a list of matches
   * @param filterValue A filter that restricts the loaded matches.
   * @param _callback A callback that will be called after a method finish.
   */
  public static void load(MCGCMatchFilter filterValue, final MatchListCallback _callback) {
    // Every result, success or failure, reaches _callback through a main looper post, so _callback
    // must not be null.
    final MatchListCallback callback = new MatchListCallback() {
    	 public void onLoaded(final List<MCGCMatch> matchList, final MCGCException error) {
    	      new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
  				@Override
  				public void run() {
  					_callback.onLoaded(matchList, error);	
  				}
  	          });
    	  }
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_LIST);
    request.putParam("opened", String.valueOf(filterValue.toInt()));
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onLoaded(null, response.getError());
          } else {
            JSONArray list = response.dataAsArray();
            List<MCGCMatch> matchList;
            // A missing data array yields an empty list rather than null, so success always
            // carries a list.
            if (list != null) {
              matchList = new ArrayList<MCGCMatch>(list.length());
              for (int i = 0; i < list.length(); ++i) {
                MCGCMatch match = new MCGCMatch();
                // A non-object array entry gives a match with default fields instead of being
                // skipped, so list size matches the array length.
                match.fillWithJsonObject(list.optJSONObject(i));
                matchList.add(match);
              }
            } else {
              matchList = new ArrayList<MCGCMatch>();
            }
            callback.onLoaded(matchList, null);
          }
        } else {
          callback.onLoaded(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * Updates this instance in place from the response, then hands back this same object, so callers
   * share one mutable match.
   */
  private void performMatchRequest(MCGCRequest request, final MatchCallbackUiHelper callback) {
    request.putParam("round_id", String.valueOf(mMatchId));
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onResult(null, response.getError());
          } else {
            // dataAsObject may be null; fillWithJsonObject then keeps the old state and the match
            // is still reported as a success.
            fillWithJsonObject(response.dataAsObject());
            callback.onResult(MCGCMatch.this, null);
          }
        } else {
          callback.onResult(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * An atime property from row. Represents a time of the latest change of the match.
   */
  public long changeTime() {
    return mChangeTime;
  }
  
  /**
   * Returns the participant whose turn it is right now.
   * @return Participant.FIRST or Participant.SECOND depending on the match status,
   *   or Participant.UNKNOWN if the match is not in a turn state.
   */
  public MCGCMatchParticipant currentTurnParticipant() {
	MCGCMatchParticipant result;
    // mStatus is null until a response has filled it, so calling this on an unfilled match throws.
    switch (mStatus) {
    case FIRST_PLAYER_TURN:
      result = MCGCMatchParticipant.FIRST;
      break;
    case SECOND_PLAYER_TURN:
      result = MCGCMatchParticipant.SECOND;
      break;
    default:
      result = MCGCMatchParticipant.UNKNOWN;
    }
    return result;
  }
  
  /**
   * A method that sets a match result and ends the match.
   * @param result A result of the match.
   * @param callback A callback that will be called after a method finish.
   */
  public void finish(MCGCMatchResult result, MatchCallback callback) {
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_FINISH);
    request.putParam("finish_status", String.valueOf(result.toInt()));
    performMatchRequest(request, new MatchCallbackUiHelper(callback));
  }
  
  /**
   * Used to identify which participant is supposed to take the first turn in a match.
   * If the first turn player is not yet determined then
   * <code>firstTurnParticipant()</code> will return Participant.UNKNOWN. 
   * 
   * @return A Participant constant that identifies the participant that is supposed
   * to play first in this match
   */
  public MCGCMatchParticipant firstTurnParticipant() {
	MCGCMatchParticipant result;
    // The server stores 1 and 2 for the first and second player; 0 or any other value means not
    // yet chosen.
    switch (mFirstTurnPlayer) {
    case 1:
      result = MCGCMatchParticipant.FIRST;
      break;
    case 2:
      result = MCGCMatchParticipant.SECOND;
      break;
    default:
      result = MCGCMatchParticipant.UNKNOWN;
    }
    return result;
  }
  
  /**
   * A method that returns participant position of the current player.
   * @return A position of the current player in the list of the participants.
   */
  public MCGCMatchParticipant getCurrentPlayerParticipant() {
	  
    // Walks every participant including UNKNOWN, whose spare slot holds -1. If the current player
    // id is -1, UNKNOWN can match, and it is returned anyway as the fallback.
    long playerId = MCGCSession.currentSession().getCurrentPlayerId();
    for (MCGCMatchParticipant participant : MCGCMatchParticipant.values()){
    	if (mParticipantPlayerIds[getParticipantIndex(participant)] == playerId) {
    		return participant;
    	}
    }
    return MCGCMatchParticipant.UNKNOWN;
  }
  
  /**
   * Returns a match start string previously sent
   * by the owner of the participant (if one had been sent).
   * @param participant Target participant.
   * @return A string that is empty if there isn't any data.
   */
  public String getParticipantStartData(MCGCMatchParticipant participant) {
    // UNKNOWN reads the spare slot and so returns an empty string.
    return mParticipantStartData[getParticipantIndex(participant)];
  }

  /**
   * Gets a participant id by sequence order.
   * @param participant Target participant.
   * @return Id of the target participant.
   */
  public long getPlayerId(MCGCMatchParticipant participant) {
    // -1 means no player is assigned, including for UNKNOWN.
    return mParticipantPlayerIds[getParticipantIndex(participant)];
  }
  
  /**
   * Returns true if and only if the participant owner has sent the ready signal.
   * @param participant Participant index.
   * @return "true" if a participant has sent the ready signal, otherwise "false".
   */
  public boolean isParticipantReady(MCGCMatchParticipant participant) {
    return mParticipantReady[getParticipantIndex(participant)];
  }
  
  /**
   * A last_turn property from row. The last turn received from the server.
   * @return MCGCMatchTurn object.
   */
  public MCGCMatchTurn lastTurn() {
    return mLastTurn;
  }
  
  /**
   * A method that loads the list of turns that happened in a match.
   * @param _callback A callback that will be called after a method finish.
   */
  public void loadTurns(final MatchTurnListCallback _callback) {
    final MatchTurnListCallback callback = new MatchTurnListCallback() {
    	public void onLoaded(final List<MCGCMatchTurn> turnList, final MCGCException error) {
    	      new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
  				@Override
  				public void run() {
  					_callback.onLoaded(turnList, error);
  				}
  	          });  
    	}
    };
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_TURN_LIST);
    request.putParam("round_id", String.valueOf(mMatchId));
    request.setCallback(new MCGCRequest.ResponseCallback() {
      public void onResponse(MCGCResponse response, MCGCException error) {
        if (response != null) {
          if (response.isError()) {
            callback.onLoaded(null, response.getError());
          } else {
            // The history response also refreshes this match's own fields before the turn list is
            // built.
            JSONObject data = response.dataAsObject();
            fillWithJsonObject(data);
            List<MCGCMatchTurn> turnList = MCGCMatchTurn.fromJsonArray(data == null ? null : data.optJSONArray("turns"));
            callback.onLoaded(turnList, null);
          }
        } else {
          callback.onLoaded(null, error);
        }
      }
    });
    MCGCSession.currentSession().performRequest(request);
  }
  
  /**
   * A id property from row. Represents a match id.
   * @return Match id value.
   */
  public long matchId() {
    return mMatchId;
  }

  /**
   * A method that returns a result of the match.
   * @return MCGCMatchResult object.
   */
  public MCGCMatchResult result() {
    return mResult;
  }
  
  /**
   * A method that sends the order of the participants.
   * @param participantOrder An order of the participants.
   * @param callback A callback that will be called after a method finish.
   */
  public void sendParticipantOrder(MCGCMatchParticipant participantOrder, MatchCallback callback) {
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_FIRST_TURN);
    request.putParam("first_turn", String.valueOf(participantOrder.toInt()));
    performMatchRequest(request, new MatchCallbackUiHelper(callback));
  }
  
  /**
   * Should be sent from the both participants after a match has had been created.
   * @param turn A first turn data or null. Can contain a json object with a start state of the match.
   * @param callback A callback that will be called after a method finish.
   */
  public void sendReady(MCGCMatchTurn turn, MatchCallback callback) {
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_READY);
    // Without turn data the ready signal is sent with no start_data parameter.
    if (turn != null && turn.data() != null) {
      request.putPostParam("start_data", turn.data());
    }
    performMatchRequest(request, new MatchCallbackUiHelper(callback));
  }
  
  /**
   * A method that sends a turn to server.
   * @param turn Turn to send
   * @param callback A callback that will be called after a method finish.
   */
  public void sendTurn(MCGCMatchTurn turn, MatchCallback callback) {
    MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_TURN);
    // Without turn data the turn is sent with no data parameter.
    if (turn != null && turn.data() != null) {
      request.putPostParam("data", turn.data());
    }
    performMatchRequest(request, new MatchCallbackUiHelper(callback));
  }

  /**
   * A stime property from row. Represents time when the match has been created.
   * @return Time in an unix format.
   */
  public long startTime() {
    return mStartTime;
  }

  /**
   * A status property from row.
   * Represents status of the match.
   * @return MCGCMatchStatus object.
   */
  public MCGCMatchStatus status() {
    return mStatus;
  }
  
  /**
   * A method that loads current match state from server.
   * @param callback A callback that will be called after a method finish.
   */
  public void update(MatchCallback callback) {
    performMatchRequest(new MCGCRequest(MCGCRequest.ACTION_MATCH_INFO), new MatchCallbackUiHelper(callback));
  }

}
