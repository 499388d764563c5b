/*
 * Collects card and billing details for a credit-card sale, either typed in or read by a card
 * swiper, and moves the sale through a chain of server and gateway calls. A swipe arrives in
 * onTransaction, which fills the fields and hex track data, reads the rest of the form and calls
 * submitTransaction. That records the transaction through ProcessViewModel, and
 * CreditCardSaleResultCallback handles the result. Static helpers let the listener and callback
 * classes drive the later steps: submitSaleRequest sends a form-encoded request to the gateway,
 * reportTransaction posts the gateway outcome back, and startSignature or launchFailureScreen ends
 * the attempt. The swiper is tied to the lifecycle: onStart registers this screen and starts
 * swiping, onStop stops and unregisters it, and ignoreNextStop keeps a USB reader running across
 * one screen change.
 */
package com.brirato.brirato.activities.creditcard;

import androidx.lifecycle.ViewModelProviders;

import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.creditcard.listeners.CardInfoResultHandler;
import app.creditcard.listeners.CardInfoUpdateHandler;
import app.creditcard.listeners.CardNumberFormatWatcher;
import app.creditcard.listeners.CreditCardInfoSubmitListener;
import app.creditcard.listeners.CreditCardPickerListener;
import app.creditcard.listeners.CreditCardSaleResultCallback;
import app.creditcard.listeners.ErrorMessageRunnable;
import app.creditcard.listeners.KeyboardDismissTouchListener;
import app.creditcard.listeners.ShowMessageRunnable;
import app.network.ApiRequest;
import app.network.UserInfo;
import app.receipt.util.CardUtils;
import app.swiper.SwiperListener;
import app.swiper.SwiperSettings;
import app.tlv.AudioConfig;
import app.tlv.ReaderResult;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;
import app.viewmodel.ProcessViewModel;

