/*
 * Lets the user change the amount of a refund against an earlier card transaction, then records
 * it, sends it and reports the outcome. onCreate takes the original transaction as a map from the
 * intent and starts the keypad amount at its "amount". submitRefundTransaction records the refund
 * on the server, submitRefundRequest sends it to the payment gateway and handleRefundResponse
 * reports the gateway result. All three post through SecondaryViewModel and hand the LiveData
 * result to a handler class given this activity. submitRefundRequest and handleRefundResponse both
 * work on the transaction held by swiperContext. openReceipt and openFailureScreen lead to the
 * final screens.
 */
package com.brirato.brirato.activities.creditcard;

import androidx.lifecycle.ViewModelProviders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.creditcard.listeners.RefundKeypadListener;
import app.creditcard.listeners.RefundResultHandler;
import app.creditcard.listeners.RefundSubmitListener;
import app.creditcard.listeners.RefundSuccessHandler;
import app.creditcard.listeners.RefundUpdateHandler;
import app.network.ApiRequest;
import app.network.UserInfo;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;
import app.viewmodel.SecondaryViewModel;

import com.brirato.brirato.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRefundEditActivity extends MainActivity {

    /**
     * Sent to the failure screen as "message"; it starts empty.
     */
    public String message = "";
    /**
     * Holds the amount saved by markDecimalEntry; the next digit is added to it as cents.
     */
    public String previousAmount = "";
    /**
     * The amount without "$" or ","; it starts as the original transaction's "amount" and is sent
     * as the refund amount.
     */
    public String amountValue;

    public AppLogger.TransactionType transactionType;
    public EditText amountEditText;
    public Button plusButton, confirmButton;
    public HashMap<String, Object> transactionToRefund;
    public SecondaryViewModel refundViewModel;
    public UserInfo sessionData;
    public Boolean decimalEntered = false;

    public View.OnClickListener keypadListener = new RefundKeypadListener(this);
    public View.OnClickListener confirmListener = new RefundSubmitListener(this);

    /**
     * Works like the sale keypad but keeps no two-decimal copy. Example: the field shows "$25.00",
     * key "1" makes "25.001", which becomes 25001 and then "$250.01".
     */
    public static void appendDigits(AppRefundEditActivity refundEditActivity, String key) {
        String str;

        // Pending path example: amountValue "25.00" and key "3" give 0.03, so str is "25.03" and
        // the field shows "$25.03".
        if (refundEditActivity.previousAmount.length() > 0) {
            double original = Double.parseDouble(refundEditActivity.amountValue);
            double tmpValue = Double.parseDouble(key.replaceAll("[$,.]", ""));
            str = String.format("%.2f", original + Double
                    .parseDouble(NumberFormat.getCurrencyInstance(Locale.US).format(tmpValue / 100).replaceAll("[$,]", "")));
            refundEditActivity.previousAmount = "";
        } else {
            str = refundEditActivity.amountEditText.getText().toString().replaceAll("[$,]", "");
            str += key;
        }

        if (str.length() > 0) {
            double x = Double.parseDouble(str.replaceAll("[$,.]", ""));
            str = NumberFormat.getCurrencyInstance(Locale.US).format(x / 100);
        }

        // Results over 12 characters are ignored, which keeps the refund below "$1,000,000.00".
        if (str.length() <= 12) {
            refundEditActivity.amountEditText.setText(str);
            refundEditActivity.amountEditText.setSelection(str.length());
            refundEditActivity.amountValue = refundEditActivity.amountEditText.getText().toString().replaceAll("[$,]", "");
        }
    }

    public static void markDecimalEntry(AppRefundEditActivity appRefundEditActivity) {
        // Only the first call after a reset copies the amount into previousAmount.
        if (!appRefundEditActivity.decimalEntered) {
            appRefundEditActivity.previousAmount = appRefundEditActivity.amountValue;
        }
        appRefundEditActivity.decimalEntered = true;
    }

    public static void resetAmount(AppRefundEditActivity appRefundEditActivity) {
        appRefundEditActivity.amountEditText.setText("");
        // "0" keeps Double.parseDouble valid if markDecimalEntry copies it next.
        appRefundEditActivity.amountValue = "0";
        appRefundEditActivity.previousAmount = "";
        appRefundEditActivity.decimalEntered = false;
    }

    public void submitRefundTransaction() {
        // The map's "transaction_id" must be a String, or the cast throws ClassCastException.
        String referenceNo = (String) transactionToRefund.get("transaction_id");

        JSONObject postRequest = new JSONObject();

        // A JSONException is only printed, and the request still goes out with the keys set before
        // it.
        try {
            postRequest.put("app_user_id", sessionData.appUserId);
            postRequest.put("session_id", sessionData.sessionId);
            postRequest.put("description", "");
            postRequest.put("transaction_type", transactionType.toString());
            postRequest.put("transaction_id", referenceNo);
            // An empty amountValue is sent as "".
            postRequest.put("total_amount", amountValue.length() > 0 ? amountValue : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoadingProgress();

        refundViewModel.insertTransaction(postRequest).observe(this, new RefundResultHandler(this));
    }

    /**
     * Builds the processor request as a query string with the card fields left blank. The original
     * transaction is named by PNRef (the map's "reference") and by ExtData carrying its
     * "transaction_id". The operation is always refund, whatever transactionType holds. Each value
     * is URL-encoded.
     */
    public static void submitRefundRequest(AppRefundEditActivity appRefundEditActivity) {
        ApiRequest transactionResult = appRefundEditActivity.swiperContext.getTransaction();

        String extData = new StringBuilder("<TransactionID><Target>")
                .append(appRefundEditActivity.transactionToRefund.get("transaction_id"))
                .append("</Target></TransactionID>").toString();

        String params = String.format("UserName=%s&Password=%s&TransType=%s&CardNum=&ExpDate=&Amount=%s&MagData=&NameOnCard=&InvNum=&PNRef=%s&Zip=&Street=&CVNum=&ExtData=%s",
                AppCreditCardInfoActivity.formEncode(appRefundEditActivity.sessionData.bridgepayUserName), AppCreditCardInfoActivity.formEncode(appRefundEditActivity.sessionData.bridgepayPassword),
                AppCreditCardInfoActivity.formEncode(AppLogger.TransactionOperation.refund.toString()), AppCreditCardInfoActivity.formEncode(appRefundEditActivity.amountValue),
                AppCreditCardInfoActivity.formEncode((String) appRefundEditActivity.transactionToRefund.get("reference")), AppCreditCardInfoActivity.formEncode(extData));

        // The current swiperContext transaction goes to the gateway call with the parameters.
        // RefundSuccessHandler gets the result and this activity.
        appRefundEditActivity.refundViewModel.sendToGateway(params, transactionResult).observe(appRefundEditActivity, new RefundSuccessHandler(appRefundEditActivity));
    }

    public static void handleRefundResponse(AppRefundEditActivity refundEditActivity) {
        ApiRequest refundResult = refundEditActivity.swiperContext.getTransaction();

        String status = "";
        String errorString = "";
        String errorCode = "";

        // An approved result gives success. Otherwise the status is unknown and becomes failure
        // only when responseMessage is non-empty. For an approved refund, the error code and
        // string stay "".
        if (!refundResult.approved) {
            AppLogger.TransactionStatus transactionStatus = AppLogger.TransactionStatus.unknown;

            errorCode = refundResult.resultCode;
            errorString = refundResult.responseMessage;

            if(!errorString.isEmpty()){
                transactionStatus = AppLogger.TransactionStatus.failure;
            }

            status = transactionStatus.toString();

        } else {
            status = AppLogger.TransactionStatus.success.toString();
        }

        JSONObject postRequest = new JSONObject();

        try {
            postRequest.put("app_user_id", refundEditActivity.sessionData.appUserId);
            postRequest.put("session_id", refundEditActivity.sessionData.sessionId);
            postRequest.put("transaction_success", status);
            // The type comes from the gateway result object, not from this screen's
            // transactionType.
            postRequest.put("transaction_type", refundResult.transactionType.toString());
            postRequest.put("cp_transaction_id", refundResult.transactionId);
            postRequest.put("bridgepay_authorization_code", refundResult.authCode);
            // The same error code is sent under both bridgepay_error_code and error_code.
            postRequest.put("bridgepay_error_code", errorCode);
            postRequest.put("bridgepay_full_string", refundResult.encodedParams);
            postRequest.put("bridgepay_host_code", refundResult.hostCode);
            postRequest.put("bridgepay_PNRef_reference_number", refundResult.pnRef);
            postRequest.put("bridgepay_status_message", refundResult.responseMessage);
            postRequest.put("error_code", errorCode);
            postRequest.put("error_string", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // RefundUpdateHandler receives the refund result as well as this activity, so it can use
        // the gateway data.
        refundEditActivity.refundViewModel.updateTransaction(postRequest).observe(refundEditActivity, new RefundUpdateHandler(refundEditActivity, refundResult));
    }

    public final void openReceipt() {
        Intent toReceiptScreen = new Intent(this, AppReceiptActivity.class);
        toReceiptScreen.putExtra("transaction_type", transactionType);
        // The amount has no "$". The reference is the gateway pnRef. image_64 is empty, so the
        // receipt skips the signature decode.
        toReceiptScreen.putExtra("amount", amountValue);
        toReceiptScreen.putExtra("reference", swiperContext.getTransaction().pnRef);
        toReceiptScreen.putExtra("image_64", "");
        startActivity(toReceiptScreen);
    }

    public static void openReceiptFromClick(AppRefundEditActivity appRefundEditActivity) {
        appRefundEditActivity.openReceipt();
    }

    public static void openFailureFromClick(AppRefundEditActivity appRefundEditActivity) {
        appRefundEditActivity.openFailureScreen();
    }

    public static EditText getAmountEditText(AppRefundEditActivity refundEditActivity) { return refundEditActivity.amountEditText; }

    public static HashMap getTransactionToRefund(AppRefundEditActivity refundEditActivity) {
        return refundEditActivity.transactionToRefund;
    }

    public static AppLogger.TransactionType getTransactionType(AppRefundEditActivity appRefundEditActivity) {
        return appRefundEditActivity.transactionType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_refund_edit_layout);

        sessionData = swiperContext.getSession();
        refundViewModel = ViewModelProviders.of(this).get(SecondaryViewModel.class);

        transactionType = (AppLogger.TransactionType) getIntent().getSerializableExtra("transaction_type");
        // The intent must carry "transaction_to_refund" as a map, because its "amount" is read
        // right away.
        transactionToRefund = ((HashMap) getIntent().getExtras().get("transaction_to_refund"));
        amountValue = (String) transactionToRefund.get("amount");

        TextView amountText = (TextView) findViewById(R.id.id_refund_amount_text);
        amountEditText = (EditText) findViewById(R.id.id_refund_amount_edit_text);
        confirmButton = (Button) findViewById(R.id.id_refund_confirm_button);

        // The raw amount is shown with "$" in front; appendDigits strips the "$" again before it
        // appends a digit.
        amountEditText.setText(String.format("$%s", transactionToRefund.get("amount")));
        confirmButton.setOnClickListener(confirmListener);

        // Disabled so the keypad is the only way to change the amount.
        amountEditText.setEnabled(false);

        Button keyOne = (Button) findViewById(R.id.id_key_one);
        Button keyTwo = (Button) findViewById(R.id.id_key_two);
        Button keyThree = (Button) findViewById(R.id.id_key_three);
        Button keyFour = (Button) findViewById(R.id.id_key_four);
        Button keyFive = (Button) findViewById(R.id.id_key_five);
        Button keySix = (Button) findViewById(R.id.id_key_six);
        Button keySeven = (Button) findViewById(R.id.id_key_seven);
        Button keyEight = (Button) findViewById(R.id.id_key_eight);
        Button keyNine = (Button) findViewById(R.id.id_key_nine);
        Button keyC = (Button) findViewById(R.id.id_key_c);
        Button keyZero = (Button) findViewById(R.id.id_key_zero);
        // plusButton is kept in a field, while the other keys are only needed here to attach the
        // listener.
        plusButton = (Button) findViewById(R.id.id_key_plus);

        keyOne.setOnClickListener(keypadListener);
        keyTwo.setOnClickListener(keypadListener);
        keyThree.setOnClickListener(keypadListener);
        keyFour.setOnClickListener(keypadListener);
        keyFive.setOnClickListener(keypadListener);
        keySix.setOnClickListener(keypadListener);
        keySeven.setOnClickListener(keypadListener);
        keyEight.setOnClickListener(keypadListener);
        keyNine.setOnClickListener(keypadListener);
        keyC.setOnClickListener(keypadListener);
        keyZero.setOnClickListener(keypadListener);
        plusButton.setOnClickListener(keypadListener);

        titleView.setText(getString(R.string.refund_amount_text));
    }

    public final void openFailureScreen() {
        // The failure screen gets the transaction type and the current message.
        Intent toFailureScreen = new Intent(this, AppTransactionFailureActivity.class);
        toFailureScreen.putExtra("transaction_type", transactionType);
        toFailureScreen.putExtra("message", message);
        startActivity(toFailureScreen);
    }

}
