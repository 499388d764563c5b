/*
 * Shows the credit-card menu and shapes it from the session in swiperContext. The session sets the
 * mode label and decides which of the sale, refund and void actions are visible. All three action
 * buttons share one CreditCardHomeClickListener, and its static entry points launchSale and
 * launchVoid lead to openSaleScreen or openVoidScreen. When there is no context or session, all
 * setup after setContentView is skipped, so the buttons get no listener and the title is left
 * unchanged.
 */
package com.brirato.brirato.activities.creditcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.creditcard.listeners.CreditCardHomeClickListener;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;

public class AppCreditCardHomeActivity extends MainActivity {

    // Android Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_credit_home_layout);

        TextView saleButton = (TextView) findViewById(R.id.id_credit_sale_button);
        TextView refundButton = (TextView) findViewById(R.id.id_credit_refund_button);
        TextView voidButton = (TextView) findViewById(R.id.id_credit_void_button);
        TextView selectButton = (TextView) findViewById(R.id.id_credit_select_text);

        TextView txtMode = (TextView) findViewById(R.id.id_mode);

        if (swiperContext != null && swiperContext.getSession() != null) {
            txtMode.setText(swiperContext.getSession().adsMode);

            // "Test Mode" shows the label in red. "Live Mode" hides the label and stretches the
            // select text across the row with weight 1. Any other value shows the label in its
            // default colour.
            if (swiperContext.getSession().adsMode.equals("Test Mode")) {
                txtMode.setTextColor(getResources().getColor(R.color.red));
            } else if (swiperContext.getSession().adsMode.equals("Live Mode")) {
                txtMode.setVisibility(View.GONE);
                selectButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // The Gravity constants are bit flags that do not overlap, so adding them gives
                // the same result as OR-ing them, which is Gravity.CENTER.
                selectButton.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
            }

            saleButton.setOnClickListener(buttonClickListener);
            refundButton.setOnClickListener(buttonClickListener);
            voidButton.setOnClickListener(buttonClickListener);


            if (!swiperContext.getSession().canRefund) refundButton.setVisibility(View.GONE);
            if (!swiperContext.getSession().canVoid) voidButton.setVisibility(View.GONE);

            // The select prompt hides only when both canRefund and canVoid are false. If either
            // one is allowed, the prompt stays.
            if (!swiperContext.getSession().canRefund && !swiperContext.getSession().canVoid) {
                selectButton.setVisibility(View.GONE);
            }

            titleView.setText(getString(R.string.credit_card));
        }
    }

    public static void launchSale(AppCreditCardHomeActivity activity) {
        activity.openSaleScreen();
    }

    public static void launchVoid(AppCreditCardHomeActivity activity, AppLogger.TransactionType argTransType) {
        activity.openVoidScreen(argTransType);
    }

    public final void openVoidScreen(AppLogger.TransactionType argTransType) {
        Intent intent = new Intent(AppCreditCardHomeActivity.this, AppCreditCardVoidActivity.class);
        // The enum is stored as a Serializable extra under "transaction_type" for the void screen.
        intent.putExtra("transaction_type", argTransType);
        startActivity(intent);
    }

    public final void openSaleScreen() {
        Intent intent = new Intent(AppCreditCardHomeActivity.this, AppCreditCardSaleActivity.class);
        startActivity(intent);
    }

    /**
     * Field initialisers run before onCreate, so this listener already exists when onCreate
     * attaches it to the sale, refund and void buttons.
     */
    public View.OnClickListener buttonClickListener = new CreditCardHomeClickListener(this);

}
