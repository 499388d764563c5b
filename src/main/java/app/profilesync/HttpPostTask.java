/*
 * Sends the first AudioConfig to the server as JSON and reports the result on the UI thread
 * through callback.onProfileResponse. The request body nests the config fields under
 * "deviceProfile", with this device's model and manufacturer beside it at the top level. The
 * result is one string: the response body on 200, the status code as digits otherwise, or the
 * exception text. The url and timeoutMs fields must be set before execute; DeviceSyncClient does
 * this.
 */
package app.profilesync;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.tlv.AudioConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously push the audio profile to the server.
 * 
 */
public class HttpPostTask extends AsyncTask<AudioConfig, Void, String> {

	public SyncCallback callback = null;
	public String endpoint = "";
	/**
	 * If this is still null, openConnection throws a NullPointerException, and the catch below
	 * returns its text.
	 */
	public URL url = null;
	/**
	 * Connect timeout in milliseconds; the default of 1 is replaced by DeviceSyncClient before
	 * execute.
	 */
	public int timeoutMs = 1;

	public HttpPostTask(SyncCallback callback) {
		this.callback = callback;
	}

	@Override
	public String doInBackground(AudioConfig... configs) {
		StringBuilder response = new StringBuilder();

		// create json to POST to the server
		JSONObject profile = new JSONObject();
		// Only the first config is sent, so execute must get at least one.
		AudioConfig config = configs[0];
		JSONObject innerDeviceProfile = new JSONObject();
		try {
			// On a fresh object accumulate acts like put; the keys are the field names sent to the
			// server.
			innerDeviceProfile.accumulate("baud", config.baudRate);
			innerDeviceProfile.accumulate("input_frq", config.inputFrequency);
			innerDeviceProfile.accumulate("output_frq", config.outputFrequency);
			innerDeviceProfile.accumulate("rec_buff_size", config.recordBufferSize);
			innerDeviceProfile.accumulate("rec_read_buffer_size", config.recordReadBufferSize);
			innerDeviceProfile.accumulate("volume_adjust", config.volumeAdjust);
			innerDeviceProfile.accumulate("dir_output_wave", config.dirOutputWave);
			innerDeviceProfile.accumulate("use_voice_recognition", config.useVoiceRecognition);
			innerDeviceProfile.accumulate("shuttle_channel", config.shuttleChannel);
			innerDeviceProfile.accumulate("powerup_when_swipe", config.powerUpWhenSwipe);
			innerDeviceProfile.accumulate("powerup_last_before_cmd", config.getPowerUpLastBeforeCmd());
			innerDeviceProfile.accumulate("force_headset", config.forceHeadset);
			innerDeviceProfile.accumulate("reverse_audio_events", config.reverseAudioEvents);

			// The finished object has the shape {"deviceProfile": {...}, "model": ...,
			// "manufacture": ...}.
			profile.accumulate("deviceProfile", innerDeviceProfile);
			profile.accumulate("model", Build.MODEL);
			profile.accumulate("manufacture", Build.MANUFACTURER);
		} catch (JSONException e1) {
			Log.d("profile to json", e1.toString());
		}

		// POST json to server
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(timeoutMs);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");

			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
			out.write(profile.toString());
			out.flush();

			// handle the response
			int status = urlConnection.getResponseCode();
			out.close();

			if (status == HttpURLConnection.HTTP_OK) {
				StringBuilder body = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					// readLine drops line endings, so each line gets "\n" back and a non-empty
					// body ends with a newline.
					body.append(line + "\n");
				}
				br.close();
				response.append(body.toString());
			} else {
				// A non-200 status becomes its digits; for example, a 500 reply yields the string
				// "500".
				response.append(status);
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			// A connect that takes longer than timeoutMs also ends here, as exception text.
			response.append(e.toString());
		}

		return response.toString();
	}

	@Override
	public void onPostExecute(String response) {
		callback.onProfileResponse(response);
	}
}
