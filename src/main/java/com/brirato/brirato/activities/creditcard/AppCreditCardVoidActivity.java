/*
 * Takes a reference or search text for voiding or refunding a card transaction and opens
 * AppSearchResultsActivity with it. The transaction type comes from the starting intent and sets
 * the title. It is passed on unchanged together with the search text, which goes under
 * "searchParam".
 */
package com.brirato.brirato.activities.creditcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.creditcard.listeners.CreditCardVoidSearchListener;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;

public class AppCreditCardVoidActivity extends MainActivity {

    public AppLogger.TransactionType transactionType;
    public EditText refNoEditText;
    public View.OnClickListener searchClickListener = new CreditCardVoidSearchListener(this);

    public static EditText getRefNoEditText(AppCreditCardVoidActivity appCreditCardVoidActivity) {
        return appCreditCardVoidActivity.refNoEditText;
    }

    public static void searchTransaction(AppCreditCardVoidActivity appCreditCardVoidActivity, String str) {
        appCreditCardVoidActivity.openSearchResults(str);
    }

    /**
     * The search text is passed through as given, with no trimming or check for empty.
     */
    public final void openSearchResults(String str) {
        Intent toSearchResults = new Intent(this, AppSearchResultsActivity.class);
        toSearchResults.putExtra("transaction_type", transactionType);
        toSearchResults.putExtra("searchParam", str);
        startActivity(toSearchResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_credit_card_void_layout);

        // The extra must be present because it is dereferenced below to choose the title.
        transactionType = (AppLogger.TransactionType) getIntent().getSerializableExtra("transaction_type");

        refNoEditText = (EditText) findViewById(R.id.id_ref_no_text);
        Button searchButton = (Button) findViewById(R.id.id_cash_continue_button);

        // A type that is neither a refund nor a void leaves the title as MainActivity set it.
        if (transactionType.isRefund()) {
            titleView.setText(getString(R.string.credit_card_refund));
        } else if (transactionType.isVoid()) {
            titleView.setText(getString(R.string.credit_card_void));
        }

        refNoEditText.setHint(getString(R.string.billing_name_amount));

        searchButton.setOnClickListener(searchClickListener);
    }

}
