/*
 * Parses the server's JSON reply into a status, a data value and, for a nonzero status, an
 * MCGCException. Status 0 means success with data. A positive status carries both data and error
 * text, and a negative status carries only error text.
 */
package com.my.mcgc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MCGCResponse
{
    private MCGCResponse(int status, Object data, String errString)
    {
        mStatus = status;
        mData = data;
        
        // The exception is built from the status and the error text, e.g.
        // {"status":3,"data":{},"error":"x"} gives status 3 with message x.
        if (null != errString)
            mError = new MCGCException(status, errString);
    }

    JSONArray dataAsArray()
    {
        // Returns null when data is a JSON object, another value or absent, as after a negative
        // status.
        return mData instanceof JSONArray ? (JSONArray) mData : null;
    }

    JSONObject dataAsObject()
    {
        return mData instanceof JSONObject ? (JSONObject) mData : null;
    }

    MCGCException getError()
    {
        return mError;
    }

    boolean isError()
    {
        return mStatus != 0;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("MCGCServerResponse")
                .append("{status=").append(mStatus)
                .append(", data="  ).append(mData)
                .append("}")
        ;

        return sb.toString();
    }
    
    static MCGCResponse fromString(String string)
    {
        MCGCResponse resp = null;
        
        try {
            JSONObject json = new JSONObject(string);

            final int status = json.getInt("status");

            if (status == 0) {
                Object data = json.get("data");
                resp = new MCGCResponse(status, data, null);
            } else if (status > 0) {
                Object data = json.get("data");
                String error = json.getString("error");
                resp = new MCGCResponse(status, data, error);
            } else { // if status < 0
                String error = json.getString("error");
                resp = new MCGCResponse(status, null, error);
            }
            
        } catch (JSONException e) {
            // A missing status, data or error key, or text that is not a JSON object, ends here
            // and the method returns null.
            MCGCLog.error("Fail to parse JSON from MCGC server!", e);
        }

        return resp;
    }
    
	private int mStatus;
	private Object mData;
	private MCGCException mError;
}
