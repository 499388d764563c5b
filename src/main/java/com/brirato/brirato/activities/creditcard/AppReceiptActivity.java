/*
 * Shows the result of a completed card sale, void or refund as a receipt and lets the user share
 * it, email it or go home. onCreate fills the layout from the intent extras "amount", "reference",
 * "image_64" and "transaction_type", and from the session and transaction held by swiperContext.
 * Sharing captures the receipt layout as an image and falls back to text. A successful share under
 * request code 202 returns to the home screen. Permission requests under codes 502 and 503 come
 * back through onPermissionsGranted to sharing or the email dialog, and emailReceipt posts through
 * EmailReceiptViewModel.
 */
package com.brirato.brirato.activities.creditcard;

import androidx.lifecycle.ViewModelProviders;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.network.ApiRequest;
import app.network.UserInfo;
import app.receipt.util.ReceiptFiles;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;
import app.viewmodel.EmailReceiptViewModel;

import app.image.loader.ImageLoader;
import app.creditcard.listeners.DismissDialogListener;
import app.creditcard.listeners.ReceiptButtonListener;
import app.creditcard.listeners.ReceiptEmailResultHandler;
import app.creditcard.listeners.ReceiptTextDialogListener;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppReceiptActivity extends MainActivity {

    public EmailReceiptViewModel emailViewModel;

    public LinearLayout receiptLayout;
    public TextView referenceText, amountText, timeText;

    /**
     * Chosen in onCreate from the transaction type. It stays empty for any other type and is
     * reused in the text fallback of shareReceipt.
     */
    public String statusMessage = "";
    public String amount = "";
    public String reference = "";
    /**
     * Base64 image for the signature view; null or empty means the signature view is left as it
     * is.
     */
    public String image64 = "";
    public UserInfo sessionData;
    public ApiRequest transactionResult;

    public AppLogger.TransactionType transactionType;

    public View.OnClickListener buttonClickListener = new ReceiptButtonListener(this);

    /**
     * The receipt layout is captured from its drawing cache and shared as a PNG. If saving returns
     * null, a plain-text receipt goes out through the "sms_body" and standard text extras instead.
     */
    public final void shareReceipt() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The cache must be enabled and built before getDrawingCache returns the rendered layout.
        receiptLayout.setDrawingCacheEnabled(true);
        receiptLayout.buildDrawingCache();

        Bitmap bitmap = receiptLayout.getDrawingCache();
        File receiptFile = ReceiptFiles.INSTANCE.saveReceiptBitmap(bitmap);

        if (receiptFile == null) {
            shareIntent.setType("text/plain");

            // The fallback text has five newline-separated lines: company name, reference view
            // text, status message, amount view text and time view text.
            String receiptAsString = "";
            receiptAsString += sessionData.companyName;
            receiptAsString += "\n";
            receiptAsString += referenceText.getText();
            receiptAsString += "\n";
            receiptAsString += statusMessage;
            receiptAsString += "\n";
            receiptAsString += amountText.getText();
            receiptAsString += "\n";
            receiptAsString += timeText.getText();

            // The same text goes under both keys so that it reaches apps that read either one.
            shareIntent.putExtra("sms_body", receiptAsString);
            shareIntent.putExtra(Intent.EXTRA_TEXT, receiptAsString);

        } else {
            shareIntent.setType("image/png");
            // The saved file is shared through the content URI that ReceiptFiles builds for it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, ReceiptFiles.INSTANCE.toContentUri(receiptFile, this));
        }

        try {
            // Code 202 is the code onActivityResult checks before it goes home.
            startActivityForResult(shareIntent, 202);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.device_no_text_messaging_text));
        }
    }

    public static void shareReceiptFromClick(AppReceiptActivity appReceiptActivity) {
        appReceiptActivity.shareReceipt();
    }

    /**
     * Returns whatever requestStoragePermissions returns for this code.
     */
    public static boolean hasStoragePermission(AppReceiptActivity appReceiptActivity, int requestCode) {
        return appReceiptActivity.requestStoragePermissions(requestCode);
    }

    public static void showEmailDialogFromClick(AppReceiptActivity appReceiptActivity) {
        appReceiptActivity.showEmailDialog();
    }

    public static void goHomeFromClick(AppReceiptActivity appReceiptActivity) {
        appReceiptActivity.goHome();
    }

    @Override
    public void onPermissionsDenied(String[] permissions, int requestCode) {

    }

    /**
     * Once storage is allowed, the action that was asked for under code 502 or 503 runs.
     */
    @Override
    public void onPermissionsGranted(String[] permissions, int requestCode) {
        if (requestCode == 502) {
            shareReceipt();
        } else if (requestCode == 503) {
            showEmailDialog();
        }
    }

    /**
     * Both storage permissions are listed only for codes 502 and 503, and any other code requests
     * an empty list. The request is issued under the code given, which onPermissionsGranted sees.
     */
    public final boolean requestStoragePermissions(int requestCode) {
        // Any code other than 502 or 503 leaves this list empty.
        ArrayList<String> permissions = new ArrayList<>();

        if (requestCode == 502 || requestCode == 503) {

            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        return requestPermissions(permissions, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed share (RESULT_OK under code 202) leaves the receipt; a cancelled share
        // keeps it on screen.
        if (requestCode == 202 && resultCode == RESULT_OK) {
            Intent toHomeIntent = new Intent(this, AppHomeScreenActivity.class);
            // CLEAR_TOP removes the activities above an existing home screen in the task.
            toHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(toHomeIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBackPressed() {
        goHome();
        super.onBackPressed();
    }

    public final void goHome() {
        Intent toHomeIntent = new Intent(this, AppHomeScreenActivity.class);
        // With CLEAR_TOP, SINGLE_TOP reuses the existing home instance instead of creating a new
        // one, and finish then closes the receipt.
        toHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(toHomeIntent);
        finish();
    }

    public final void showEmailDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Cash Practice");
        alertBuilder.setMessage(getString(R.string.email_receipt_confirmation_text));

        EditText editBox = new EditText(this);
        editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editBox.setHint(getString(R.string.enter_your_email_text));
        alertBuilder.setView(editBox);

        // The OK listener gets this activity and the input box, so it can read the typed address.
        alertBuilder.setPositiveButton(getString(R.string.ok_text), new ReceiptTextDialogListener(this, editBox));
        alertBuilder.setNegativeButton(getString(R.string.cancel_text), new DismissDialogListener(this));

        alertBuilder.show();
    }

    public void emailReceipt(String emailAddress) {
        JSONObject requestObject = new JSONObject();
        // A JSONException is only printed, and the request is still sent with the keys set up to
        // that point.
        try {
            requestObject.put("app_user_id", sessionData.appUserId);
            requestObject.put("session_id", sessionData.sessionId);
            requestObject.put("email_address", emailAddress);
            // The transaction id comes from the transaction held by swiperContext, not from the
            // intent extras.
            requestObject.put("transaction_id", swiperContext.getTransaction().transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loading indicator appears before the request. ReceiptEmailResultHandler receives the
        // result through a LiveData observation tied to this activity's lifecycle.
        showLoadingProgress();

        emailViewModel.sendEmailReceipt(requestObject).observe(this, new ReceiptEmailResultHandler(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_receipt_layout);

        // ViewModelProviders returns the same view model for this activity across configuration
        // changes.
        emailViewModel = ViewModelProviders.of(this).get(EmailReceiptViewModel.class);

        sessionData = swiperContext.getSession();
        transactionResult = swiperContext.getTransaction();

        amount = getIntent().getStringExtra("amount");
        reference = getIntent().getStringExtra("reference");

        image64 = getIntent().getStringExtra("image_64");
        transactionType = (AppLogger.TransactionType) getIntent().getSerializableExtra("transaction_type");

        receiptLayout = (LinearLayout) findViewById(R.id.id_receipt_layout);
        referenceText = (TextView) findViewById(R.id.id_receipt_reference_text);
        amountText = (TextView) findViewById(R.id.id_receipt_amount_text);
        timeText = (TextView) findViewById(R.id.id_reciept_time_text);

        final Button textReceiptButton = (Button) findViewById(R.id.id_text_button);
        final Button emailReceiptButton = (Button) findViewById(R.id.id_email_button);
        final Button noReceiptButton = (Button) findViewById(R.id.id_no_receipt_button);

        textReceiptButton.setOnClickListener(buttonClickListener);
        emailReceiptButton.setOnClickListener(buttonClickListener);
        noReceiptButton.setOnClickListener(buttonClickListener);

        ImageView receiptStatusImage = (ImageView) findViewById(R.id.id_receipt_payment_status_image);

        // The decode runs only for a non-empty string; otherwise the signature view keeps its
        // layout content.
        if (image64 != null && image64.length() > 0) {
            byte[] bytes = Base64.decode(image64, Base64.DEFAULT);
            Bitmap renderedImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageView signatureImage = (ImageView) findViewById(R.id.id_receipt_signature_image);
            signatureImage.setImageBitmap(renderedImage);
        }

        // The status image is the completion image for every transaction type.
        receiptStatusImage.setImageResource(R.drawable.payment_complete);

        // transactionType must be non-null here. A type other than these three leaves
        // statusMessage empty and amountText unchanged.
        if (transactionType.equals(AppLogger.TransactionType.cc_sale)) {

            statusMessage = getString(R.string.credit_card_payment_complete);
            amountText.setText(getString(R.string.final_amount_collected_text, amount));

        } else if (transactionType.equals(AppLogger.TransactionType.cc_void)) {

            statusMessage = getString(R.string.credit_card_void_complete);
            amountText.setText(getString(R.string.final_amount_voided_text, amount));

        } else if (transactionType.equals(AppLogger.TransactionType.cc_refund)) {

            statusMessage = getString(R.string.credit_card_refund_complete);
            amountText.setText(getString(R.string.final_amount_refunded_text, amount));

        }

        TextView messageText = (TextView) findViewById(R.id.id_receipt_payment_success_text);
        messageText.setText(statusMessage);

        // Company block lines: name, address, "city , state. zip", phone and website.
        String companyDetails = sessionData.getCompanyName() + "\n" + sessionData.address + "\n" + sessionData.city + " , " + sessionData.state + ". " + sessionData.zip + "\n" + sessionData.phone + "\n" + sessionData.website;
        TextView companyDetailsText = (TextView) findViewById(R.id.id_details_text);
        companyDetailsText.setText(companyDetails);

        ImageView logoImage = (ImageView) findViewById(R.id.id_reciept_logo);

        // The logo is loaded only when the session has a logo URL; otherwise the image view keeps
        // its layout content.
        if (sessionData.getLogoUrl() != null) {
            ImageLoader.with(this).get(this).load(sessionData.getLogoUrl()).into(logoImage);
        }

        // An empty reference hides the reference line; any other value is shown through the
        // reference_arg_text format.
        if (reference.equals("")) {
            referenceText.setVisibility(View.GONE);
        } else {
            referenceText.setText(getString(R.string.reference_arg_text, reference));
        }

        TextView transactionIdText = (TextView) findViewById(R.id.id_receipt_transactionid_text);
        transactionIdText.setText(getString(R.string.transaction_id_arg_text, transactionResult.transactionId));

        Calendar c = Calendar.getInstance();
        // Example: at five past noon, AM_PM is PM, HOUR is 0 and MINUTE is 5, so the time prints
        // as "12:05 pm". The minute is zero-padded, but month and day are not.
        int amPmField = c.get(Calendar.AM_PM);
        String amPm = "am";
        if (amPmField == Calendar.AM) {
            amPm = "am";
        } else {
            amPm = "pm";
        }
        // MONTH is 0-based, hence the +1. HOUR 0 is twelve o'clock.
        String formattedDate = (c.get(Calendar.MONTH) + 1) + "/"
                + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR)
                + " at " + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":"
                + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE) + " " + amPm;

        // The same text that is shown is also logged.
        AppLogger.log(formattedDate);

        timeText.setText(formattedDate);

        titleView.setText(getString(R.string.your_receipt_text));

    }

}
