/*
 * Shows sales totals for a date range and lets the user e-mail or print them. onCreate reads
 * "range" from the intent, sets fromDate and toDate as dd/MM/yyyy strings, builds a month-first
 * header, and then calls loadSummary. loadSummary and sendEmail build the same JSON payload and
 * differ only in the view model call and the callback that observes its result. The payload holds
 * the session ids, both dates rewritten as dd-MM-yyyy and the history type taken from the radio
 * buttons. setSummary stores the totals in summary, and updateTotals writes them to the three
 * amount views.
 */
package com.brirato.brirato.activities.History;

import androidx.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.DateFormatter;
import app.ui.main.MainActivity;
import app.history.listeners.SalesDetailsActionListener;
import app.history.listeners.SalesDetailsLoadedCallback;
import app.history.listeners.SalesReceiptLoadedCallback;
import app.history.listeners.SalesReceiptPrintListener;
import app.network.TransactionTotals;
import app.core.main.viewmodel.history.HistoryViewModel;

import com.brirato.brirato.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSalesHistoryDetailsActivity extends MainActivity {
    public HistoryViewModel viewModel;

    public TextView headerText;
    public TextView totalText;
    public TextView creditCardText;
    public TextView refundText;

    public RadioButton cpOnlyRadio;
    public RadioButton combinedRadio;

    /**
     * 0 until the intent supplies a range; 0 matches no branch in onCreate, which leaves the
     * header and both dates empty.
     */
    public int range = 0;
    /**
     * Both dates are kept as dd/MM/yyyy; the payload builders parse them with that pattern, and an
     * empty or unparseable value is sent as "".
     */
    public String fromDate = "";
    public String toDate = "";

    /**
     * Stays null until setSummary is called; updateTotals does nothing while it is null.
     */
    public TransactionTotals summary;

    public View.OnClickListener emailClickListener = new SalesDetailsActionListener(this);
    public View.OnClickListener printClickListener = new SalesReceiptPrintListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sales_history_details_layout);
        // ViewModelProviders returns the same view model for this activity across configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);
        Bundle parameters = getIntent().getExtras();

        // Without extras, range stays 0.
        if (parameters != null){
            range = parameters.getInt("range");
        }

        headerText = (TextView) findViewById(R.id.id_header_textview);
        creditCardText = (TextView) findViewById(R.id.id_credit_card_text);
        totalText = (TextView) findViewById(R.id.id_total_text);
        refundText = (TextView) findViewById(R.id.id_refund_text);

        Button emailButton = (Button) findViewById(R.id.id_email_btn);
        Button printButton = (Button) findViewById(R.id.id_print_btn);

        cpOnlyRadio = (RadioButton) findViewById(R.id.id_cponly_radio_button);
        combinedRadio = (RadioButton) findViewById(R.id.id_combined_radio_button);

        emailButton.setOnClickListener(emailClickListener);
        printButton.setOnClickListener(printClickListener);
        titleView.setText(getString(R.string.sales_total_title));

        SimpleDateFormat simpleDateFormat;
        StringBuilder header = new StringBuilder();

        // Reset so that a range matching no branch sends empty dates rather than values left from
        // an earlier run.
        fromDate = "";
        toDate = "";

        // range 1: today, 2: current month, 3: range picked by the user
        if (range == AppTransactionSummaryActivity.RANGE_TODAY) {
            header.append(getString(R.string.today_history));
            // Today's range starts and ends on the same day.
            fromDate = DateFormatter.format("dd/MM/yyyy", new Date());
            toDate = DateFormatter.format("dd/MM/yyyy", new Date());
        } else if (range == AppTransactionSummaryActivity.RANGE_MONTH) {
            Calendar calendar = Calendar.getInstance();

            // Moves the calendar to the first day of the current month, then to the last day
            // below; in a 30-day month this gives day 01 to day 30.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
            fromDate = DateFormatter.format("dd/MM/yyyy", calendar.getTime());

            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
            toDate = DateFormatter.format("dd/MM/yyyy", calendar.getTime());

            // Each date is parsed back and reformatted month-first for the header, so day 1 of
            // month 4 reads 04/01/ followed by the year.
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            Date d1 = null;
            try {
                d1 = simpleDateFormat.parse(fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            header.append(simpleDateFormat.format(d1));
            header.append(" - ");

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            Date d2 = null;
            try {
                d2 = simpleDateFormat.parse(toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            header.append(simpleDateFormat.format(d2));
        } else if (range == AppTransactionSummaryActivity.RANGE_SELECT) {
            // These extras must be dd/MM/yyyy strings; if one cannot be parsed, its date stays
            // null.
            fromDate = getIntent().getExtras().getString("fromDate");
            toDate = getIntent().getExtras().getString("toDate");

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            Date d1 = null;
            try {
                d1 = simpleDateFormat.parse(fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            header.append(simpleDateFormat.format(d1));
            header.append(" - ");

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            Date d2 = null;
            try {
                d2 = simpleDateFormat.parse(toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            header.append(simpleDateFormat.format(d2));
        }

        headerText.setText(header.toString());
        // Runs after the radio buttons are found, since the payload reads the history type from
        // them.
        loadSummary();
    }

    public void sendEmail(){
        JSONObject payload = new JSONObject();

        try {
            payload.put("app_user_id", swiperContext.getSession().appUserId);
            payload.put("session_id", swiperContext.getSession().sessionId);

            Date d1 = null;
            Date d2 = null;
            SimpleDateFormat simpleDateFormat;

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                d1 = simpleDateFormat.parse(fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // dd/MM/yyyy becomes dd-MM-yyyy, so 07/02/ and the year goes out as 07-02- and the
            // year; a date that fails to parse goes out as "".
            payload.put("from_date", d1 == null ? "" : simpleDateFormat.format(d1));

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                d2 = simpleDateFormat.parse(toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            payload.put("to_date", d2 == null ? "" : simpleDateFormat.format(d2));
            payload.put("history_type", getHistoryType());
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure shows an error dialog and returns before any request is made or
            // progress is shown.
            showErrorDialog(getString(R.string.invalid_response));
            return;
        }

        showLoadingProgress();

        // Observing with this activity ties the callback to its lifecycle, so the result is
        // delivered only while the activity is active.
        viewModel.emailSalesSummary(payload).observe(this, new SalesReceiptLoadedCallback(this));
    }

    /**
     * Requests the totals for fromDate..toDate and the selected history type; the callback
     * receives the result. An empty date goes out empty.
     */
    public void loadSummary(){
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_user_id", swiperContext.getSession().appUserId);
            payload.put("session_id", swiperContext.getSession().sessionId);

            Date d1 = null;
            Date d2 = null;
            SimpleDateFormat simpleDateFormat;

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                d1 = simpleDateFormat.parse(fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            payload.put("from_date", d1 == null ? "" : simpleDateFormat.format(d1));

            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                d2 = simpleDateFormat.parse(toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            payload.put("to_date", d2 == null ? "" : simpleDateFormat.format(d2));
            payload.put("history_type", getHistoryType());
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.invalid_response));
            return;
        }

        showLoadingProgress();
        viewModel.getSalesSummary(payload).observe(this, new SalesDetailsLoadedCallback(this));
    }

    public static void updateTotals(AppSalesHistoryDetailsActivity appSalesHistoryDetailsActivity) {
        if (appSalesHistoryDetailsActivity.summary != null) {
            // Each total is first formatted to two decimals.
            String cc_sale_total = String.format("%.2f", Double.valueOf(appSalesHistoryDetailsActivity.summary.ccSaleTotal));
            String refund_total = String.format("%.2f", Double.valueOf(appSalesHistoryDetailsActivity.summary.refundTotal));
            String total = String.format("%.2f", Double.valueOf(appSalesHistoryDetailsActivity.summary.totalAmount));
            // Removing "$", "," and "." turns the two-decimal string into cents, and dividing by
            // 100 restores the amount; for example 1234.5 becomes "1234.50", then 123450, then
            // 1234.5, shown as $1,234.50.
            appSalesHistoryDetailsActivity.creditCardText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(cc_sale_total.replaceAll("[$,.]", "")) / 100.0d));
            appSalesHistoryDetailsActivity.refundText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(refund_total.replaceAll("[$,.]", "")) / 100.0d));
            appSalesHistoryDetailsActivity.totalText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(total.replaceAll("[$,.]", "")) / 100.0d));
        }
    }

    public static TransactionTotals setSummary(AppSalesHistoryDetailsActivity appSalesHistoryDetailsActivity, TransactionTotals totals) {
        // Returns the same totals it stores, so the caller can keep using the value.
        appSalesHistoryDetailsActivity.summary = totals;
        return totals;
    }

    public void onRadioButtonClicked(View view) {
        // Reloads the summary so the newly chosen history type goes into the payload.
        loadSummary();
    }

    // 1: CP only, 2: combined, 0: nothing selected
    public final int getHistoryType () {
        // CP only is checked first, so it wins if both buttons are checked.
        if (cpOnlyRadio.isChecked()) {
            return 1;
        } else if (combinedRadio.isChecked()) {
            return 2;
        }

        return 0;
    }

    /**
     * Clears what an earlier load left on screen before the summary is e-mailed.
     */
    public void prepareEmail() {
        hideProgress();
    }

    /**
     * Shows the server's answer to the e-mail request, as the receipt screen does.
     */
    public void showReceipt(String message) {
        showErrorDialog(message);
    }
}
