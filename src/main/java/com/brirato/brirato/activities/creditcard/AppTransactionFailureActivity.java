/*
 * Shows why a card sale, void or refund failed and offers two ways out, one of which returns to
 * the home screen. The message comes from the intent; when it is missing or empty, a declined text
 * is chosen by the transaction type. openHomeScreen clears the activities stacked above the home
 * screen and closes this one.
 */
package com.brirato.brirato.activities.creditcard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.creditcard.listeners.TransactionFailureCloseListener;
import app.creditcard.listeners.TransactionFailureRetryListener;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

public class AppTransactionFailureActivity extends MainActivity {

    public AppLogger.TransactionType transactionType;
    public TextView messageView;
    public String message = "";
    public Button tryAgainButton;
    public Button exitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_transaction_fail_layout);
        getSupportActionBar().setTitle(getString(R.string.important_message));

        messageView = (TextView) findViewById(R.id.id_trans_textview);
        tryAgainButton = (Button) findViewById(R.id.id_try_again_btn);
        exitButton = (Button) findViewById(R.id.id_exit_btn);

        message = getIntent().getStringExtra("message");
        transactionType = (AppLogger.TransactionType) getIntent().getSerializableExtra("transaction_type");

        // Each button gets a listener object holding this activity; exitToHome is its way to the
        // home screen.
        tryAgainButton.setOnClickListener(new TransactionFailureCloseListener(this));
        exitButton.setOnClickListener(new TransactionFailureRetryListener(this));

        // Falls back only when no message was passed. For a null type or one outside these three
        // the message stays null or empty and the text view shows nothing.
        if (message == null || message.isEmpty()) {
            if (transactionType != null && transactionType.equals(AppLogger.TransactionType.cc_void)) {
                message = getString(R.string.credit_card_void_declined);
            }
            else if (transactionType != null && transactionType.equals(AppLogger.TransactionType.cc_refund)) {
                message = getString(R.string.credit_card_refund_declined);
            }
            else if (transactionType != null && transactionType.equals(AppLogger.TransactionType.cc_sale)) {
                message = getString(R.string.credit_card_payment_declined);
            }
        }
        messageView.setText(message);

        titleView.setText(getString(R.string.important_message));
    }

    public final void openHomeScreen() {
        Intent intent = new Intent(this, AppHomeScreenActivity.class);
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing home screen and hands
        // it this intent instead of creating another home instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Static entry point so a listener holding the instance can send the user home.
     */
    public static void exitToHome(AppTransactionFailureActivity instance) {
        instance.openHomeScreen();
    }
}
