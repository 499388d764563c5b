package app.ui.main;

import android.app.Application;

import app.core.ApiConfig;
import app.network.ApiRequest;
import app.network.DeviceInfo;
import app.network.UserInfo;

/**
 * Keeps session, current transaction and device info for the life of the process. Only
 * deviceInfo is set at start; session and transaction stay null until their setters are called.
 */
public class BaseApplication extends Application {

    public UserInfo session;
    public ApiRequest transaction;
    public DeviceInfo deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        deviceInfo = new DeviceInfo(this);
        // Application.onCreate runs before any activity, so the messages are loaded before the
        // first screen appears.
        ApiConfig.INSTANCE.loadMessages(this);
    }

    public void setTransaction(ApiRequest transaction) {
        this.transaction = transaction;
    }

    public void setSession(UserInfo session) {
        this.session = session;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ApiRequest getTransaction() {
        return transaction;
    }

    public UserInfo getSession() {
        return session;
    }
}
