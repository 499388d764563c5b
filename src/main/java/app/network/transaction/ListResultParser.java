/*
 * parseList turns a JSON array of objects into a list of string-valued maps wrapped in an
 * ApiResult; it is final, so subclasses such as JsonArrayParser only wrap it.
 */
package app.network.transaction;

import app.core.ApiResult;
import app.ui.main.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListResultParser extends ResponseParser {

    /**
     * One HashMap a row, every value as a String; a JSON null becomes "".
     */
    public final ApiResult parseList(JSONArray rows) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                HashMap<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Numbers and nested objects also become their string text, through getString.
                    map.put(key, row.isNull(key) ? "" : row.getString(key));
                }
                list.add(map);
            }
        } catch (JSONException e) {
            // A single row that is not an object fails the whole list rather than being skipped.
            return ApiResult.INVALID_RESPONSE;
        }
        return new ApiResult(list);
    }
}
