/*
 * Builds an ApiResult from the "message" string of a JSON object; when that key is missing, the
 * exception is printed and the result carries an empty string.
 */
package app.card.json;

import app.core.ApiResult;
import app.ui.main.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessageParser extends ResponseParser {

    public final ApiResult parseMessage(JSONObject message) {
        String msgText = "";
        try {
            msgText = message.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ApiResult(msgText);
    }
}
