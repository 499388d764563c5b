package app.ui.main;

import a.i.a_2;
import a.i.p;

import android.app.Application;

import app.card.logout.LogoutCallbackHandler;
import app.card.logout.LogoutRequestParser;
import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class LogoutViewModel extends a_2 {

    public LogoutViewModel(Application application) {
        super(application);
    }

    /**
     * Posts params to getBaseUrl() + "logout". LogoutCallbackHandler passes SUCCESS to the
     * returned result for any reply.
     */
    public p<ApiResult> logout(JSONObject params){
        LogoutRequestParser parser = new LogoutRequestParser();
        p<ApiResult> result = new p<>();
        String logoutUrl = ApiConfig.INSTANCE.getBaseUrl() + "logout";

        HttpClient client = new HttpClient();
        client.postRequest(logoutUrl, params, new LogoutCallbackHandler(parser, result));

        return result;
    }
}
