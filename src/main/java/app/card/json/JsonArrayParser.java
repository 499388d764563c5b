/*
 * The public entry to parseList: each JSON row becomes a map of string values.
 */
package app.card.json;

import app.core.ApiResult;
import app.network.transaction.ListResultParser;

import org.json.JSONArray;

public class JsonArrayParser extends ListResultParser {

    public ApiResult parseArray(JSONArray rows) {
        return parseList(rows);
    }
}
