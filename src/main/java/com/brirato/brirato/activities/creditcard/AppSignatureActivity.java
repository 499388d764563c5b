/*
 * Collects the customer's signature for an approved card sale, showing the amount, the last four
 * card digits, the holder name and the card logo. submitSignature sends the drawn image to the
 * payment processor as form data tied to the sale by its PNRef, with SignatureResultCallback
 * handling the reply. sendSignature stores the signature on the backend record as a PNG data URI,
 * and finishWithReceipt opens the receipt screen with it. The session and the sale result come
 * from swiperContext in onCreate, and submitSignature must run before finishWithReceipt because it
 * fills signatureData, which the receipt receives.
 */
package com.brirato.brirato.activities.creditcard;

import androidx.lifecycle.ViewModelProviders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.creditcard.listeners.SignatureClearListener;
import app.creditcard.listeners.SignatureResultCallback;
import app.creditcard.listeners.SignatureSaveListener;
import app.creditcard.listeners.SignatureSavedCallback;
import app.network.ApiRequest;
import app.network.UserInfo;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;
import app.ui.signature.SignatureView;
import app.viewmodel.SignatureViewModel;

import com.brirato.brirato.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSignatureActivity extends MainActivity {


    public SignatureView signatureView;
    public TextView amountView, cardNumberView, cardHolderView;
    public ImageView cardLogoView;

    public String totalAmount, cardNumber, cardName, signatureData;
    public Bitmap cardImage;

    public SignatureViewModel signatureService;

    public UserInfo session;
    public ApiRequest transactionResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_signature_layout);

        signatureService = ViewModelProviders.of(this).get(SignatureViewModel.class);

        session = swiperContext.getSession();
        // The sale result whose pnRef links the signature and the receipt to the transaction.
        transactionResult = swiperContext.getTransaction();

        getSupportActionBar().hide();

        totalAmount = getIntent().getStringExtra("total_amount");
        cardNumber = getIntent().getStringExtra("card_number");
        cardName = getIntent().getStringExtra("name");
        getIntent().getStringExtra("reference");
        cardImage = getIntent().getParcelableExtra("card_image");

        amountView = (TextView) this.findViewById(R.id.id_signature_amount_text);
        ImageView logoImage = (ImageView) this.findViewById(R.id.id_logo_image);
        cardNumberView = (TextView) this.findViewById(R.id.id_signature_card_number);
        cardHolderView = (TextView) this.findViewById(R.id.id_signature_card_holder);
        cardLogoView = (ImageView) this.findViewById(R.id.id_signature_credit_card_logo);
        ImageView closeBtn = (ImageView) this.findViewById(R.id.id_signature_cross_icon);
        Button continueButton = (Button) this.findViewById(R.id.id_signature_continue_button);
        RelativeLayout signatureContainer = (RelativeLayout) this.findViewById(R.id.id_signature_container);

        // The drawing surface is made in code and added to the container from the layout.
        signatureView = new SignatureView(this, null);
        signatureContainer.addView(signatureView);

        // A missing card image leaves the layout's default logo in place.
        if (cardImage != null) {
            cardLogoView.setImageBitmap(cardImage);
        }

        closeBtn.setOnClickListener(new SignatureClearListener(this));

        // totalAmount is shown as passed, with only a dollar sign added in front.
        amountView.setText("$" + totalAmount);


        // A non-empty number is assumed to have at least four characters; 4111111111111111 shows
        // 1111, and an empty one leaves the field untouched.
        if (cardNumber.length() > 0) {
            cardNumberView.setText(cardNumber.subSequence(cardNumber.length() - 4, cardNumber.length()));
        }

        cardHolderView.setText(cardName);

        continueButton.setOnClickListener(continueClickListener);

        logoImage.setImageBitmap(session.logo);
    }

    /**
     * Built during construction, so it exists before onCreate attaches it to the continue button.
     */
    public View.OnClickListener continueClickListener = new SignatureSaveListener(this);

    public static SignatureView getSignatureView(AppSignatureActivity instance) {
        return instance.signatureView;
    }

    public static String getSignatureData(AppSignatureActivity instance) {
        return instance.signatureData;
    }

    public static ApiRequest getTransactionResult(AppSignatureActivity instance) {
        return instance.transactionResult;
    }

    public static void submitSignature(AppSignatureActivity activity) {
        activity.showLoadingProgress();

        String signature = "";
        // If nothing was drawn the signature stays an empty string and the request is still sent.
        if (activity.signatureView.hasSignature()) {
            signature = activity.signatureView.getSignature(activity.signatureView);
        }

        // Stored on the activity so finishWithReceipt can pass the same image to the receipt.
        activity.signatureData = signature;

        // PNRef from the sale result ties this signature to that transaction. Each value is
        // URL-encoded, so the base64 signature's "+" is not read as a space.
        String postData = String.format("UserName=%s&Password=%s&SignatureType=Receipt1&SignatureData=%s&PNRef=%s&Result=&AuthCode=&ExtData=",
                AppCreditCardInfoActivity.formEncode(activity.session.bridgepayUserName),
                AppCreditCardInfoActivity.formEncode(activity.session.bridgepayPassword),
                AppCreditCardInfoActivity.formEncode(activity.signatureData),
                AppCreditCardInfoActivity.formEncode(activity.transactionResult.pnRef));

        activity.signatureService.processSignature(postData).observe(activity, new SignatureResultCallback(activity));
    }

    /**
     * Called with the raw base64 text and the backend transaction id, for example from a callback
     * after the processor replies.
     */
    public void sendSignature(String signature, String transactionId) {
        String signatureData = "";
        if (signature.length() > 0) {
            // Example: signature abc becomes data:image/png;base64,abc; an empty signature is sent
            // as an empty string, not a bare prefix.
            signatureData = "data:image/png;base64," + signature;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_user_id", session.appUserId);
            jsonObject.put("session_id", session.sessionId);
            jsonObject.put("transaction_id", transactionId);
            jsonObject.put("signature", signatureData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoadingProgress();
        // SignatureSavedCallback receives the backend's answer to the update.
        signatureService.updateSignature(jsonObject).observe(this, new SignatureSavedCallback(this));
    }

    public void finishWithReceipt() {
        // Clears the loading indicator shown by submitSignature or sendSignature before leaving.
        hideProgress();

        Intent intent = new Intent(this, AppReceiptActivity.class);
        // Always a sale, since signatures are collected only on this path, and the reference is
        // the processor's PNRef.
        intent.putExtra("transaction_type", AppLogger.TransactionType.cc_sale);
        intent.putExtra("amount", totalAmount);
        intent.putExtra("reference", transactionResult.pnRef);
        intent.putExtra("image_64", signatureData);
        startActivity(intent);

        // Finishing removes the signature screen so Back cannot lead to signing again.
        finish();
    }
}
