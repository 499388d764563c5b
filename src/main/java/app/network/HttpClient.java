/*
 * Sends one HTTPS request per call and turns the reply into an ApiResult holding the status code
 * and body text; postRequest runs that same call on an AsyncTask and hands the result to the
 * stored callback when it finishes. The body format is chosen from the URL: a URL containing the
 * gateway address gets a form-encoded string, any other URL gets JSON, with a JSONObject wrapped
 * in a one-element array. Failures while building the URL, opening the connection, writing the
 * body or reading the reply return ApiResult.INVALID_RESPONSE. The callback is one field shared by
 * every task of an instance, so a later postRequest replaces the callback that an earlier, still
 * running task will call.
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiConfig;
import app.core.ApiResult;

/**
 * This class is used to handle HTTP requests in Java
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class HttpClient {
    // Set by postRequest and read only in onPostExecute, so it is the callback in place when a
    // task finishes, not when it started.
    public ResponseCallback callback = null;


    // Implementations are called from onPostExecute, which AsyncTask runs on the main thread, so
    // they may touch views directly.
    public static abstract class ResponseCallback {
        public abstract void onResponse(ApiResult result);
    }


    /**
     * This method sends a request to the given URL with the given method and data and reads the server's response.
     * @param url the request URL
     * @param urlParam the request body, a JSONObject or a String, or null
     * @param methodType the HTTP method
     * @return the response code and body, or ApiResult.INVALID_RESPONSE on failure
     */
    public ApiResult sendHttpRequest(String url, Object urlParam, String methodType) {
        // A substring match, so any URL that contains the gateway address, for example with a path
        // or query added after it, takes the form branch below.
        boolean isForm = url.contains(ApiConfig.gatewayUrl);
        StringBuilder result = new StringBuilder();
        URL urlAddress;
        HttpsURLConnection urlConnection;

        try{
            urlAddress = new URL(url);
        }
        catch (MalformedURLException e){
            e.printStackTrace();
            return ApiResult.INVALID_RESPONSE;
        }
        try {
            // Precondition: the URL uses https, since the opened connection is cast to
            // HttpsURLConnection and a ClassCastException is not among the exceptions caught here.
            urlConnection = (HttpsURLConnection) urlAddress.openConnection();
            if(isForm) {
                urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                urlConnection.addRequestProperty("Content-Type", "application/json");
                urlConnection.addRequestProperty("Accept", "application/json");
            }
            // Both timeouts are in milliseconds, so connecting and each read may each wait up to
            // 20 seconds.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(methodType);
        } catch (ProtocolException e) {
            e.printStackTrace();
            return ApiResult.INVALID_RESPONSE;
        } catch (IOException e){
            e.printStackTrace();
            return ApiResult.INVALID_RESPONSE;
        }

        // Send POST data.
        if (urlParam != null) {
            // Only a String body goes out form-encoded; a JSONObject sent to the gateway URL falls
            // through to the JSON branch.
            if (isForm && (urlParam instanceof String)) {
                byte[] bs = ((String)urlParam).getBytes(StandardCharsets.UTF_8);
                // These headers are added before getOutputStream because request properties cannot
                // change once the connection is open. The length counts UTF-8 bytes, not
                // characters: "a=é" gives 4, not 3.
                urlConnection.addRequestProperty("charset", StandardCharsets.UTF_8.name());
                urlConnection.addRequestProperty("Content-Length", Integer.toString(bs.length));

                DataOutputStream writer = null;
                try {
                    writer = new DataOutputStream(urlConnection.getOutputStream());
                    writer.write(bs);
                    writer.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return ApiResult.INVALID_RESPONSE;
                }
            } else {
                OutputStreamWriter writer = null;
                try {
                    writer = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                    if (urlParam instanceof JSONObject) {
                        // An object such as {"url":"a\/b"} is sent as [{"url":"a/b"}]; the replace
                        // undoes the escaped slashes that org.json writes.
                        JSONArray array = new JSONArray();
                        array.put(urlParam);
                        writer.write(array.toString().replace("\\/", "/"));
                    } else if (urlParam instanceof String) {
                        // A non-form String is written unchanged; any other body type opens the
                        // stream but writes nothing, giving an empty body.
                        writer.write(String.valueOf(urlParam));
                    }
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return ApiResult.INVALID_RESPONSE;
                }
            }
        }

        Log.e("DEBUG","sendHttpRequest");

        try {
            // getResponseCode sends the request if needed and waits for the status line, so
            // timeouts and network failures surface here as IOException.
            int responseCode = urlConnection.getResponseCode();
            BufferedReader inReader;
            String line;
            // Any status other than 200, including other 2xx codes, is read from the error stream; a reply
            // without one (such as 204) gives an empty body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Lines are joined with no separator, so a body of "a\nb" comes back as "ab".
                inReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while((line = inReader.readLine()) != null) {
                    result.append(line);
                }
            } else if (urlConnection.getErrorStream() != null) {
                inReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                while((line = inReader.readLine()) != null) {
                    result.append(line);
                }
            }
            urlConnection.disconnect();

            // The body may hold session ids and credentials, so only the code is logged
            Log.e("DEBUG","After response " + responseCode);

            // Error statuses still produce a normal ApiResult with their code, so callers must
            // check the code; only exceptions give INVALID_RESPONSE.
            return new ApiResult(responseCode, result.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DEBUG","After response invalid");
            return ApiResult.INVALID_RESPONSE;
        }
    }

    /**
     * This class will perform the HTTP post request on background thread.
     */
    private class RequestTask extends AsyncTask<Object, Void, Object> {
        /**
         * The HTTP method is fixed when the task is built and passed unchanged to sendHttpRequest.
         */
        public String method;

        public RequestTask(String method) {
            this.method = method;
        }

        @Override
        public Object doInBackground(Object[] uri) {
            // Arguments come from execute: element 0 must be the URL string, element 1 is an
            // optional body, and a missing second element means no body.
            String urlString = (String) uri[0];
            Object params = uri.length > 1 ? uri[1] : null;
            return sendHttpRequest(urlString, params, this.method);
        }

        @Override
        public void onPostExecute(Object result) {
            ApiResult apiResult = (ApiResult)result;
            if (callback != null) {
                callback.onResponse(apiResult);
            }
        }
    }

    // Returns at once; a new task is made per call because an AsyncTask can only execute once, and
    // execute has to be called from the main thread.
    public void postRequest(String url, Object params, ResponseCallback callback) {
        this.callback = callback;
        RequestTask callApi = new RequestTask("POST");
        callApi.execute(url, params);
    }
}
