/*
 * Checks the sales history screens against the backend. Tests log in, make sales through SaleTest
 * or VoidRefundTest, then reach totals, the transaction summary, the date-range picker or the
 * print screen through AppSalesHistoryActivity. open clicks a home button, then a range entry, and
 * follows each started activity with next, so every screen gets the intent the app builds. A
 * totals screen signals that its data has arrived by setting summary, which tests clear before a
 * reload and poll until it is set again.
 */
package com.brirato.brirato.activities.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;
import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;
import com.brirato.brirato.activities.creditcard.AppSignatureActivity;
import com.brirato.brirato.activities.creditcard.AppTransactionFailureActivity;
import com.brirato.brirato.activities.creditcard.SaleTest;
import com.brirato.brirato.activities.creditcard.VoidRefundTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/** Sales totals, e-mailed summary, date range, transaction summary list, print. */
public class HistoryTest extends AppTest {

    /**
     * Two hops, home to history to the chosen screen; the class parameter lets one helper return a
     * range picker or a totals screen.
     */
    static <T extends android.app.Activity> T open(AppHomeScreenActivity home, int button, int range, Class<T> screen) {
        home.findViewById(button).performClick();
        AppSalesHistoryActivity history = next(home, AppSalesHistoryActivity.class);
        history.findViewById(range).performClick();
        return next(history, screen);
    }

