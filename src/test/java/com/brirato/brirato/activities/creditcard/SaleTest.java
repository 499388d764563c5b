/*
 * Drives the credit-card sale screens end to end under Robolectric, tapping views by their ids and
 * reading back what each screen shows, starts or pops up. A journey runs from the home screen
 * through the credit menu, the amount keypad and the card form, then to the signature and receipt
 * screens or to the failure screen. cardForm, key and fill are the shared steps, and
 * VoidRefundTest reuses them. Each tap is followed by next from AppTest with the class that should
 * open, and dialogs are read with dialogMessage. The signed sale also checks what Backend's
 * gateway kept and how the receipt screen acts on storage permission answers.
 */
package com.brirato.brirato.activities.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.ui.main.AppLogger;
import java.util.Arrays;
import standin.Backend;

/** Amount keypad, keyed sale, state picker, signature, receipt, text and e-mail, failure screen. */
public class SaleTest extends AppTest {

    /**
     * Logs in with the merchant account first. Keys are tapped in the order given, so
     * cardForm("1","2","3","4") reaches the form with $12.34.
     */
    public static AppCreditCardInfoActivity cardForm(String... keys) {
        return cardForm(login("merchant", "merchant123"), keys);
    }

    /**
     * Starts from a home screen that is already shown, so a caller can log in another way first.
     * The keypad keys go through key before continue is tapped, so the returned form carries the
     * amount built there.
     */
    public static AppCreditCardInfoActivity cardForm(AppHomeScreenActivity home, String... keys) {
        home.findViewById(R.id.id_home_credit_button).performClick();
        AppCreditCardHomeActivity menu = next(home, AppCreditCardHomeActivity.class);
        menu.findViewById(R.id.id_credit_sale_button).performClick();
        AppCreditCardSaleActivity sale = next(menu, AppCreditCardSaleActivity.class);
        for (String key : keys) sale.findViewById(key(key)).performClick();
        sale.findViewById(R.id.id_credit_sale_continue_button).performClick();
        return next(sale, AppCreditCardInfoActivity.class);
    }

    /**
     * Maps a key label to its view id. "+" and "C" are matched by name, and anything else is
     * parsed as a digit that indexes digits, so key("7") gives id_key_seven. A label such as "12"
     * indexes past the array, and "x" throws NumberFormatException.
     */
    static int key(String key) {
        int[] digits = {R.id.id_key_zero, R.id.id_key_one, R.id.id_key_two, R.id.id_key_three, R.id.id_key_four,
                R.id.id_key_five, R.id.id_key_six, R.id.id_key_seven, R.id.id_key_eight, R.id.id_key_nine};
        return key.equals("+") ? R.id.id_key_plus : key.equals("C") ? R.id.id_key_c : digits[Integer.parseInt(key)];
    }

    /**
     * Types the fields in this order, then taps authorize once. Nothing waits for the result, so
     * the caller reads the dialog or the next screen itself. An empty string is still typed, which
     * is how the card-number rule gets checked.
     */
    public static void fill(Activity form, String number, String expiry, String cvv, String name) {
        type(form, R.id.id_credit_sale_info_swipe_text, number);
        type(form, R.id.id_credit_sale_info_mmyy_text, expiry);
        type(form, R.id.id_credit_sale_info_cvv_text, cvv);
        type(form, R.id.id_credit_sale_info_cardholder_text, name);
        form.findViewById(R.id.id_credit_sale_info_authorize_card_text).performClick();
    }

