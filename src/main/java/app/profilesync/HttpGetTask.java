/*
 * Runs one GET on a background thread and passes its outcome as a single string to the callback's
 * onDevicesResponse on the UI thread. prepareUrl must run before execute, since doInBackground
 * reads the url field it sets and ignores its own arguments.
 */
package app.profilesync;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously queries the devices endpoint, passing this device's
 * manufacturer and model as query parameters.
 *
 */
public class HttpGetTask extends AsyncTask<String, Void, String> {

	public SyncCallback callback = null;
	public String deviceModel = Build.MODEL;
	public String manufacturer = Build.MANUFACTURER;
	/**
	 * Used as the connect timeout in milliseconds; DeviceSyncClient overwrites it with its own
	 * value before execute.
	 */
	public int timeoutMs = 1;

	public HttpURLConnection connection = null;
	public URL url = null;
	public StringBuilder body;
	public StringBuilder response;

	public HttpGetTask(SyncCallback callback) {
			this.callback = callback;
	}

	public void prepareUrl(String endpoint) {
		// Manufacturer and model are URL encoded, as a model name may hold spaces ("Pixel 4a").
		String params = "?manufacture=" + Uri.encode(manufacturer) + "&model=" + Uri.encode(deviceModel);

		try {
			// If the URL cannot be built, the exception is only logged and url keeps its previous
			// value, which is null for a new task.
			url = new URL(endpoint + params);
		} catch (Exception e) {
			Log.d("url Exception", e.toString());
		}
	}

	@Override
	public String doInBackground(String... params) {
		response = new StringBuilder();

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setRequestMethod("GET");
			body = new StringBuilder();
			// handle the response

			int status = connection.getResponseCode();
			
			// The result string carries every outcome: a 200 gives the body with each line ending
			// in a newline, any other status gives its code as digits, for example "404" or "500",
			// and an I/O failure gives the exception's text.
			if (status == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					body.append(line + "\n");
				}
				br.close();
				response.append(body.toString());
			} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				response.append(HttpURLConnection.HTTP_NOT_FOUND);
			} else {
				response.append(connection.getResponseCode());
			}
			
		} catch (IOException e) {
			response.append(e.toString());
		} finally {
			connection.disconnect();
		}

		return response.toString();
	}

	@Override
	public void onPostExecute(String response) {
		callback.onDevicesResponse(response);
	}
}
