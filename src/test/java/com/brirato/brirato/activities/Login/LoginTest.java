/*
 * Covers login and what follows it against the backend. A successful login stores the username and
 * a session, while a refused or empty one shows a dialog and starts nothing. Logout ends the
 * session, clears the task and releases the audio reader when home is destroyed. Home and the
 * credit-card menu are checked for the clerk and merchant accounts, whose permissions show or hide
 * buttons.
 */
package com.brirato.brirato.activities.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.History.AppSalesHistoryActivity;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;
import com.brirato.brirato.activities.creditcard.AppCreditCardHomeActivity;
import com.brirato.brirato.activities.creditcard.AppCreditCardVoidActivity;
import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;
import com.brirato.brirato.swiper.SwiperAppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import app.ui.main.AppLogger;
import app.profilesync.ProfileSyncTest;

/** Log in, register link, log out, session expiry, home and the credit-card menu. */
public class LoginTest extends AppTest {

    @Test
    public void loginStoresSessionAndOpensHome() {
        AppHomeScreenActivity home = login("merchant", "merchant123");
        SwiperAppContext app = (SwiperAppContext) home.getApplication();
        // The username is stored under CPUsername, which a fresh login screen reads back into its
        // field below.
        assertEquals("merchant", home.getSharedPreferences("Cash Practice Mobile", Context.MODE_PRIVATE).getString("CPUsername", ""));
        assertNotNull(app.getSession().sessionId);
        // merchant is in test mode: the label shows in red
        TextView mode = home.findViewById(R.id.id_mode);
        assertEquals("Test Mode", mode.getText().toString());
        assertEquals(home.getColor(R.color.red), mode.getCurrentTextColor());
        // the username comes back on the login screen
        assertEquals("merchant", ((TextView) loginScreen().findViewById(R.id.id_username_text)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        AppLoginActivity login = loginScreen();
        type(login, R.id.id_username_text, "merchant");
        type(login, R.id.id_password_text, "nope");
        login.findViewById(R.id.id_signin_btn).performClick();
        assertEquals("Invalid username or password", dialogMessage());
        // getNextStartedActivity returning null shows that the refusal opened no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // the password reaches the server as typed, backslash and all
        type(login, R.id.id_password_text, "merchant\\123");
        login.findViewById(R.id.id_signin_btn).performClick();
        assertEquals("Invalid username or password", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheirDialogs() {
        AppLoginActivity login = loginScreen();
        login.findViewById(R.id.id_signin_btn).performClick();
        // An empty username is reported before the password is checked; with a username but no
        // password, the password dialog comes next.
        assertEquals(login.getString(R.string.invalid_username_error), dialogMessage());
        type(login, R.id.id_username_text, "merchant");
        login.findViewById(R.id.id_signin_btn).performClick();
        assertEquals(login.getString(R.string.invalid_password_error), dialogMessage());
    }

    @Test
    public void registerLinkExplainsHowToRegister() {
        AppLoginActivity login = loginScreen();
        login.findViewById(R.id.id_learn_register_btn).performClick();
        assertEquals(login.getString(R.string.register_info_text), dialogMessage());
    }

    @Test
    public void logoutEndsSessionAndClearsTask() {
        // home brought back with no session stored, as after a restart: YES leaves no progress up
        AppHomeScreenActivity restored = Robolectric.buildActivity(AppHomeScreenActivity.class).setup().get();
        restored.findViewById(R.id.id_logout_button).performClick();
        // The latest alert is the logout confirmation; its positive button is YES.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(restored.progressDialog != null && restored.progressDialog.isShowing());

        AppHomeScreenActivity home = login("merchant", "merchant123");
        home.findViewById(R.id.id_logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = next(home, AppLoginActivity.class).getIntent();
        // The flag is tested by mask, since other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the server ended the session: a call with it is answered "session expired", whose OK opens login
        AppSearchResultsActivity results = search(home);
        assertEquals(home.getString(R.string.session_out), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's OK opens login from the results screen.
        next(results, AppLoginActivity.class);
    }

    @Test
    public void logoutShutsDownAReaderThatNeverRead() {
        // the reader may record, but none is plugged in
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ProfileSyncTest.AUDIO);
        AppHomeScreenActivity home = login("merchant", "merchant123");
        SwiperAppContext app = (SwiperAppContext) home.getApplication();
        // The reader appears asynchronously, so the test waits for it.
        waitFor(() -> app.audioReader != null);
        home.findViewById(R.id.id_logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(home, AppLoginActivity.class);
        // the cleared task destroys home, which releases the reader
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(home);
        waitFor(() -> app.audioReader == null);
    }

    static AppSearchResultsActivity search(AppHomeScreenActivity home) {
        Intent search = new Intent(home, AppSearchResultsActivity.class)
                .putExtra("transaction_type", AppLogger.TransactionType.cc_void).putExtra("searchParam", "Smith");
        return Robolectric.buildActivity(AppSearchResultsActivity.class, search).setup().get();
    }

    @Test
    public void homeButtonsAndCreditMenuFollowPermissions() {
        AppHomeScreenActivity home = login("clerk", "clerk123");
        assertEquals(View.GONE, home.findViewById(R.id.id_mode).getVisibility());
        home.findViewById(R.id.id_home_sales_total_text).performClick();
        // historyType tells the history screen which list to show: 1 for totals, 2 for the
        // transaction summary.
        assertEquals(1, next(home, AppSalesHistoryActivity.class).getIntent().getIntExtra("historyType", 0));
        home.findViewById(R.id.id_home_transaction_summary_text).performClick();
        assertEquals(2, next(home, AppSalesHistoryActivity.class).getIntent().getIntExtra("historyType", 0));
        home.findViewById(R.id.id_home_credit_button).performClick();
        AppCreditCardHomeActivity menu = next(home, AppCreditCardHomeActivity.class);
        // The clerk sees only the sale button; refund and void are hidden.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.id_credit_sale_button).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.id_credit_refund_button).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.id_credit_void_button).getVisibility());

        // A second login in the same test builds a new login screen, while the clerk's home still
        // exists.
        AppHomeScreenActivity merchantHome = login("merchant", "merchant123");
        merchantHome.findViewById(R.id.id_home_credit_button).performClick();
        AppCreditCardHomeActivity full = next(merchantHome, AppCreditCardHomeActivity.class);
        assertEquals(View.VISIBLE, full.findViewById(R.id.id_credit_refund_button).getVisibility());
        full.findViewById(R.id.id_credit_void_button).performClick();
        // The void button passes cc_void as a serializable extra.
        assertEquals(AppLogger.TransactionType.cc_void,
                next(full, AppCreditCardVoidActivity.class).getIntent().getSerializableExtra("transaction_type"));
    }
}
