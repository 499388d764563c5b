/*
 * Loads and lists a transaction summary for a date range chosen by the "range" extra. onCreate
 * turns the range into dd/MM/yyyy strings in the fromDate and toDate fields and shows them
 * month-first in the header. It then calls fetchSummary(0). fetchSummary reads those fields, sends
 * them day-first with dashes in a JSON request, and observes the view model's reply through
 * TransactionSummaryLoadedCallback. The items list is shared with the adapter, and refreshList
 * copies it into the adapter. The radio buttons re-run fetchSummary with a different history type
 * over the same dates.
 */
package com.brirato.brirato.activities.History;

import androidx.lifecycle.ViewModelProviders;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.DateFormatter;
import app.history.listeners.TransactionSummaryLoadedCallback;
import app.ui.main.MainActivity;
import app.network.UserInfo;
import app.ui.summary.TransactionSummaryAdapter;
import app.viewmodel.TransactionSummaryViewModel;

import com.brirato.brirato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTransactionSummaryActivity extends MainActivity {
    /**
     * These range codes are sent by the home and select-range screens in the "range" extra. Any
     * other value, including a missing extra (0), matches no branch in onCreate. The header stays
     * empty and the dates stay "".
     */
    public static final int RANGE_TODAY = 1;
    public static final int RANGE_MONTH = 2;
    public static final int RANGE_SELECT = 3;

    public int rangeType = 0;
    public String fromDate = "";
    public String toDate = "";

    public TextView headerText;
    /**
     * The same list object is handed to the adapter and exposed by getItems. refreshList replays
     * its contents into the adapter.
     */
    public List<HashMap<String, Object>> items;
    public TransactionSummaryAdapter adapter;
    public ListView transactionList;
    public TransactionSummaryViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_transaction_summary_layout);
        viewModel = ViewModelProviders.of(this).get(TransactionSummaryViewModel.class);

        transactionList = (ListView) findViewById(R.id.id_transaction_summary_list);
        headerText = (TextView) findViewById(R.id.id_header_textview);

        items = new ArrayList<>();

        adapter = new TransactionSummaryAdapter(AppTransactionSummaryActivity.this, items);
        transactionList.setAdapter(adapter);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, which leaves rangeType at no known range.
            rangeType = bundle.getInt("range");
        }

        titleView.setText(getString(R.string.transaction_summary));

        StringBuilder stringBuilder = new StringBuilder();

        // Reset here so that fetchSummary, which reads these fields, never sees stale values.
        fromDate = "";
        toDate = "";

        if (rangeType == RANGE_TODAY) {
            stringBuilder.append(getString(R.string.today_history));

            fromDate = DateFormatter.format("dd/MM/yyyy",new Date());
            toDate = DateFormatter.format("dd/MM/yyyy",new Date());
        } else if (rangeType == RANGE_MONTH) {
            Calendar calendar = Calendar.getInstance();
            // Moves the calendar to the first day, then the last day, of the current month,
            // keeping the time of day, which the format drops. In February 2024 this gives
            // 01/02/2024 to 29/02/2024, and the header shows "02/01/2024 - 02/29/2024".
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            this.fromDate = DateFormatter.format("dd/MM/yyyy", calendar.getTime());

            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            this.toDate = DateFormatter.format("dd/MM/yyyy", calendar.getTime());


            // The local Date variables shadow the fields, so the field strings are reached with
            // this. They are parsed back only to re-render them month-first for the header.
            Date fromDate = null;
            SimpleDateFormat fromFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                fromDate = fromFormat.parse(this.fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            fromFormat = new SimpleDateFormat("MM/dd/yyyy");

            stringBuilder.append(fromFormat.format(fromDate));
            stringBuilder.append(" - ");

            Date toDate = null;
            SimpleDateFormat toFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                toDate = toFormat.parse(this.toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            toFormat = new SimpleDateFormat("MM/dd/yyyy");

            stringBuilder.append(toFormat.format(toDate));
        } else if (rangeType == RANGE_SELECT) {
            // These are the dd/MM/yyyy strings produced by
            // AppSelectRangeActivity.openTransactionSummary.
            fromDate = getIntent().getExtras().getString("fromDate");

            toDate = getIntent().getExtras().getString("toDate");


            Date date = null;
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = format.parse(fromDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            format = new SimpleDateFormat("MM/dd/yyyy");
            stringBuilder.append(format.format(date));

            stringBuilder.append(" - ");

            date = null;
            format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = format.parse(toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            format = new SimpleDateFormat("MM/dd/yyyy");
            stringBuilder.append(format.format(date));
        }

        headerText.setText(stringBuilder.toString());

        // The first load uses history type 0 (App-Only), the same value the App-Only radio button
        // sends.
        fetchSummary(0);
    }

    /**
     * type is sent as history_type: 0 App-Only, 1 CP-Only, 2 combined. Dates go out as dd-MM-yyyy,
     * so "02/03/2024" is sent as "02-03-2024"; an empty date goes out empty.
     */
    public void fetchSummary(int type) {
        JSONObject request = new JSONObject();

        try {
            // The request carries the session's user and session ids alongside the date range.
            UserInfo userInfo = swiperContext.getSession();
            request.put("app_user_id", userInfo.appUserId);
            request.put("session_id", userInfo.sessionId);

            // The local Date named fromDate shadows the field from here on. The field's string is
            // captured first.
            String fromDateString = fromDate;

            SimpleDateFormat fromDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date fromDate = null;

            try {
                fromDate = fromDateFormat.parse(fromDateString);
            } catch (ParseException exception) {
                exception.printStackTrace();
            }

            fromDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // A string that fails to parse, such as the empty string left when no range matched,
            // leaves the Date null and is sent as "".
            request.put("from_date", fromDate == null ? "" : fromDateFormat.format(fromDate));

            SimpleDateFormat toDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date toDate = null;

            try {
                toDate = toDateFormat.parse(this.toDate);
            } catch (ParseException exception) {
                exception.printStackTrace();
            }

            toDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            request.put("to_date", toDate == null ? "" : toDateFormat.format(toDate));

            request.put("history_type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.invalid_response));
            return;
        }

        showLoadingProgress();

        // The reply is observed with this activity as the lifecycle owner. Each call registers a
        // new TransactionSummaryLoadedCallback for its own request.
        viewModel.requestSummary(request).observe(this, new TransactionSummaryLoadedCallback(this));
    }

    /**
     * The adapter is cleared and rebuilt from items, then notified once at the end rather than per
     * item.
     */
    public void refreshList() {
        adapter.clear();

        for (HashMap<String, Object> item : items) {
            adapter.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up on the next
     * refreshList.
     */
    public static List getItems(AppTransactionSummaryActivity activity) {
        return activity.items;
    }

    /**
     * The clicked view is cast to RadioButton, so this handler is only for the three radio
     * buttons. An uncheck event or an unknown id returns without a request. Checking a button maps
     * it to history type 0, 1 or 2 and reloads the same date range.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int selectedId = view.getId();
        int type;

        switch (selectedId) {
            // App-Only selected
            case R.id.id_apponly_radio_button:
                if (!checked) {
                    return;
                }
                type = 0;
                break;
            // CP-Only selected
            case R.id.id_cponly_radio_button:
                if (!checked) {
                    return;
                }
                type = 1;
                break;

            // Combined selected
            case R.id.id_combined_radio_button:
                if (!checked) {
                    return;
                }
                type = 2;
                break;
            default:
                return;
        }

        fetchSummary(type);
    }
}
