/*
 * Lists the original credit-card sales matching a search so one can be voided or refunded, with
 * the transaction type from the launching intent choosing which. onCreate sends the search through
 * SearchViewModel and hands the observed result to SearchResultsLoadHandler, while updateResults
 * refills the list and toggles the empty text and confirm button. The static methods let listener
 * and callback objects holding an instance read its fields, start the confirm, void and report
 * requests, and open the receipt, refund-edit or failure screens. transactionData must hold the
 * chosen row before confirmTransaction, sendVoidTransaction or showReceiptScreen runs, since each
 * reads keys from it without a null check.
 */
package com.brirato.brirato.activities.creditcard;

import androidx.lifecycle.ViewModelProviders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.creditcard.listeners.CreditCardSearchCallback;
import app.creditcard.listeners.CreditCardSearchResultCallback;
import app.creditcard.listeners.SearchResultItemClickListener;
import app.creditcard.listeners.SearchResultsLoadHandler;
import app.creditcard.listeners.SearchResultsVoidListener;
import app.creditcard.listeners.SearchResultsRefundHandler;
import app.network.ApiRequest;
import app.network.UserInfo;
import app.ui.list.VoidResultsAdapter;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;
import app.viewmodel.SearchViewModel;

import com.brirato.brirato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSearchResultsActivity extends MainActivity {

    /**
     * Starts empty and is filled only through updateResults; its count drives both the confirm
     * button and the empty text.
     */
    public VoidResultsAdapter resultsAdapter;
    /**
     * The selected result row, keyed by server field names such as transaction_id, amount and
     * reference; stays null until setTransactionData stores one.
     */
    public HashMap<String, Object> transactionData;
    public UserInfo session;

    public Button confirmButton;
    public TextView emptyText;

    /**
     * Field initializers run at construction, before onCreate, so these listeners already exist
     * when onCreate attaches them.
     */
    public View.OnClickListener confirmClickListener = new SearchResultsVoidListener(this);

    public AppLogger.TransactionType transactionType;
    public SearchViewModel searchViewModel = null;
    public String failureMessage = "";

    public AdapterView.OnItemClickListener itemClickListener = new SearchResultItemClickListener(this);


    public ListView resultsList;


    public String searchParam = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_void_results_layout);

        session = swiperContext.getSession();
        searchViewModel = ViewModelProviders.of(this).get(SearchViewModel.class);

        confirmButton = (Button) findViewById(R.id.id_confirm_void_button);
        emptyText = (TextView) findViewById(R.id.id_search_null_text);

        resultsList = findViewById(R.id.id_void_results_layout);

        // The intent must carry transaction_type, since the branches below call methods on it
        // without a null check.
        transactionType = (AppLogger.TransactionType) getIntent().getSerializableExtra("transaction_type");

        searchParam = getIntent().getStringExtra("searchParam");


        if (transactionType.isVoid()) {
            titleView.setText(getString(R.string.credit_card_void_results));
            confirmButton.setText(getString(R.string.confirm_void));
            emptyText.setText(getResources().getString(R.string.no_void_text));
        } else if (transactionType.isRefund()) {
            titleView.setText(getString(R.string.credit_card_refund_results));
            emptyText.setText(getResources().getString(R.string.no_refund_text));
        }

        // Hidden until results arrive so the "nothing found" message does not show while the
        // search is still loading.
        emptyText.setVisibility(View.INVISIBLE);

        resultsAdapter = new VoidResultsAdapter(this, new ArrayList<HashMap<String, Object>>());
        resultsList.setAdapter(resultsAdapter);

        confirmButton.setOnClickListener(confirmClickListener);
        resultsList.setOnItemClickListener(itemClickListener);

        // With the adapter still empty this hides the confirm button until results come in.
        updateConfirmButtonVisibility();


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_user_id", session.appUserId);
            jsonObject.put("session_id", session.sessionId);
            jsonObject.put("search_param", searchParam);
            // Always cc_sale because the search looks for the sales being reversed; report_type
            // carries the void or refund choice, with any type that is not a refund sent as
            // "void".
            jsonObject.put("transaction_type", AppLogger.TransactionType.cc_sale);
            jsonObject.put("report_type", transactionType.isRefund() ? "refund" : "void");
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.invalid_response));
            // Returning before showLoadingProgress means no spinner is left running when the
            // request cannot be built.
            return;
        }

        showLoadingProgress();
        // Observing with this activity as owner ties delivery of the result to the activity's
        // lifecycle.
        searchViewModel.searchTransactions(jsonObject).observe(this, new SearchResultsLoadHandler(this));

    }

    public void updateResults(List<HashMap<String, Object>> results) {
        // Clears before adding so a repeated load replaces the rows instead of appending to them.
        resultsAdapter.clear();

        // A null result is treated as an empty list, so it leaves the list empty and shows the
        // empty text.
        if (results != null) {
            resultsAdapter.addAll(results);
        }

        resultsAdapter.notifyDataSetChanged();

        updateConfirmButtonVisibility();

        emptyText.setVisibility(View.INVISIBLE);
        // Example: zero rows shows the empty text and, through the call above, hides the button;
        // three rows on a void screen shows the button and keeps the text hidden.
        if (resultsAdapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    public final void updateConfirmButtonVisibility() {
        // Reset to GONE first so the button also disappears when a refresh empties a list that was
        // showing it.
        confirmButton.setVisibility(View.GONE);

        if (resultsAdapter.getCount() > 0 && transactionType.isVoid()) {
            confirmButton.setVisibility(View.VISIBLE);
        }
    }


    public final void showFailureScreen() {
        Intent intent = new Intent(this, AppTransactionFailureActivity.class);
        intent.putExtra("transaction_type", transactionType);
        // failureMessage must be set before this is called; left at its default it is an empty
        // string.
        intent.putExtra("message", failureMessage);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void showReceiptScreen() {
        Intent intent = new Intent(this, AppReceiptActivity.class);
        intent.putExtra("transaction_type", transactionType);
        // The casts assume the server row stores amount and reference as strings.
        intent.putExtra("amount", (String) transactionData.get("amount"));
        intent.putExtra("reference", (String) transactionData.get("reference"));
        // No signature exists for a void or refund, so the receipt gets an empty image.
        intent.putExtra("image_64", "");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Finishing here keeps Back from returning to a list that still shows the transaction just
        // voided.
        finish();
    }

    public final void showRefundEditScreen() {
        Intent intent = new Intent(this, AppRefundEditActivity.class);
        // Passes the whole selected row, and unlike the receipt path this does not finish, so Back
        // returns to the results.
        intent.putExtra("transaction_to_refund", transactionData);
        intent.putExtra("transaction_type", transactionType);
        startActivity(intent);
    }

    /**
     * Static pass-throughs so code holding an instance can read fields and open screens.
     */
    public static HashMap getTransactionData(AppSearchResultsActivity instance) {
        return instance.transactionData;
    }

    public static HashMap setTransactionData(AppSearchResultsActivity instance, HashMap s) {
        instance.transactionData = s;
        return s;
    }

    public static VoidResultsAdapter getResultsAdapter(AppSearchResultsActivity instance) {
        return instance.resultsAdapter;
    }

    public static AppLogger.TransactionType getTransactionType(AppSearchResultsActivity instance) {
        return instance.transactionType;
    }

    public static void launchRefundEdit(AppSearchResultsActivity instance) {
        instance.showRefundEditScreen();
    }

    public static void launchReceipt(AppSearchResultsActivity instance) {
        instance.showReceiptScreen();
    }

    public static void launchFailure(AppSearchResultsActivity instance) {
        instance.showFailureScreen();
    }

    // Confirm transaction
    public static void confirmTransaction(AppSearchResultsActivity activity) {

        // Reads the id of the row stored through setTransactionData; transactionData must be set
        // first.
        String transactionId = (String) activity.transactionData.get("transaction_id");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_user_id", activity.session.appUserId);
            jsonObject.put("session_id", activity.session.sessionId);
            jsonObject.put("description", "");
            // Unlike the search request, this sends the activity's own type, so the record is
            // created as a void or a refund.
            jsonObject.put("transaction_type", activity.transactionType);
            jsonObject.put("transaction_id", transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
            activity.showErrorDialog(activity.getString(R.string.invalid_response));
            return;
        }

        activity.showLoadingProgress();
        // SearchResultsRefundHandler receives the insert result and decides what follows.
        activity.searchViewModel.insertTransaction(jsonObject).observe(activity, new SearchResultsRefundHandler(activity));

    }

    /**
     * Sends the void to the processor as a form-encoded string, each value URL-encoded. It reuses
     * the original sale's amount and reference as PNRef and leaves the card fields blank.
     */
    public static void sendVoidTransaction(AppSearchResultsActivity activity) {
        // The shared transaction object from swiperContext goes to sendToGateway with the form
        // string, so the gateway reply can be recorded on it for reportTransactionResult.
        ApiRequest signedTransaction = activity.swiperContext.getTransaction();
        // Example: transaction_id 123 gives <TransactionID><Target>123</Target></TransactionID>,
        // which is then encoded like every other value.
        String extData = "<TransactionID><Target>" + activity.transactionData.get("transaction_id") + "</Target></TransactionID>";

        String postData = String.format("UserName=%s&Password=%s&TransType=%s&CardNum=&ExpDate=&Amount=%s&MagData=&NameOnCard=&InvNum=&PNRef=%s&Zip=&Street=&CVNum=&ExtData=%s",
                AppCreditCardInfoActivity.formEncode(activity.session.bridgepayUserName), AppCreditCardInfoActivity.formEncode(activity.session.bridgepayPassword), AppCreditCardInfoActivity.formEncode(AppLogger.TransactionOperation.void_transaction.toString()), AppCreditCardInfoActivity.formEncode((String) activity.transactionData.get("amount")), AppCreditCardInfoActivity.formEncode((String) activity.transactionData.get("reference")), AppCreditCardInfoActivity.formEncode(extData));

        activity.searchViewModel.sendToGateway(postData, signedTransaction).observe(activity, new CreditCardSearchCallback(activity));
    }

    public static void reportTransactionResult(final AppSearchResultsActivity activity) {
        ApiRequest signedTransaction = activity.swiperContext.getTransaction();

        String transactionStatus = "";
        String errorCode = "";
        String errorString = "";

        // Approved gives success; a decline with an empty responseMessage gives unknown, and one
        // with a message gives failure.
        if (!signedTransaction.approved) {
            errorCode = signedTransaction.resultCode;
            errorString = signedTransaction.responseMessage;

            AppLogger.TransactionStatus status = errorString.isEmpty() ? AppLogger.TransactionStatus.unknown : AppLogger.TransactionStatus.failure;
            transactionStatus = status.toString();
        } else {
            transactionStatus = AppLogger.TransactionStatus.success.toString();
        }


        JSONObject postJson = new JSONObject();
        try {
            postJson.put("app_user_id", activity.session.appUserId);
            postJson.put("session_id", activity.session.sessionId);
            postJson.put("transaction_success", transactionStatus);
            // Uses the type recorded on the gateway transaction, not the activity's
            // transactionType.
            postJson.put("transaction_type", signedTransaction.transactionType.toString());
            postJson.put("cp_transaction_id", signedTransaction.transactionId);
            postJson.put("bridgepay_authorization_code", signedTransaction.authCode);
            postJson.put("bridgepay_error_code", errorCode);
            postJson.put("bridgepay_full_string", signedTransaction.encodedParams);
            postJson.put("bridgepay_host_code", signedTransaction.hostCode);
            postJson.put("bridgepay_PNRef_reference_number", signedTransaction.pnRef);
            postJson.put("bridgepay_status_message", signedTransaction.responseMessage);

            postJson.put("error_code", errorCode);
            postJson.put("error_string", errorString);
        } catch (JSONException e) {
            // A JSON error is only logged, and the update below is still sent with whatever keys
            // were already added.
            e.printStackTrace();
        }

        // CreditCardSearchResultCallback gets the same transaction object so it can act on the
        // gateway result after the backend update.
        activity.searchViewModel.updateTransaction(postJson).observe(activity, new CreditCardSearchResultCallback(activity, signedTransaction));
    }

}
