package app.viewmodel;

import a.i.p;

import android.app.Application;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.mobile.client.api.transaction.EmailReceiptParser;
import app.mobile.client.api.transaction.EmailSendCallback;
import app.ui.main.LogoutViewModel;
import app.network.HttpClient;

import org.json.JSONObject;

/**
 * Handles sending email receipt
 */
public class EmailReceiptViewModel extends LogoutViewModel {

    public EmailReceiptViewModel(Application application) {
        super(application);
    }

    public p<ApiResult> sendEmailReceipt(JSONObject params) {
        EmailReceiptParser parser = new EmailReceiptParser();
        p<ApiResult> resultDeferred = new p<>();

        String endpoint = ApiConfig.INSTANCE.getBaseUrl() + "email_receipt";
        new HttpClient().postRequest(endpoint, params, new EmailSendCallback(parser, resultDeferred));

        return resultDeferred;
    }
}
