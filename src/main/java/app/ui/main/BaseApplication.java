package app.ui.main;

import android.app.Application;

import app.core.ApiConfig;
import app.network.ApiRequest;
import app.network.DeviceInfo;
import app.network.UserInfo;

/**
 * Keeps session, card config and device info for the life of the process. Only deviceInfo is set at
 * start; session and cardConfig stay null until their setters are called.
 */
public class BaseApplication extends Application {

    public UserInfo session;
    public ApiRequest cardConfig;
    public DeviceInfo deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        deviceInfo = new DeviceInfo(this);
        // Application.onCreate runs before any activity, so the messages are loaded before the
        // first screen appears.
        ApiConfig.INSTANCE.loadMessages(this);
    }

    public void setCardConfig(ApiRequest config) {
        this.cardConfig = config;
    }

    public void setSession(UserInfo session) {
        this.session = session;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ApiRequest getCardConfig() {
        return cardConfig;
    }

    public UserInfo getSession() {
        return session;
    }
}
