/*
 * Holds one turn of a match: its data string, the player who made it, its time and its id. Turns
 * made locally through createWithData carry only data and the session's current player. Turns
 * parsed from server JSON fill all four fields.
 */
package com.my.mcgc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCMatchTurn
{
    /*
     * public methods
     */

    public String data()    { return mData; }
    public long playerId()  { return mPlayerId; }
    public long time()      { return mTime; }
    public long turnId()    { return mTurnId; }

    /**
     * Turn id and time stay 0 here; only the data and the session's current player id are set.
     */
    public static MCGCMatchTurn createWithData(String data)
    {
        MCGCMatchTurn turn = new MCGCMatchTurn();
        turn.mData = data;
        turn.mPlayerId = MCGCSession.currentSession().getCurrentPlayerId();
        return turn;
    }

    /*
     * package methods
     */

    /*package*/ static List<MCGCMatchTurn> fromJsonArray(JSONArray jsonArray)
    {
        List<MCGCMatchTurn> turnList;
        // A null array yields an empty list rather than null.
        if (null == jsonArray) {
            turnList = new ArrayList<MCGCMatchTurn>();
        } else {
            turnList = new ArrayList<MCGCMatchTurn>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                // An element that is not a JSON object still adds a turn with default fields, so
                // the list length matches the array length.
                turnList.add(MCGCMatchTurn.fromJsonObject(jsonArray.optJSONObject(i)));
            }
        }
        return turnList;
    }

    /*package*/ static MCGCMatchTurn fromJsonObject(JSONObject jsonObject)
    {
        MCGCMatchTurn turn = new MCGCMatchTurn();
        // For a null object every field keeps its Java default, so playerId is 0, whereas an
        // object lacking user_id gets NO_PLAYER_ID.
        if (null != jsonObject) {
            turn.mTurnId = jsonObject.optLong("id");
            turn.mPlayerId = jsonObject.optLong("user_id", MCGCPlayer.NO_PLAYER_ID);
            turn.mData = jsonObject.optString("data", "");
            turn.mTime = jsonObject.optLong("stime");
        }
        return turn;
    }

    /*
     * private stuff
     */

    private MCGCMatchTurn()
    {
    }

    private String mData;
    private long mPlayerId;
    private long mTime;
    private long mTurnId;
}
