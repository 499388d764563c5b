/*
 * Posts the given JSON params to the base URL plus "logout". Returns a new LiveData that
 * LogoutCallbackHandler fills with SUCCESS once any reply arrives.
 */
package app.ui.main;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.card.logout.LogoutCallbackHandler;
import app.card.logout.LogoutRequestParser;
import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class LogoutViewModel extends AndroidViewModel {

    public LogoutViewModel(Application application) {
        super(application);
    }

    /**
     * Each call makes its own LiveData, so observers of an earlier call never see a later logout.
     */
    public MutableLiveData<ApiResult> logout(JSONObject params){
        LogoutRequestParser parser = new LogoutRequestParser();
        MutableLiveData<ApiResult> result = new MutableLiveData<>();
        String logoutUrl = ApiConfig.INSTANCE.getBaseUrl() + "logout";

        HttpClient client = new HttpClient();
        client.postRequest(logoutUrl, params, new LogoutCallbackHandler(parser, result));

        return result;
    }
}
