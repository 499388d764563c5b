package app.viewmodel;

import a.i.p;

import android.app.Application;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.transaction.MessageResultParser;
import app.network.transaction.MessageResponseCallback;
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
        MessageResultParser parser = new MessageResultParser();
        p<ApiResult> resultDeferred = new p<>();

        String endpoint = ApiConfig.INSTANCE.getBaseUrl() + "email_receipt";
        new HttpClient().postRequest(endpoint, params, new MessageResponseCallback(parser, resultDeferred));

        return resultDeferred;
    }
}
