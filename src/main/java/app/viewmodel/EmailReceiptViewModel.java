/*
 * View model that posts receipt email parameters to the API's email_receipt endpoint.
 * sendEmailReceipt returns an empty MutableLiveData at once; MessageResponseCallback fills it
 * later through MessageResultParser when the HttpClient request finishes, so observers must wait
 * for a value.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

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

    public MutableLiveData<ApiResult> sendEmailReceipt(JSONObject params) {
        MessageResultParser parser = new MessageResultParser();
        MutableLiveData<ApiResult> resultDeferred = new MutableLiveData<>();

        String endpoint = ApiConfig.INSTANCE.getBaseUrl() + "email_receipt";
        new HttpClient().postRequest(endpoint, params, new MessageResponseCallback(parser, resultDeferred));

        return resultDeferred;
    }
}
