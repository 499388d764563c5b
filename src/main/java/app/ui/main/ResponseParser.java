/*
 * Common first step for server replies. It unwraps a JSON array body and checks the status of its
 * first object. It then returns either an ApiResult that handlers pass on unchanged or the JSON
 * payload for a subclass to read, and handlers branch on which of the two they get back.
 */
package app.ui.main;

import android.util.Log;

import app.core.ApiConfig;
import app.core.ApiResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser {

    /**
     * Results can be the failed response itself, INVALID_RESPONSE, INVALID_JSON, a session-out
     * ApiResult, the parseErrors result, or the payload. For example,
     * [{"status":s,"data":{"a":1}}] with s matching neither the sessionOut nor the error ordinal
     * returns {"a":1}.
     */
    public Object parseResponse(ApiResult response) {
        if(response.isFailure()) return response;
        String message = response.message;
        Log.e("CARD_DEBUG", "Response");
        if(message == null){
            return ApiResult.INVALID_RESPONSE;
        }
        Object json = null;
        try {
            // Only the first element is read. An empty array leaves json null and yields
            // INVALID_RESPONSE, while a body that is not an array, or whose first element is not
            // an object, yields INVALID_JSON.
            JSONArray jsonArray = new JSONArray(message);
            if(jsonArray.length() > 0) {
                json = jsonArray.getJSONObject(0);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            return ApiResult.INVALID_JSON;
        }
        if(json == null){
            return ApiResult.INVALID_RESPONSE;
        }
        JSONObject jsonObject = (JSONObject) json;
        try {
            // A missing or non-numeric status throws and yields INVALID_RESPONSE.
            int statusCode = jsonObject.getInt("status");
            if(statusCode == ApiConfig.StatusCode.sessionOut.ordinal()){
                return new ApiResult(statusCode, null);
            }else if(statusCode == ApiConfig.StatusCode.error.ordinal()){
                return parseErrors(jsonObject);
            }
            // "data" is tried first as an object, then as an array; when it is absent or of
            // another type, the whole first object is returned as the payload.
            JSONObject data = jsonObject.optJSONObject("data");
            if(data == null) {
                JSONArray array = jsonObject.optJSONArray("data");
                if (array != null) json = array;
            }else{
                json = data;
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            return ApiResult.INVALID_RESPONSE;
        }
        return json;
    }

    /**
     * Joins every string of each array under "errors", each followed by a newline, in the order
     * keys() returns. For example, {"errors":{"email":["taken"]}} gives "taken\n". A JSONException
     * partway keeps what was already appended. When nothing was collected, "message" is used, and
     * INVALID_RESPONSE is returned when both are empty.
     */
    public final ApiResult parseErrors(JSONObject message){
        StringBuilder error = new StringBuilder();
        try {
            JSONObject errors = message.getJSONObject("errors");
            Iterator<String> keys = errors.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray jsonArray = errors.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    error.append(jsonArray.getString(i));
                    error.append("\n");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(error.length() == 0){
            try {
                error.append(message.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(error.length() == 0){
            return ApiResult.INVALID_RESPONSE;
        }
        return new ApiResult(ApiConfig.StatusCode.error.ordinal(), error.toString());
    }
}
