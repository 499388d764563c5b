/*
 * Reads a JSON object into a new UserInfo through fromJson and wraps it in an ApiResult; a
 * JSONException drops the partial object and yields INVALID_RESPONSE.
 */
package app.card.logout;

import app.core.ApiResult;
import app.network.UserInfo;
import app.ui.main.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutResponseParser extends ResponseParser {

    public final ApiResult parseLogout(JSONObject message) {
        UserInfo userInfo = new UserInfo();
        try {
            userInfo.fromJson(message);
        } catch (JSONException e) {
            return ApiResult.INVALID_RESPONSE;
        }
        return new ApiResult(userInfo);
    }
}
