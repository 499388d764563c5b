/*
 * Sends a login request and hands back a LiveData at once; callers observe it for the outcome
 * instead of reading it on return.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.card.logout.LogoutDebugHandler;
import app.card.logout.LogoutResponseParser;
import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;
import app.ui.main.BaseApplication;
import app.ui.main.LogoutViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewModel extends LogoutViewModel {

    public final Application application;

    public LoginViewModel(Application application) {
        super(application);
        this.application = application;
    }

    /**
     * Posts the credentials and this device's details to getBaseUrl() + "login". The reply is
     * read into UserInfo.
     */
    public MutableLiveData<ApiResult> login(String username, String password) {
        MutableLiveData<ApiResult> result = new MutableLiveData<>();
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            ((BaseApplication) application).getDeviceInfo().toJson(params);
        } catch (JSONException e) {
            // The exception is only printed, and the request below is still posted with the fields
            // put before the failure.
            e.printStackTrace();
        }
        // result is returned right away; the handler built here is given result, so any reply
        // reaches callers through it.
        new HttpClient().postRequest(ApiConfig.INSTANCE.getBaseUrl() + "login", params,
                new LogoutDebugHandler(new LogoutResponseParser(), result));
        return result;
    }
}
