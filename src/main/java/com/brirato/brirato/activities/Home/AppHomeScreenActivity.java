/*
 * Home screen shown once a session exists. It displays the account mode label and routes the three
 * home buttons through one shared HomeClickListener. It also replaces the title and back button
 * with the logo. When permissions are granted it runs the shared UpdateChecker. onStatus forwards
 * audio status to HomeDataRunnable on the UI thread. The open and launch methods start the
 * credit-card home or the sales-history screen, passing historyType along.
 */
package com.brirato.brirato.activities.Home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.network.UserInfo;
import app.receipt.util.UpdateChecker;
import app.home.listeners.HomeClickListener;
import app.home.listeners.HomeDataRunnable;
import app.swiper.SwiperActivity;
import app.tlv.AudioConfig;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.History.AppSalesHistoryActivity;
import com.brirato.brirato.activities.creditcard.AppCreditCardHomeActivity;

public class AppHomeScreenActivity extends SwiperActivity {

    public View.OnClickListener navigationClickListener = new HomeClickListener(this);
    public UserInfo session;

    @Override
    public void onPermissionsGranted(String[] requestPermissions, int res){
        super.onPermissionsGranted(requestPermissions, res);
        // UpdateChecker.INSTANCE is a shared static, created on first use. It is given this
        // activity as its context before checkForUpdate runs.
        if (UpdateChecker.INSTANCE == null) {
            UpdateChecker.INSTANCE = new UpdateChecker();
        }
        UpdateChecker.INSTANCE.setContext(this);
        if (UpdateChecker.INSTANCE == null) {
            UpdateChecker.INSTANCE = new UpdateChecker();
        }
        UpdateChecker.INSTANCE.checkForUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_home_layout);

        session = swiperContext.getSession();

        // Without a session, onCreate stops after setting the layout, so no mode label is set and
        // no button listeners are attached.
        if (session == null) {
            return;
        }

        // getSupportActionBar() may return null, so it is checked before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.nav_title));
        }

        TextView creditCardButton = (TextView)findViewById(R.id.id_home_credit_button);
        TextView salesHistoryButton = (TextView)findViewById(R.id.id_home_sales_total_text);
        TextView transactionSummaryButton = (TextView) findViewById(R.id.id_home_transaction_summary_text);

        TextView mode = (TextView)findViewById(R.id.id_mode);
        mode.setText(session.adsMode);
        // "Test Mode" is shown in red and "Live Mode" is hidden. Any other value stays visible in
        // the layout's default colour.
        if (session.adsMode.equals("Test Mode")) {
            mode.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else if (session.adsMode.equals("Live Mode")) {
            mode.setVisibility(View.GONE);
        }

        // Set listener for Credit button
        creditCardButton.setOnClickListener(navigationClickListener);

        // Set listener for Sales History button
        salesHistoryButton.setOnClickListener(navigationClickListener);

        // Set listener for Transaction Summary button
        transactionSummaryButton.setOnClickListener(navigationClickListener);

        // On the home screen the logo replaces the title, and the back button is hidden but still
        // takes up its space.
        titleView.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.INVISIBLE);
    }

    public final void startCreditCardHome() {
        Intent intent = new Intent(this, AppCreditCardHomeActivity.class);
        startActivity(intent);
    }

    public final void openSalesHistory(final int historyType) {
        Intent intent = new Intent(this, AppSalesHistoryActivity.class);
        // historyType rides along in the extras. AppSelectRangeActivity later copies it into the
        // screens it opens.
        intent.putExtra("historyType", historyType);
        startActivity(intent);
    }

    public static void launchSalesHistory(AppHomeScreenActivity activity, int historyType) {
        activity.openSalesHistory(historyType);
    }

    public static void launchCreditCardHome(AppHomeScreenActivity activity) {
        activity.startCreditCardHome();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPermissionsDenied(String[] requestPermissions, int res) {
        super.onPermissionsDenied(requestPermissions, res);
    }

    @Override
    public void onStatus(AudioConfig audioConfig) {
        // runOnUiThread runs the runnable at once if already on the UI thread, and otherwise posts
        // it there, so HomeDataRunnable may touch views whichever thread reports the status.
        runOnUiThread(new HomeDataRunnable(this, audioConfig));
    }
}
