/*
 * Drives the void and refund journeys. Each test first makes a sale through SaleTest's keyed form,
 * then searches for it by cardholder name from the credit menu and acts on the rows the results
 * list shows. One search screen serves both journeys, chosen by the menu button that opens it, and
 * search waits for its progress dialog to go before a test reads the list. The tests check that a
 * voided sale drops out of later searches and that a part refund leaves the rest of the sale on
 * offer.
 */
package com.brirato.brirato.activities.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

import org.junit.Test;

import app.ui.main.AppLogger;

/** Search, void and refund of earlier sales. */
public class VoidRefundTest extends AppTest {

    /** Sells through the keyed form and returns once the sale is approved. */
    public static void sell(String name, String... keys) {
        // Uses a fixed card number and EXPIRY. Reaching the signature screen marks approval, and
        // the sale is left unsigned.
        AppCreditCardInfoActivity form = SaleTest.cardForm(keys);
        SaleTest.fill(form, "5555555555554444", EXPIRY, "123", name);
        next(form, AppSignatureActivity.class);
    }

    /**
     * Logs in afresh on each call, so a test can search several times. refund picks the refund
     * button, otherwise the void button.
     */
    static AppSearchResultsActivity search(boolean refund, String text) {
        AppHomeScreenActivity home = login("merchant", "merchant123");
        home.findViewById(R.id.id_home_credit_button).performClick();
        AppCreditCardHomeActivity menu = next(home, AppCreditCardHomeActivity.class);
        menu.findViewById(refund ? R.id.id_credit_refund_button : R.id.id_credit_void_button).performClick();
        AppCreditCardVoidActivity find = next(menu, AppCreditCardVoidActivity.class);
        type(find, R.id.id_ref_no_text, text);
        find.findViewById(R.id.id_cash_continue_button).performClick();
        AppSearchResultsActivity results = next(find, AppSearchResultsActivity.class);
        // The list is read only once the progress dialog is gone or was never made, so the adapter
        // holds the search's answer.
        waitFor(() -> results.progressDialog == null || !results.progressDialog.isShowing());
        return results;
    }

    static ListView rows(AppSearchResultsActivity results) {
        return results.findViewById(R.id.id_void_results_layout);
    }

    @Test
    public void searchFindsByNameAndSaysWhenNothingMatches() {
        sell("Ann Smith", "2", "0", "0", "0");
        AppSearchResultsActivity results = search(false, "Ann Smith");
        // A count of one relies on no other sale carrying this cardholder name.
        assertEquals(1, rows(results).getAdapter().getCount());
        // getView with no recycled view builds the row as the list would show it.
        View row = rows(results).getAdapter().getView(0, null, rows(results));
        assertEquals("Ann Smith", ((TextView) row.findViewById(R.id.id_cust_name_textview)).getText().toString());

        AppSearchResultsActivity none = search(false, "Nobody Here");
        // An unmatched search shows the empty-result text instead of rows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.id_search_null_text).getVisibility());

        // Built directly with a void transaction type and no search text, so continue is refused.
        AppCreditCardVoidActivity find = org.robolectric.Robolectric.buildActivity(AppCreditCardVoidActivity.class,
                new android.content.Intent().putExtra("transaction_type", AppLogger.TransactionType.cc_void)).setup().get();
        find.findViewById(R.id.id_cash_continue_button).performClick();
        assertEquals(find.getString(R.string.please_enter_valid_search), dialogMessage());
    }

    @Test
    public void voidedSaleShowsVoidReceiptAndIsNotFoundAgain() {
        sell("Bob Void", "3", "0", "0", "0");
        AppSearchResultsActivity results = search(false, "Bob Void");
        results.findViewById(R.id.id_confirm_void_button).performClick();
        // Confirm before any row is picked is refused with a prompt to select one.
        assertEquals(results.getString(R.string.select_transaction_to_void), dialogMessage());
        shadowOf(rows(results)).performItemClick(0);
        results.findViewById(R.id.id_confirm_void_button).performClick();
        AppReceiptActivity receipt = next(results, AppReceiptActivity.class);
        assertEquals(receipt.getString(R.string.credit_card_void_complete),
                ((TextView) receipt.findViewById(R.id.id_receipt_payment_success_text)).getText().toString());
        // A fresh search for the same name finds no rows, so a voided sale is no longer offered.
        assertEquals(0, rows(search(false, "Bob Void")).getAdapter().getCount());
    }

    @Test
    public void partRefundShowsRefundReceiptAndOverAmountIsRefused() {
        sell("Cy Refund", "4", "0", "0", "0");
        AppSearchResultsActivity results = search(true, "Cy Refund");
        shadowOf(rows(results)).performItemClick(0);
        AppRefundEditActivity edit = next(results, AppRefundEditActivity.class);
        // The refund amount starts at the full $40.00 of the sale.
        assertEquals("$40.00", ((TextView) edit.findViewById(R.id.id_refund_amount_edit_text)).getText().toString());
        // a large amount keeps its cents when a key is added
        for (String k : new String[] {"C", "3", "0", "0", "0", "0", "0", "0", "1", "+", "1"}) edit.findViewById(SaleTest.key(k)).performClick();
        assertEquals("$300,000.02", ((TextView) edit.findViewById(R.id.id_refund_amount_edit_text)).getText().toString());
        for (String k : new String[] {"C", "9", "9", "9", "9"}) edit.findViewById(SaleTest.key(k)).performClick();
        edit.findViewById(R.id.id_refund_confirm_button).performClick();
        // C then 9999 is $99.99, over the $40.00 available, so confirm shows the limit with 40.00
        // for both values.
        assertEquals(edit.getString(R.string.refund_available_alert_text, "40.00", "40.00"), dialogMessage());

        for (String k : new String[] {"C", "1", "5", "0", "0"}) edit.findViewById(SaleTest.key(k)).performClick();
        // $15.00 is within the limit and goes through.
        edit.findViewById(R.id.id_refund_confirm_button).performClick();
        AppReceiptActivity receipt = next(edit, AppReceiptActivity.class);
        assertEquals(receipt.getString(R.string.credit_card_refund_complete),
                ((TextView) receipt.findViewById(R.id.id_receipt_payment_success_text)).getText().toString());

        // what is left of the sale is offered next time
        AppSearchResultsActivity again = search(true, "Cy Refund");
        // 40.00 less the 15.00 refunded leaves 25.00, read from the row's map under amount.
        assertEquals("25.00", ((java.util.HashMap) rows(again).getAdapter().getItem(0)).get("amount"));
    }
}
