/*
 * Shows a screen where the user picks a start and end date and then opens either the sales-details
 * screen or the transaction-summary screen for that range. In onCreate the two date text views and
 * the Done button get listener objects that are built with this activity. Those listeners reach
 * the activity through the static getters and route methods at the bottom of the class.
 * DatePickerFragment is a dialog that writes a chosen date into a given text view. The two open
 * methods convert dates from month-first to day-first text. They pass them on with the incoming
 * historyType and RANGE_SELECT.
 */
package com.brirato.brirato.activities.History;

import androidx.fragment.app.DialogFragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import app.history.listeners.DateRangeSearchListener;
import app.history.listeners.EndDateClickListener;
import app.history.listeners.StartDateClickListener;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ValidFragment is suppressed because the nested DatePickerFragment takes constructor arguments.
 * SimpleDateFormat is suppressed because the formats are built without an explicit Locale.
 */
@SuppressLint({"ValidFragment", "SimpleDateFormat"})
public class AppSelectRangeActivity extends MainActivity {

    // Filled in onCreate, so these are null until then; the listeners created at field
    // initialisation must not read them earlier.
    public TextView startDateText;
    public TextView endDateText;
    public Button doneButton;

    // OnClick listener for StartDate button
    public View.OnClickListener startDateClickListener = new StartDateClickListener(this);

    // OnClick listener for EndDate button
    public View.OnClickListener endDateClickListener = new EndDateClickListener(this);

    // OnClick listener for Done button
    public View.OnClickListener doneClickListener = new DateRangeSearchListener(this);

    // The listeners are assigned only after findViewById, because the views do not exist before
    // setContentView.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_select_range_layout);
        startDateText = (TextView) findViewById(R.id.id_start_date_text);
        endDateText = (TextView) findViewById(R.id.id_end_date_text);
        doneButton = (Button) findViewById(R.id.id_done_btn);

        startDateText.setOnClickListener(startDateClickListener);
        endDateText.setOnClickListener(endDateClickListener);
        doneButton.setOnClickListener(doneClickListener);

        // titleView comes from MainActivity.
        titleView.setText(getString(R.string.select_range));
    }

    // Reads the historyType extra; a missing extra counts as 0, so only an explicit 2 (combined,
    // as the summary screen labels it) returns true.
    public static boolean isCombinedHistory(AppSelectRangeActivity activity) {
        return (activity.getIntent().getIntExtra("historyType", 0) == 2);
    }

    // A date picker dialog bound to one text view. It opens at selectedDate and writes the picked
    // date back as text.
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        public TextView dateText;
        public Date selectedDate;

        /**
         * A null date falls back to the current moment, so onCreateDialog always has a date to
         * start from.
         */
        public DatePickerFragment(int year, Date date, TextView dateText) {
            selectedDate = date;

            if (selectedDate == null) {
                selectedDate = new Date();
            }
            this.dateText = dateText;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the selected date
            final Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based and DatePickerDialog expects the same, so the month is
            // passed through unchanged.
            c.setTime(selectedDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Adds 1 to the zero-based month. The text is not zero-padded: 5 March 2024 arrives as
            // month 2 and is shown as "3/5/2024".
            dateText.setText((month + 1) + "/" + day + "/" + year);
        }
    }

    // The range strings are read as MM/dd/yyyy and re-emitted as dd/MM/yyyy. For example
    // "03/05/2024" becomes "05/03/2024". The target receives historyType unchanged and range
    // RANGE_SELECT.
    public final void openSalesDetails(String fromDate, String toDate) {
        Intent intent = new Intent(this, AppSalesHistoryDetailsActivity.class);
        intent.putExtra("historyType", getIntent().getIntExtra("historyType", 0));
        intent.putExtra("range", AppTransactionSummaryActivity.RANGE_SELECT);

        Date from = null;
        SimpleDateFormat fromFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            from = fromFormat.parse(fromDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The variable is reused for the output pattern; parsing and formatting use different
        // field orders.
        fromFormat = new SimpleDateFormat("dd/MM/yyyy");
        String startDate = fromFormat.format(from);

        intent.putExtra("fromDate", startDate);

        Date to = null;
        SimpleDateFormat toFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            to = toFormat.parse(toDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        toFormat = new SimpleDateFormat("dd/MM/yyyy");
        String endDate = toFormat.format(to);
        intent.putExtra("toDate", endDate);

        startActivity(intent);
    }

    // Same conversion as openSalesDetails. AppTransactionSummaryActivity reads fromDate and toDate
    // as dd/MM/yyyy when range is RANGE_SELECT.
    public final void openTransactionSummary(String fromDate, String toDate) {
        Intent intent = new Intent(this, AppTransactionSummaryActivity.class);
        intent.putExtra("historyType", getIntent().getIntExtra("historyType", 0));
        intent.putExtra("range", AppTransactionSummaryActivity.RANGE_SELECT);

        Date from = null;
        SimpleDateFormat fromFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            from = fromFormat.parse(fromDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        fromFormat = new SimpleDateFormat("dd/MM/yyyy");
        String startDate = fromFormat.format(from);

        intent.putExtra("fromDate", startDate);

        Date to = null;
        SimpleDateFormat toFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            to = toFormat.parse(toDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        toFormat = new SimpleDateFormat("dd/MM/yyyy");
        String endDate = toFormat.format(to);
        intent.putExtra("toDate", endDate);

        startActivity(intent);
    }

    // These static accessors and route methods give code that holds only the activity reference
    // access to its fields and navigation.
    public static TextView getStartDateText(AppSelectRangeActivity activity) {
        return activity.startDateText;
    }

    public static TextView getEndDateText(AppSelectRangeActivity activity) {
        return activity.endDateText;
    }

    public static void routeToTransactionSummary(AppSelectRangeActivity activity, String startDate, String endDate) {
        activity.openTransactionSummary(startDate, endDate);
    }

    public static void routeToSalesDetails(AppSelectRangeActivity activity, String startDate, String endDate) {
        activity.openSalesDetails(startDate, endDate);
    }
}
