/*
 * Reduces a JSON reply to a successful ApiResult whose payload is the message text. A missing or
 * null message gives an empty string.
 */
package app.network.transaction;

import app.core.ApiResult;
import app.ui.main.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResultParser extends ResponseParser {

    public final ApiResult parseMessage(JSONObject jsonResponse) {
        try {
            final String message = jsonResponse.isNull("message") ? "" : jsonResponse.getString("message");

            return new ApiResult(message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ApiResult.INVALID_RESPONSE;
    }

}