    /**
     * A wrong id gives null and the cast call fails with an exception rather than an assertion.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysSalesInTotalsSummaryAndEmail() {
        AppHomeScreenActivity home = login("clerk", "clerk123");
        // The first sale reaches the signature screen and the second, on a card ending in 2,
        // reaches the failure screen, so today holds one accepted and one declined transaction.
        AppCreditCardInfoActivity form = SaleTest.cardForm(home, "1", "0", "0", "0");
        SaleTest.fill(form, "4111111111111111", EXPIRY, "123", "Dee Total");
        next(form, AppSignatureActivity.class);
        form = SaleTest.cardForm(home, "2", "0", "0");
        SaleTest.fill(form, "4111111111111112", EXPIRY, "123", "Dee Declined");
        next(form, AppTransactionFailureActivity.class);

        AppSalesHistoryDetailsActivity totals = open(home, R.id.id_home_sales_total_text, R.id.id_daily_history_textview,
                AppSalesHistoryDetailsActivity.class);
        // summary is set by the screen once its totals have loaded.
        waitFor(() -> totals.summary != null);
        assertEquals("$10.00", text(totals, R.id.id_credit_card_text));
        assertEquals("$10.00", text(totals, R.id.id_total_text));
        // the radios reload the totals: CP only holds none of the app's sales, combined holds them
        totals.summary = null;
        totals.findViewById(R.id.id_cponly_radio_button).performClick();
        waitFor(() -> totals.summary != null);
        assertEquals("$0.00", text(totals, R.id.id_total_text));
        totals.summary = null;
        totals.findViewById(R.id.id_combined_radio_button).performClick();
        waitFor(() -> totals.summary != null);
        assertEquals("$10.00", text(totals, R.id.id_total_text));

        // Counting first makes the check measure exactly one new mail from the button.
        int mails = Backend.outbox().size();
        totals.findViewById(R.id.id_email_btn).performClick();
        assertTrue(dialogMessage().contains("clerk@"));
        assertEquals(mails + 1, Backend.outbox().size());

        AppTransactionSummaryActivity summary = open(home, R.id.id_home_transaction_summary_text,
                R.id.id_daily_history_textview, AppTransactionSummaryActivity.class);
        ListView list = summary.findViewById(R.id.id_transaction_summary_list);
        // Both transactions appear; rows are asserted in order, the declined one at 0 and the
        // accepted one at 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View declined = list.getAdapter().getView(0, null, list);
        assertEquals("Declined", ((TextView) declined.findViewById(R.id.id_transaction_status_text)).getText().toString());
        assertEquals(summary.getColor(R.color.red), ((TextView) declined.findViewById(R.id.id_transaction_status_text)).getCurrentTextColor());
        // A declined row hides its reference layout.
        assertEquals(View.GONE, declined.findViewById(R.id.id_reference_layout).getVisibility());
        View accepted = list.getAdapter().getView(1, null, list);
        assertEquals(summary.getColor(R.color.green), ((TextView) accepted.findViewById(R.id.id_transaction_status_text)).getCurrentTextColor());
    }

    static void pickDate(AppSelectRangeActivity range, int field, int year, int month, int day) {
        // Months are zero-based as DatePickerDialog takes them, so month 0 shows as 1 in the
        // field; the last wait makes sure the picked date is written before the caller reads it.
        range.findViewById(field).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !text(range, field).isEmpty());
    }

    @Test
    public void pastRangeHasNoSalesAndEmptyDateIsRefused() {
        // today's sale lies outside the range
        VoidRefundTest.sell("Dee Past", "1", "0", "0", "0");
        AppHomeScreenActivity home = login("merchant", "merchant123");
        AppSelectRangeActivity range = open(home, R.id.id_home_sales_total_text, R.id.id_select_range_textview, AppSelectRangeActivity.class);
        // Done is refused until both dates are set, the start date first, then the end date.
        range.findViewById(R.id.id_done_btn).performClick();
        assertEquals(range.getString(R.string.enter_start_date_text), dialogMessage());

        pickDate(range, R.id.id_start_date_text, 2020, 0, 1);
        assertEquals("1/1/2020", text(range, R.id.id_start_date_text));
        range.findViewById(R.id.id_done_btn).performClick();
        assertEquals(range.getString(R.string.enter_end_date_text), dialogMessage());

        pickDate(range, R.id.id_end_date_text, 2020, 11, 31);
        range.findViewById(R.id.id_done_btn).performClick();
        AppSalesHistoryDetailsActivity totals = next(range, AppSalesHistoryDetailsActivity.class);
        waitFor(() -> totals.summary != null);
        // Today's sale falls outside the picked range, so the total is zero.
        assertEquals("$0.00", text(totals, R.id.id_total_text));
    }

    @Test
    public void screensOpenedWithoutRangeShowTheServersAnswer() {
        login("merchant", "merchant123");
        // Built with no intent, so the screen has no range and shows the backend's answer in a
        // dialog.
        Robolectric.buildActivity(AppTransactionSummaryActivity.class).setup();
        assertEquals("Please select a valid date range", dialogMessage());
        // dialogMessage waits for a dialog newer than the first one, so the second screen must
        // raise its own.
        Robolectric.buildActivity(AppSalesHistoryDetailsActivity.class).setup();
        assertEquals("Please select a valid date range", dialogMessage());
    }

    @Test
    public void printScreenAnswersFromTheIntent() {
        AppHomeScreenActivity home = login("clerk", "clerk123");
        AppSalesHistoryDetailsActivity totals = open(home, R.id.id_home_sales_total_text, R.id.id_monthly_history_textview,
                AppSalesHistoryDetailsActivity.class);
        totals.findViewById(R.id.id_print_btn).performClick();
        AppPrintDialogActivity print = next(totals, AppPrintDialogActivity.class);
        WebView web = print.findViewById(R.id.id_webview);
        // The page reaches the activity through the JavaScript interface registered under that
        // name; the bridge is called here directly as the page would call it.
        AppPrintDialogActivity.PrintDialogJsBridge bridge = (AppPrintDialogActivity.PrintDialogJsBridge) shadowOf(web).getJavascriptInterface("AndroidPrintDialog");
        // a scanner link opens the scanner app; the page does not load it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://zxing.appspot.com/scan"));
        bridge.onPostMessage("cp-dialog-on-close");
        // The close message alone must finish the screen.
        assertTrue(print.isFinishing());
    }
}
