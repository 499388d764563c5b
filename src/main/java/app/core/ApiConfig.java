/*
 * Holds process-wide API settings: static credentials, endpoint strings, the numeric status used
 * for failures, and two localized error texts. loadMessages fills the shared INSTANCE from string
 * resources. ApiResult copies those texts into its constants when ApiResult is first loaded, so
 * loadMessages must run before that.
 */
package app.core;

import android.content.Context;

import com.brirato.brirato.R;

public class ApiConfig {

    public static final ApiConfig INSTANCE = new ApiConfig();

    public static String merchantId = "YOUR_MERCHANT_ID";
    public static String merchantKey = "YOUR_MERCHANT_KEY";

    /**
     * ApiResult.isFailure tests for this value. It lies far outside the StatusCode ordinals 0 to
     * 2.
     */
    public static int errorCode = 15001;

    public static String baseUrl = "https://api.payments-portal.example/mobile_api/v3/mobile_api.php?method=";
    public static String gatewayUrl = "https://gateway.itstgate.com/SmartPayments/transact3.asmx/";

    public String invalidResponseMessage = "";
    public String invalidJsonMessage = "";

    /**
     * ApiResult compares statuses with these ordinals: error is 0, success 1 and sessionOut 2.
     * Reordering the constants changes those numbers.
     */
    public enum StatusCode {

        error,
        success,
        sessionOut

    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void loadMessages(Context context) {
        context.getString(R.string.server_down);
        invalidResponseMessage = context.getString(R.string.invalid_response);
        context.getString(R.string.no_internet);
        context.getString(R.string.session_out);
        invalidJsonMessage = context.getString(R.string.invalid_json);
    }

}