import com.brirato.brirato.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCreditCardInfoActivity extends MainActivity implements SwiperListener {
    // Elements
    public String totalAmount;
    public String description;
    public EditText swipeText;
    public EditText expiryText;
    public EditText cvvText;
    public EditText cardHolderText;
    public EditText streetText;
    public EditText cityText;
    public EditText zipText;
    public EditText phoneText;
    public UserInfo merchantConfig;
    public ProcessViewModel transactionViewModel;
    public boolean isUsCountry = false;
    public boolean isSwiped;
    /**
     * cardType stays other until a swipe or a setCardType call changes it.
     */
    public AppLogger.CardType cardType = AppLogger.CardType.other;
    public AppLogger.EntryMethod entryMethod;
    public String errorMessage = "";

    // Members
    public String cardNumber = "";
    public String cvvNumber = "";
    public String expiryDate = "";
    public String customerName = "";
    public String customerStreet = "";
    public String customerCity = "";
    public String countryName = "";
    public String countryCode = "";
    public String stateName = "";
    public String stateCode = "";
    public String zipCode = "";
    public String customerPhone = "";
    public ScrollView scrollView;
    public TextView countryText;
    public TextView stateText;
    public EditText stateEditText;
    public TextView swiperStatusText;
    /**
     * These request codes, together with failureRequestCode, tell the results apart in
     * onActivityResult.
     */
    private static final int CODE_SIGNATURE_ACTIVITY = 201;
    public static final int CODE_STATE_ACTIVITY = 203;
    public static final int CODE_COUNTRY_ACTIVITY = 204;
    public String encryptedData = "";
    public String trackData = "";
    public String track1Data = "";
    public String track2Data = "";
    public String securityInfo = "";
    public int failureRequestCode = 300;
    /**
     * This is set after a swipe, just before the signature or failure screen opens. On a USB
     * reader, the next onStop then skips tryToStopSwipe once and clears the flag.
     */
    public boolean ignoreNextStop = false;

    // Android Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_credit_card_info_layout);

        transactionViewModel = ViewModelProviders.of(this).get(ProcessViewModel.class);
        // onCreate reads swiperContext and the session's country and state without null checks, so
        // both must exist when this screen opens.
        merchantConfig = swiperContext.getSession();
        isSwiped = false;
        entryMethod = AppLogger.EntryMethod.keyed;
        // The amount and description from the launching intent pass unchanged to the server
        // record, the gateway request and the signature screen.
        totalAmount = getIntent().getStringExtra("total_amount");
        description = getIntent().getStringExtra("description");

        swipeText = (EditText) findViewById(R.id.id_credit_sale_info_swipe_text);
        expiryText = (EditText) findViewById(R.id.id_credit_sale_info_mmyy_text);
        cvvText = (EditText) findViewById(R.id.id_credit_sale_info_cvv_text);
        cardHolderText = (EditText) findViewById(R.id.id_credit_sale_info_cardholder_text);
        streetText = (EditText) findViewById(R.id.id_credit_sale_info_street_text);
        cityText = (EditText) findViewById(R.id.id_credit_sale_info_city_text);
        countryText = (TextView) findViewById(R.id.id_credit_sale_info_country_text);
        stateText = (TextView) findViewById(R.id.id_credit_sale_info_state_text);
        stateEditText = (EditText) findViewById(R.id.id_state_edittext);
        zipText = (EditText) findViewById(R.id.id_credit_sale_info_zipcode_text);
        phoneText = (EditText) findViewById(R.id.id_credit_sale_info_phone_text);
        scrollView = (ScrollView) findViewById(R.id.id_scroll_view_cc_info);
        swiperStatusText = (TextView) findViewById(R.id.id_swiper_status_text);

        findViewById(R.id.id_credit_sale_info_authorize_card_text).setOnClickListener(authorizeClickListener);
        stateText.setOnClickListener(countryStateClickListener);
        countryText.setOnClickListener(countryStateClickListener);

        swipeText.addTextChangedListener(swipeTextWatcher);
        phoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        scrollView.setOnTouchListener(scrollTouchListener);

        // COUNTRY_CODES and COUNTRY_NAMES are parallel arrays: the merchant's code is found in
        // one, and the name at the same index is used. An empty country defaults to United States.
        // isUsCountry is true only for the exact code "US", so "CA" leaves it false.
        if (merchantConfig.country.length() > 0) {
            List<String> countryList = Arrays.asList(AppLogger.COUNTRY_CODES);
            int countryIdx = countryList.indexOf(merchantConfig.country);
            countryName = AppLogger.COUNTRY_NAMES[countryIdx];
            countryCode = merchantConfig.country;

            if (countryCode.equals("US")) {
                isUsCountry = true;
            }
        } else {
            countryName = "United States";
            countryCode = "US";
            isUsCountry = true;
        }

        // The state uses the same parallel-array lookup. An empty state leaves stateName and
        // stateCode empty.
        if (merchantConfig.state.length() > 0) {
            List<String> stateList = Arrays.asList(AppLogger.STATE_CODES);
            int stateIdx = stateList.indexOf(merchantConfig.state);
            stateName = AppLogger.STATE_NAMES[stateIdx];
            stateCode = merchantConfig.state;
        }

        titleView.setText(getString(R.string.credit_card_info_text));
    }

    public TextWatcher swipeTextWatcher = new CardNumberFormatWatcher(this);

    /**
     * For the US, the picker text is shown, the free-text field is hidden, and the picker shows
     * the chosen name or "State". Elsewhere the two swap, and stateName is cleared so that
     * readFormFields takes the typed value. This runs on every resume and after the country picker
     * returns.
     */
    public final void refreshFormState() {
        if (isUsCountry) {
            stateText.setVisibility(View.VISIBLE);
            stateEditText.setVisibility(View.GONE);
            String st = !stateName.equals("") ? stateName : "State";
            stateText.setHint("State");
            stateText.setText(st);
        } else {
            stateText.setVisibility(View.GONE);
            stateEditText.setVisibility(View.VISIBLE);
            stateName = "";
        }
        String cName = countryName;
        countryText.setText(cName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering as the secondary listener routes swiper events here, and the current status
        // message is shown before swiping starts.
        swiperContext.setSecondaryListener(this);
        onError(swiperContext.getStatusMessage());
        trySwipe();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        refreshFormState();
    }

    @Override
    public void onStop() {
        super.onStop();
        SwiperSettings swiperSettings = SwiperSettings.getInstance();
        SwiperSettings.SwiperType swiperType = swiperSettings.getSwiperType(this);
        // Only a USB reader honours ignoreNextStop. For any other reader the swipe is always
        // stopped and the flag is left as it is.
        boolean isUsb = swiperType == SwiperSettings.SwiperType.usb;

        if (isUsb && ignoreNextStop) {
            ignoreNextStop = false;
        } else {
            swiperContext.tryToStopSwipe();
        }
        // With the listener cleared, a later onStopped no longer matches this activity, so
        // trySwipe is not restarted while the screen is stopped.
        swiperContext.setSecondaryListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_SIGNATURE_ACTIVITY) {
            // return from signature
        } else if (requestCode == CODE_COUNTRY_ACTIVITY && resultCode == RESULT_OK) {
            // reload ui
            countryName = data.getStringExtra("result");
            countryCode = data.getStringExtra("result_code");
            // Here the US test matches the name against "United States", while onCreate compares
            // the code with "US".
            isUsCountry = countryName.contains("United States");
            refreshFormState();
        } else if (requestCode == CODE_STATE_ACTIVITY && resultCode == RESULT_OK) {
            stateName = data.getStringExtra("result");
            stateCode = data.getStringExtra("result_code");

        } else if (requestCode == failureRequestCode) {
            // When the failure screen returns after a swipe, the swiped card fields are blanked
            // and isSwiped is reset. Typed entries are kept.
            if (isSwiped) {
                swipeText.setText("");
                expiryText.setText("");
                cardHolderText.setText("");
                isSwiped = false;
            }
        }
    }

    @Override
    public void onMessage(String argMessage) {
        // runOnUiThread runs the runnable at once when already on the main thread, and otherwise
        // posts it there.
        runOnUiThread(new ShowMessageRunnable(this, argMessage));

    }

    @Override
    public void onError(String message) {
        runOnUiThread(new ErrorMessageRunnable(this, message));
    }

    @Override
    public void onStopped() {
        // The swipe restarts only while this activity is still the registered secondary listener,
        // which onStop clears.
        if (swiperContext != null && swiperContext.getSecondaryListener() != null) {
            if (swiperContext.getSecondaryListener().equals(this)) {
                trySwipe();
            }
        }
    }

    @Override
    public boolean requestSwiperPermissions(SwiperSettings.SwiperType argType) {
        return false;
    }

    @Override
    public void onStatus(AudioConfig audioConfig) {

    }

    @Override
    public void onTransaction(ReaderResult model, String cardNumber, String date, String cardHolder) {

        isSwiped = true;
        // A swipe overrides whatever was typed and marks the entry method as swiped.
        entryMethod = AppLogger.EntryMethod.swiped;

        swipeText.setText(cardNumber);
        this.cardNumber = cardNumber;
        this.expiryDate = date;
        this.cardType = app.receipt.util.CardUtils.INSTANCE.detectCardType(cardNumber);
        String security;

        cardHolderText.setText(cardHolder);
        this.customerName = cardHolder;
        expiryText.setText(date);

        // Cleared first so that track and security data from an earlier swipe are not resent when
        // this swipe lacks them.
        track1Data = "";
        track2Data = "";
        encryptedData = "";
        securityInfo = "";
        if (model.encTrack1 != null) {
            byte[] track1 = model.encTrack1;
            track1Data = app.receipt.util.CardUtils.toHex(track1);
        }
        if (model.encTrack2 != null) {
            byte[] track2 = model.encTrack2;
            track2Data = app.receipt.util.CardUtils.toHex(track2);
        }

        if (model.encTrack3 != null) {
            byte[] encryptedBytes = model.encTrack3;
            encryptedData = app.receipt.util.CardUtils.toHex(encryptedBytes);
        }

        if (model.keySerial != null) {
            byte[] securityBytes = model.keySerial;
            security = app.receipt.util.CardUtils.toHex(securityBytes);
            this.securityInfo = security;
        }

        // A swipe submits straight away without the authorise tap, so the street, city, state, zip
        // and phone are read from the form here.
        this.readFormFields();
        this.submitTransaction(AppLogger.TransactionType.cc_sale);
    }

    public void submitTransaction(AppLogger.TransactionType argTrans) {

        showLoadingProgress();

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("app_user_id", this.merchantConfig.appUserId);
            postJson.put("session_id", this.merchantConfig.sessionId);
            postJson.put("description", this.description);
            postJson.put("transaction_type", argTrans);
            postJson.put("total_amount", this.totalAmount);
            // The server record gets the number after CardUtils.maskNumber has been applied with
            // the swiped flag, while cardNumber itself keeps the value as entered.
            postJson.put("card_number", app.receipt.util.CardUtils.INSTANCE.maskNumber(this.cardNumber, this.isSwiped));
            postJson.put("cc_type", this.cardType);
            postJson.put("cc_expiration_date", this.expiryDate);
            postJson.put("cc_method", this.entryMethod);
            postJson.put("customer_name", this.customerName);
            postJson.put("customer_street", this.customerStreet);
            postJson.put("customer_city", this.customerCity);
            // US customers send the picker's state code, and other countries send the typed state
            // name.
            String st = this.isUsCountry ? this.stateCode : this.stateName;
            postJson.put("customer_state", st);
            postJson.put("customer_country", this.countryCode);
            postJson.put("customer_zip", this.zipCode);
            postJson.put("customer_phone", this.customerPhone);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The observer follows this activity's lifecycle, and the callback is told which
        // transaction type was submitted.
        transactionViewModel.insertTransaction(postJson).observe(this, new CreditCardSaleResultCallback(this, argTrans));

    }

    // Helper Methods
    public final void trySwipe() {
        boolean isConnected = swiperContext.isConnectedToSwiper();
        // When no reader is connected, this call only starts connecting and does not begin a
        // swipe. The next onStart or onStopped calls trySwipe again.
        if (isConnected) {
            Log.e("SWIPER_LOG", "tryToSwipe");
            swiperContext.startSwiping(totalAmount);
        } else {
            swiperContext.connectToSwiper();
        }
    }

    public final void openStatePicker(String argTitle, Boolean argIsCountry, int argRequestCode) {
        Intent intent = new Intent(AppCreditCardInfoActivity.this, AppSelectStateActivity.class);
        intent.putExtra("is_country", argIsCountry);
        intent.putExtra("value", argTitle);
        startActivityForResult(intent, argRequestCode);
    }

    public final void readFormFields() {
        this.customerStreet = streetText.getText().toString().trim();
        this.customerCity = cityText.getText().toString().trim();
        if (!this.isUsCountry) {
            // For the US, stateName keeps the picker's choice. Elsewhere, the typed text replaces
            // it.
            stateName = stateEditText.getText().toString().trim();
        }
        this.zipCode = zipText.getText().toString().trim();
        this.customerPhone = phoneText.getText().toString().trim();
    }

    public static void submitSaleRequest(AppCreditCardInfoActivity activity) {
        ApiRequest config = activity.swiperContext.getTransaction();
        String transType = AppLogger.TransType.sale.toString();
        String un = activity.merchantConfig.bridgepayUserName;
        String pw = activity.merchantConfig.bridgepayPassword;
        String request;
        // A swiped request leaves CardNum, ExpDate, NameOnCard and CVNum empty and carries the
        // card data as XML inside ExtData. That XML holds the transaction id, SecurityInfo, track1
        // and track2 joined in one Track1 element, and SecureFormat SecureMag. A keyed request
        // fills the card fields, and its ExtData holds only the transaction id.
        if (activity.isSwiped) {
            String ext = "<TransactionID>" + config.transactionId + "</TransactionID>";
            ext = ext + "<SecurityInfo>" + activity.securityInfo + "</SecurityInfo>";
            ext = ext + "<Track1>" + activity.track1Data + activity.track2Data + "</Track1>"
                    + "<SecureFormat>SecureMag</SecureFormat>";

            request = String.format("UserName=%s&Password=%s&TransType=%s&CardNum=&ExpDate=&Amount=%s&MagData=&NameOnCard=&InvNum=&PNRef=&Zip=&Street=&CVNum=&ExtData=%s", formEncode(un), formEncode(pw), formEncode(transType), formEncode(activity.totalAmount), formEncode(ext));

        } else {
            String ext = "<TransactionID>" + config.transactionId + "</TransactionID>";
            String name;
            try {
                // The name is encoded directly with UTF-8. It falls back to an empty name if
                // encoding throws.
                name = URLEncoder.encode(activity.customerName, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                name = "";
            }

            request = String.format("UserName=%s&Password=%s&TransType=%s&CardNum=%s&ExpDate=%s&Amount=%s&MagData=&NameOnCard=%s&InvNum=&PNRef=&Zip=&Street=&CVNum=%s&ExtData=%s", formEncode(un), formEncode(pw), formEncode(transType), formEncode(activity.cardNumber), formEncode(activity.expiryDate), formEncode(activity.totalAmount), name, formEncode(activity.cvvNumber), formEncode(ext));
        }

        // The gateway result goes to CardInfoResultHandler while this activity is at least
        // started.
        activity.transactionViewModel.sendToGateway(request, config).observe(activity, new CardInfoResultHandler(activity));
    }

    static String formEncode(String value) {
        try {
            // String.valueOf turns a null into the text "null" before encoding. URLEncoder turns
            // spaces into '+' and percent-escapes reserved characters, so "a b&c" becomes
            // "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void startSignature(ApiRequest config) {
        if (isSwiped) {
            // This is set before finish() triggers onStop, so a USB reader is not stopped while
            // moving to the signature screen.
            ignoreNextStop = true;
        }

        Intent intent = new Intent(this, AppSignatureActivity.class);
        intent.putExtra("total_amount", String.valueOf(totalAmount));
        intent.putExtra("description", description);
        intent.putExtra("card_number", cardNumber);
        intent.putExtra("cvv_number", cvvNumber);
        intent.putExtra("expiry_date", expiryDate);
        intent.putExtra("name", customerName);
        intent.putExtra("street", customerStreet);
        intent.putExtra("city", customerCity);
        intent.putExtra("country", countryName);
        intent.putExtra("state", stateName);
        intent.putExtra("zipcode", zipCode);
        intent.putExtra("encrypted", encryptedData);
        intent.putExtra("trackdata", trackData);
        intent.putExtra("isSwiper", isSwiped);
        String refn = config.pnRef;
        // The gateway's pnRef travels to the signature screen as "reference".
        intent.putExtra("reference", refn);

        // "card_image" holds the logo Bitmap of the swiped card type or of the type the typed number shows.
        if (isSwiped) {
            Bitmap logo = CardUtils.INSTANCE.cardLogo(cardType, getResources());
            intent.putExtra("card_image", logo);
        }else{
            AppLogger.CardType detectedType = CardUtils.INSTANCE.detectCardType(cardNumber);
            intent.putExtra("card_image", CardUtils.INSTANCE.cardLogo(detectedType, getResources()));
        }

        startActivityForResult(intent, CODE_SIGNATURE_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // finish() closes this form, so going back from the signature screen does not return to
        // it.
        finish();
    }

    public static void launchFailureScreen(AppCreditCardInfoActivity argThis) {
        if (argThis.isSwiped) {
            argThis.ignoreNextStop = true;
        }

        // Unlike startSignature, this screen stays open. The failure screen's result comes back
        // under failureRequestCode, where onActivityResult clears the swiped fields.
        Intent intent = new Intent(argThis, AppTransactionFailureActivity.class);
        intent.putExtra("transaction_type", AppLogger.TransactionType.cc_sale);
        intent.putExtra("message", argThis.errorMessage);
        argThis.startActivityForResult(intent, argThis.failureRequestCode);
    }

    public static void handleTransactionResult(AppCreditCardInfoActivity argThis, ApiRequest config) {
        argThis.reportTransaction(config);
    }

    public final void reportTransaction(ApiRequest config) {
        String transactionSuccess = "";
        String bridgePayErrorCode = "";
        String errorStr = "";
        JSONObject postJson = new JSONObject();
        // An approved result reports success with empty error fields. Otherwise the result code
        // and message are copied: an empty message gives unknown, and any other message gives
        // failure.
        if (config.approved) {
            transactionSuccess = AppLogger.ResultStatus.success.toString();
        } else {
            bridgePayErrorCode = config.resultCode;
            errorStr = config.responseMessage;
            AppLogger.ResultStatus status = errorStr.isEmpty() ? AppLogger.ResultStatus.unknown : AppLogger.ResultStatus.failure;
            transactionSuccess = status.toString();
        }

        try {
            postJson.put("app_user_id", merchantConfig.appUserId);
            postJson.put("session_id", merchantConfig.sessionId);
            postJson.put("transaction_success", transactionSuccess);
            postJson.put("transaction_type", config.transactionType.toString());
            postJson.put("cp_transaction_id", config.transactionId);
            postJson.put("bridgepay_authorization_code", config.authCode);
            postJson.put("bridgepay_error_code", bridgePayErrorCode);
            postJson.put("bridgepay_full_string", config.encodedParams);
            postJson.put("bridgepay_host_code", config.hostCode);
            postJson.put("bridgepay_PNRef_reference_number", config.pnRef);
            postJson.put("bridgepay_status_message", config.responseMessage);
            // error_code repeats bridgepay_error_code, so both are empty for an approved result.
            postJson.put("error_code", bridgePayErrorCode);
            postJson.put("error_string", errorStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        transactionViewModel.updateTransaction(postJson).observe(this, new CardInfoUpdateHandler(this, config));
    }

    public View.OnClickListener authorizeClickListener = new CreditCardInfoSubmitListener(this);
    public View.OnClickListener countryStateClickListener = new CreditCardPickerListener(this);
    public View.OnTouchListener scrollTouchListener = new KeyboardDismissTouchListener(this);

    public static boolean validateInputs(AppCreditCardInfoActivity argThis) {
        boolean isValid = true;
        String message = null;

        // The checks run in the order card number, expiry date, holder name, and only the first
        // missing item is reported.
        if (argThis.cardNumber == null || argThis.cardNumber.length() <= 0) {
            message = "Please enter a valid Card No";
        } else if (argThis.expiryDate == null || argThis.expiryDate.length() <= 0) {
            message = "Please enter expiry Date";
        } else if (argThis.customerName == null || argThis.customerName.length() <= 0) {
            message = "Please enter the Card Holder's Name";
        } else {
            String expDate = argThis.expiryDate;
            boolean isValidDate = false;
            // The expiry must be four characters in MMYY form with a month from 1 to 12. It is
            // compared as year*12+month against the current date. With year digits 30 and month 6,
            // the current value is 366, so "0630" (366) passes and "0530" (365) is rejected.
            if (expDate.length() == 4){
                String month = expDate.substring(0, 2);
                String yrs = expDate.substring(2);

                int iMonth = Integer.valueOf(month);
                int iYr = Integer.valueOf(yrs);

                if (iMonth > 0 && iMonth < 13) {

                    Calendar now = Calendar.getInstance();
                    int yrStart = now.get(Calendar.YEAR) % 100;
                    int currDate = yrStart * 12 + (now.get(Calendar.MONTH) + 1);
                    int cardDate = iYr * 12 + iMonth;

                    if (cardDate >= currDate) {
                        isValidDate = true;
                    }
                }
            }
            if (!isValidDate) message = "Expiration Date is not in a valid format";
        }

        if (message != null) {
            isValid = false;
            // The first failure is shown in an alert, and the method returns false.
            argThis.showAlert(null, message, false);
        }
        return isValid;
    }

    public static void readForm(AppCreditCardInfoActivity argThis) {
        argThis.readFormFields();
    }

    public static TextWatcher getSwipeTextWatcher(AppCreditCardInfoActivity activity) {
        return activity.swipeTextWatcher;
    }

    public static AppLogger.CardType setCardType(AppCreditCardInfoActivity activity, AppLogger.CardType type) {
        activity.cardType = type;
        return type;
    }

    public static void showPicker(AppCreditCardInfoActivity activity, String value, Boolean isCountry, int code) {
        activity.openStatePicker(value, isCountry, code);
    }

    public static boolean setSwiped(AppCreditCardInfoActivity activity, boolean swiped) {
        activity.isSwiped = swiped;
        return swiped;
    }

    public static EditText getSwipeText(AppCreditCardInfoActivity activity) {
        return activity.swipeText;
    }

    public static TextView getSwiperStatusText(AppCreditCardInfoActivity activity) {
        return activity.swiperStatusText;
    }

    public static EditText getCvvText(AppCreditCardInfoActivity activity) {
        return activity.cvvText;
    }

    public static EditText getExpiryText(AppCreditCardInfoActivity activity) {
        return activity.expiryText;
    }

    public static EditText getCardHolderText(AppCreditCardInfoActivity activity) {
        return activity.cardHolderText;
    }

}
