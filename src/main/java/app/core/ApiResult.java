/*
 * Carries the outcome of an API call as a numeric status plus either an error message or a success
 * payload. Success is the ordinal of StatusCode.success, which is 1, and failure is
 * ApiConfig.errorCode.
 */
package app.core;

public class ApiResult {

    /**
     * These constants read ApiConfig's messages once, when the class loads. Later calls to
     * loadMessages do not change them.
     */
    public static ApiResult INVALID_RESPONSE = new ApiResult(ApiConfig.errorCode, ApiConfig.INSTANCE.invalidResponseMessage);
    public static ApiResult SUCCESS = new ApiResult("success");
    public static ApiResult INVALID_JSON = new ApiResult(ApiConfig.errorCode, ApiConfig.INSTANCE.invalidJsonMessage);

    public String message;
    public Object payload;
    public int status;

    public ApiResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * A String argument such as "success" also lands in this constructor, stored as the payload
     * rather than the message.
     */
    public ApiResult(Object payload) {
        this.status = ApiConfig.StatusCode.success.ordinal();
        this.payload = payload;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ApiConfig.StatusCode.success.ordinal();
    }

    public boolean isFailure() {
        return status == ApiConfig.errorCode;
    }

}
