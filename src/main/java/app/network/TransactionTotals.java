/*
 * Reads three money totals from a JSON reply; each value is fetched as a string and parsed, so
 * "12.50" and 12.5 both give 12.5, a missing or null key gives 0, and non-numeric text throws
 * NumberFormatException.
 */
package app.network;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionTotals {
    public double ccSaleTotal;
    public double refundTotal;
    public double totalAmount;

    public TransactionTotals() {

    }

    public void fromJson(JSONObject object) throws JSONException {
        ccSaleTotal = object.isNull("cc_sale_total") ? 0 : Double.parseDouble(object.getString("cc_sale_total"));
        refundTotal = object.isNull("refund_total") ? 0 : Double.parseDouble(object.getString("refund_total"));
        totalAmount = object.isNull("total_amount") ? 0 : Double.parseDouble(object.getString("total_amount"));
    }
}
