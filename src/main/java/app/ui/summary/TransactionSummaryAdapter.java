/*
 * Shows a summary row per transaction map. Each row holds the customer name, reference, id, date
 * and time as received, original amount, a colored status text and a billing-type icon. Declined
 * rows hide the reference block. getView inflates or recycles rows and sets reference visibility
 * and the icon on every bind, so reused rows are reset.
 */
package app.ui.summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.main.AppLogger;

import com.brirato.brirato.R;

import java.util.HashMap;
import java.util.List;

public class TransactionSummaryAdapter extends ArrayAdapter<HashMap<String, Object>> {

    public LayoutInflater inflater;
    public Context context;
    public TransactionSummaryAdapter(Context context, List<HashMap<String, Object>> objects) {
        super(context, R.layout.app_transaction_summary_layout);

        inflater = LayoutInflater.from(context);
        this.context =context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_transaction_summary_item_layout, null);
        }
        // Child views are looked up on every bind; no holder is kept in the tag.
        TextView counter = (TextView) convertView.findViewById(R.id.id_cust_name_textview);
        TextView reference  = (TextView) convertView.findViewById(R.id.id_reference_text);
        TextView date = (TextView) convertView.findViewById(R.id.id_date_text);
        TextView time = (TextView) convertView.findViewById(R.id.id_time_text);
        TextView amount = (TextView) convertView.findViewById(R.id.id_amount_text);
        TextView transactionId = (TextView) convertView.findViewById(R.id.id_transaction_id_text);
        TextView status = (TextView) convertView.findViewById(R.id.id_transaction_status_text);
        ImageView billingImageView = (ImageView) convertView.findViewById(R.id.id_billingtype_imageview);
        LinearLayout referenceLayout = (LinearLayout) convertView.findViewById(R.id.id_reference_layout);

        counter.setText((CharSequence) getItem(position).get("name"));
        reference.setText((CharSequence) getItem(position).get("reference"));
        transactionId.setText((CharSequence) getItem(position).get("transaction_id"));

        String transactionDate = (String) getItem(position).get("transaction_date");
        time.setText((CharSequence) getItem(position).get("transaction_time"));

        // The date is shown as received, with no reformatting.
        date.setText(transactionDate);
        // Uses original_amount, prefixed with a dollar sign.
        amount.setText("$"+(String) getItem(position).get("original_amount"));

        // status must be present and a string, since equals is called on it below.
        String statusText = (String) getItem(position).get("status");

        // Declined rows hide the reference block; all other statuses show it again, which matters
        // for recycled rows.
        if (statusText.equals("Declined")) {
            referenceLayout.setVisibility(View.GONE);
        } else {
            referenceLayout.setVisibility(View.VISIBLE);
        }

        // Accepted is green, Declined red, and Refunded and Voided purple. Any other status sets
        // no color, so the text keeps the color the view already had.
        if (statusText.equals("Accepted")) {
            status.setTextColor(context.getResources().getColor(R.color.green));
        } else if (statusText.equals("Declined")) {
            status.setTextColor(context.getResources().getColor(R.color.red));
        } else if (statusText.equals("Refunded") || statusText.equals("Voided")) {
            status.setTextColor(context.getResources().getColor(R.color.purple));
        }

        status.setText(statusText);

        // Only "CC" and "Check" set an image. Other billing types clear it, so a recycled row does
        // not keep an earlier item's icon.
        if (((HashMap<String, Object>)getItem(position)).get("billing_type").equals("CC")) {
            // cc_type picks the card image through AppLogger.getCardTypeBitmap.
            String cc_type = (String) getItem(position).get("cc_type");
            billingImageView.setImageBitmap(AppLogger.getCardTypeBitmap(cc_type, context));
        } else if (((HashMap<String, Object>)getItem(position)).get("billing_type").equals("Check")) {
            billingImageView.setImageResource(R.drawable.check_icon);
        } else {
            billingImageView.setImageDrawable(null);
        }

        return convertView;
    }
}
