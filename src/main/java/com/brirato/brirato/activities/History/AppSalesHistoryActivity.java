/*
 * Menu screen for sales history that opens the daily, monthly and custom range views. Its three
 * text views get click listeners that are built with this activity. The static helpers let code
 * that holds the activity open the next screen. Every screen opened from here receives the
 * "historyType" extra copied from this activity's own intent, defaulting to 0. The details and
 * transaction summary screens also receive a range.
 */
package com.brirato.brirato.activities.History;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.main.MainActivity;
import app.history.listeners.SalesHistoryRefreshListener;
import app.history.listeners.SalesModeOneListener;
import app.history.listeners.SalesModeTwoListener;

import com.brirato.brirato.R;

public class AppSalesHistoryActivity extends MainActivity {
    public TextView dailyHistoryText;
    public TextView monthlyHistoryText;
    public TextView selectRangeText;

    /**
     * Built when the activity object is created, before onCreate, each holding a reference to this
     * activity; onCreate attaches them to their views.
     */
    public View.OnClickListener dailyClickListener = new SalesModeOneListener(this);
    public View.OnClickListener monthlyClickListener = new SalesModeTwoListener(this);
    public View.OnClickListener selectRangeClickListener = new SalesHistoryRefreshListener(this);

    // history type 2: transaction summary
    public static boolean isTransactionSummary(AppSalesHistoryActivity appSalesHistoryActivity) {
        // An intent without the extra reads as 0, so it is not a transaction summary.
        return appSalesHistoryActivity.getIntent().getIntExtra("historyType", 0) == 2;
    }

    /**
     * Static wrappers so callers holding only the activity reference can open the next screen.
     */
    public static void startTransactionSummary(AppSalesHistoryActivity appSalesHistoryActivity, int range) {
        appSalesHistoryActivity.openTransactionSummary(range);
    }

    public static void startSelectRange(AppSalesHistoryActivity appSalesHistoryActivity) {
        appSalesHistoryActivity.openSelectRange();
    }

    public static void startDetails(AppSalesHistoryActivity appSalesHistoryActivity, int range) {
        appSalesHistoryActivity.openDetails(range);
    }

    public final void openDetails(int range){
        Intent intent = new Intent(AppSalesHistoryActivity.this, AppSalesHistoryDetailsActivity.class);
        // Copies the history type forward; AppSalesHistoryDetailsActivity reads "range" from its
        // extras and falls back to 0 if they are missing.
        intent.putExtra("historyType",getIntent().getIntExtra("historyType",0));
        intent.putExtra("range",range);
        startActivity(intent);
    }

    public final void openTransactionSummary(int range) {
        Intent intent = new Intent(AppSalesHistoryActivity.this, AppTransactionSummaryActivity.class);
        intent.putExtra("historyType",getIntent().getIntExtra("historyType",0));
        intent.putExtra("range",range);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sales_history_layout);

        // history type 1: sales total, 2: transaction summary
        if (getIntent().getIntExtra("historyType", 0) == 1) {
            titleView.setText(getString(R.string.sales_total_title));
        }
        else if (getIntent().getIntExtra("historyType", 0) == 2) {
            titleView.setText(getString(R.string.transaction_summary));
        }


        dailyHistoryText = (TextView) findViewById(R.id.id_daily_history_textview);
        monthlyHistoryText = (TextView) findViewById(R.id.id_monthly_history_textview);
        selectRangeText = (TextView) findViewById(R.id.id_select_range_textview);

        // The lookups above must run after setContentView, or findViewById returns null and these
        // calls throw.
        dailyHistoryText.setOnClickListener(dailyClickListener);
        monthlyHistoryText.setOnClickListener(monthlyClickListener);
        selectRangeText.setOnClickListener(selectRangeClickListener);
    }

    public final void openSelectRange(){
        Intent intent = new Intent(AppSalesHistoryActivity.this,AppSelectRangeActivity.class);
        // No range is sent here, only the history type.
        intent.putExtra("historyType",getIntent().getIntExtra("historyType",0));
        startActivity(intent);
    }
}
