/*
 * Shows transactions that can be voided, one row per map of string keys to values. Each row shows
 * name, reference, id, date, time, amount, a billing icon and a select button. selectedPosition
 * marks the chosen row. Each bind sets every child view's state again, because convertView may be
 * a recycled row.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.main.AppLogger;

import com.brirato.brirato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VoidResultsAdapter extends ArrayAdapter<HashMap<String, Object>> {

    public LayoutInflater inflater;
    public Context context;
    /**
     * -1 means no row is selected, since no position is negative.
     */
    public int selectedPosition = -1;

    public VoidResultsAdapter(Context context, List<HashMap<String, Object>> objects) {
        super(context, R.layout.app_void_results_layout, objects);

        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_void_results_item, null);
        }
        // No holder is kept, so every bind looks each child view up again.
        TextView counter = (TextView) convertView.findViewById(R.id.id_cust_name_textview);
        TextView reference = (TextView) convertView.findViewById(R.id.id_reference_text);
        TextView transactionId = (TextView) convertView.findViewById(R.id.id_transaction_id_text);
        TextView date = (TextView) convertView.findViewById(R.id.id_date_text);
        TextView time = (TextView) convertView.findViewById(R.id.id_time_text);
        TextView amount = (TextView) convertView.findViewById(R.id.id_amount_text);
        ImageButton selectBtn = (ImageButton) convertView.findViewById(R.id.id_void_select_btn);
        ImageView billingtypeImageView = (ImageView) convertView.findViewById(R.id.id_void_billing_type_imageview);

        // Values are cast to CharSequence, so these entries must hold strings or other text, or
        // the cast throws.
        counter.setText((CharSequence) getItem(position).get("name"));
        reference.setText((CharSequence) getItem(position).get("reference"));
        transactionId.setText((CharSequence) getItem(position).get("transaction_id"));

        String transactionDate = (String) getItem(position).get("transaction_date");
        String stringDate = transactionDate;
        // The stored date is day-month-year with dashes and is shown month/day/year with slashes.
        // For example, day 5 of month 3 reads 03/05 followed by the year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date transdate = null;
        try {
            transdate = formatter.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy");

        date.setText(formatter2.format(transdate));
        time.setText((CharSequence) getItem(position).get("transaction_time"));

        // The amount string is shown unchanged after a dollar sign, so 12.50 becomes $12.50.
        amount.setText(String.format("$%s", (String) getItem(position).get("amount")));

        String billingtype = (String) getItem(position).get("billing_type");

        // Only "CC" and "Check" set an image. Any other type clears it, so a recycled row does not
        // keep an earlier item's icon.
        if (billingtype.equals("CC")) {
            // cc_type is read only for card rows and passed to AppLogger.getCardTypeBitmap to pick
            // the card image.
            String cc_type = (String) getItem(position).get("cc_type");
            billingtypeImageView.setImageBitmap(AppLogger.getCardTypeBitmap(cc_type, context));
        } else if (billingtype.equals("Check")) {
            billingtypeImageView.setImageResource(R.drawable.check_icon);
        } else {
            billingtypeImageView.setImageDrawable(null);
        }

        // Both branches set the state so a recycled button does not stay selected.
        if (selectedPosition == position) {
            selectBtn.setSelected(true);
        } else {
            selectBtn.setSelected(false);
        }

        return convertView;
    }

}