    /**
     * Searches the view tree depth first and returns the first EditText, trying children in index
     * order. A tree without one gives null. Used on an alert dialog's decor view to reach its
     * input field.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The instanceof test sits in the loop condition, so a plain View never enters the loop
        // and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void keypadBuildsAmountAndRefusesZero() {
        AppHomeScreenActivity home = login("merchant", "merchant123");
        AppCreditCardSaleActivity sale = org.robolectric.Robolectric.buildActivity(AppCreditCardSaleActivity.class).setup().get();
        // Continue is tried on the untouched keypad first and must be refused with the amount
        // dialog.
        sale.findViewById(R.id.id_credit_sale_continue_button).performClick();
        assertEquals("Please enter a valid Amount", dialogMessage());
        // digits are cents; "+" adds the next key as cents
        for (String k : new String[] {"1", "2", "3", "4"}) sale.findViewById(key(k)).performClick();
        assertEquals("$12.34", ((EditText) sale.findViewById(R.id.id_credit_sale_amount_text)).getText().toString());
        for (String k : new String[] {"+", "5"}) sale.findViewById(key(k)).performClick();
        // $12.34 plus the 5 cents added by "+" then 5 gives $12.39.
        assertEquals("$12.39", ((EditText) sale.findViewById(R.id.id_credit_sale_amount_text)).getText().toString());
        // C clears the amount, so continue meets the same refusal as at the start.
        sale.findViewById(key("C")).performClick();
        sale.findViewById(R.id.id_credit_sale_continue_button).performClick();
        assertEquals("Please enter a valid Amount", dialogMessage());
        // a large amount keeps its cents when a key is added
        for (String k : new String[] {"3", "0", "0", "0", "0", "0", "0", "1", "+", "1"}) sale.findViewById(key(k)).performClick();
        // 3000000 then 1 is 30000001 cents, which is $300,000.01. Then "+" and 1 adds one cent,
        // and the thousands are grouped by a comma.
        assertEquals("$300,000.02", ((EditText) sale.findViewById(R.id.id_credit_sale_amount_text)).getText().toString());
    }

    @Test
    public void keyedSaleSignedReceiptEmailedAndShared() throws Exception {
        AppCreditCardInfoActivity form = cardForm("1", "2", "3", "4");
        // The amount reaches the form in the extra total_amount as a plain decimal, with no dollar
        // sign.
        assertEquals("12.34", form.getIntent().getStringExtra("total_amount"));
        // EXPIRY comes from AppTest. It must pass the date rule, or the card never reaches the
        // gateway and the signature screen.
        fill(form, "4111 1111 1111 1111", EXPIRY, "123", "Jane Doe");
        AppSignatureActivity signature = next(form, AppSignatureActivity.class);
        assertNotNull(((ImageView) signature.findViewById(R.id.id_signature_credit_card_logo)).getDrawable());

        // The signature view is given a 300 by 100 size by hand so the touch points fall inside
        // it. The down at (10,10) and the move to (200,80) draw one stroke.
        AppSignatureActivity.getSignatureView(signature).layout(0, 0, 300, 100);
        long t = SystemClock.uptimeMillis();
        AppSignatureActivity.getSignatureView(signature).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppSignatureActivity.getSignatureView(signature).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 80, 0));
        signature.findViewById(R.id.id_signature_continue_button).performClick();
        AppReceiptActivity receipt = next(signature, AppReceiptActivity.class);
        // the gateway holds the signature as drawn
        java.lang.reflect.Field book = Backend.class.getDeclaredField("GATEWAY");
        book.setAccessible(true);
        Object signed = ((java.util.Map<?, ?>) book.get(null)).get(signature.transactionResult.pnRef);
        java.lang.reflect.Field kept = signed.getClass().getDeclaredField("signature");
        kept.setAccessible(true);
        // equals makes the stored value match what the signature screen holds, not merely exist.
        assertTrue(signature.signatureData.equals(kept.get(signed)));

        assertEquals(receipt.getString(R.string.final_amount_collected_text, "12.34"),
                ((TextView) receipt.findViewById(R.id.id_receipt_amount_text)).getText().toString());
        // Only requires the reference text to end in a digit.
        assertTrue(((TextView) receipt.findViewById(R.id.id_receipt_reference_text)).getText().toString().matches(".*\\d+"));
        assertNotNull(((ImageView) receipt.findViewById(R.id.id_receipt_signature_image)).getDrawable());
        // the replies' handlers log that a reply came, not the session or references in it
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // ShadowLog holds every log line of the test, so the check covers the whole sale, not
            // only the receipt.
            assertFalse(log.msg, log.msg.contains("session_id") || log.msg.contains("<PNRef>"));
        }

        // the phone asks for storage: denied after the Text tap, nothing is shared
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is set to mounted first, so only the permission answer decides whether the Text
        // tap shares.
        receipt.findViewById(R.id.id_text_button).performClick();
        answer(receipt, false);
        // Drains every activity started for a result, so none of them may be an ACTION_SEND share
        // after the denial.
        for (IntentForResult started; (started = shadowOf(receipt).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_SEND, started.intent.getAction());
        }
        // allowed after the E-mail tap, the address dialog opens
        receipt.findViewById(R.id.id_email_button).performClick();
        // answer(true) also grants the permissions to the application, which lets the later Text
        // tap share without asking again.
        answer(receipt, true);
        assertEquals(receipt.getString(R.string.email_receipt_confirmation_text), dialogMessage());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        editText(ask.getWindow().getDecorView()).setText("jane@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Receipt e-mailed to jane@example.com", dialogMessage());
        // The last outbox entry is the newest one, so it must hold the typed address.
        assertTrue(Backend.outbox().get(Backend.outbox().size() - 1).contains("jane@example.com"));

        receipt.findViewById(R.id.id_text_button).performClick();
        // The share is taken from getNextStartedActivityForResult, so it must be started for a
        // result.
        Intent share = shadowOf(receipt).getNextStartedActivityForResult().intent;
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // Opening the stream through the receipt's content resolver proves the content URI
        // resolves to a readable file.
        try (java.io.InputStream in = receipt.getContentResolver().openInputStream(image)) {
            assertEquals(0x89, in.read());
        }
    }

    /** The phone's permission dialog answering the screen's last request. */
    static void answer(Activity screen, boolean allow) {
        // Needs a permission request made by the screen first; it answers the last one only.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // On allow, the permissions are granted at application level before the callback, so a
        // screen that checks them again inside onRequestPermissionsResult sees them granted.
        if (allow) shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // One result per requested permission, all granted or all denied, so mixed answers cannot
        // be given.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Calls the callback directly with the screen's own request code, as the system would
        // after its dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void formRulesThenDeclinedCardFailureScreen() {
        // Keys 5, 0, 0 make $5.00. The same form is filled again after each refusal.
        AppCreditCardInfoActivity form = cardForm("5", "0", "0");
        fill(form, "", EXPIRY, "123", "Jane Doe");
        assertEquals("Please enter a valid Card No", dialogMessage());
        // A well-formed number with expiry 0120 is refused for its date format.
        fill(form, "4111111111111111", "0120", "123", "Jane Doe");
        assertEquals("Expiration Date is not in a valid format", dialogMessage());
        // a number that fails the check digit is declined by the gateway
        fill(form, "4111111111111112", EXPIRY, "123", "Jane Doe");
        // The decline shows on the failure screen, not as a dialog on the form.
        AppTransactionFailureActivity failure = next(form, AppTransactionFailureActivity.class);
        assertEquals(failure.getString(R.string.credit_card_payment_declined),
                ((TextView) failure.findViewById(R.id.id_trans_textview)).getText().toString());
        // try again goes back to the form: the screen finishes and opens nothing
        failure.findViewById(R.id.id_try_again_btn).performClick();
        assertTrue(failure.isFinishing());
        assertNull(shadowOf(failure).getNextStartedActivity());
        // Exit is tried on a new failure screen built from the same intent, because the first one
        // is already finishing.
        AppTransactionFailureActivity exit = Robolectric.buildActivity(AppTransactionFailureActivity.class, failure.getIntent()).setup().get();
        exit.findViewById(R.id.id_exit_btn).performClick();
        next(exit, AppHomeScreenActivity.class);
    }

    @Test
    public void statePickerReturnsNameAndCode() {
        AppCreditCardInfoActivity form = cardForm("5");
        form.findViewById(R.id.id_credit_sale_info_state_text).performClick();
        AppSelectStateActivity picker = next(form, AppSelectStateActivity.class);
        ListView list = picker.findViewById(R.id.id_list_view);
        // a drag on the side index running past its foot stays on the last letter
        picker.onWindowFocusChanged(true);
        View index = picker.findViewById(R.id.id_side_list_layout);
        long t = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The move ends 40 pixels below the index's measured height.
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, index.getHeight() + 40, 0));
        // The last row is clicked by index, matching the last entry of AppLogger.stateNames, and
        // must give the code WY.
        int row = AppLogger.stateNames.length - 1;
        shadowOf(list).performItemClick(row);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("WY", result.getStringExtra("result_code"));
        // Hands the picker's result to the form against the intent the form started, as the answer
        // to that request.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        // onResume is called before the label is read.
        form.onResume();
        assertEquals("Wyoming", ((TextView) form.findViewById(R.id.id_credit_sale_info_state_text)).getText().toString());
    }
}
