/*
 * Each fetchDevices or postProfile call builds a fresh task bound to the shared callback, endpoint
 * and timeout, then starts it; the getTask and postTask fields hold only the latest task of each
 * kind.
 */
package app.profilesync;

import app.tlv.AudioConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class DeviceSyncClient {

	public SyncCallback callback = null;
	/**
	 * Milliseconds, copied into each task as it is built, so a change affects only later calls.
	 */
	public int timeoutMs = 1500;
	// The setting brirato.devices.url (the start and the tests) points it at another server.
	public String endpoint = System.getProperty("brirato.devices.url", "http://203.0.113.10:8080/api/devices");

	public HttpGetTask getTask;
	public HttpPostTask postTask;

	public DeviceSyncClient(SyncCallback callback) {
		this.callback = callback;
	}

	public void fetchDevices() {
		getTask = new HttpGetTask(callback);
		getTask.prepareUrl(endpoint);
		getTask.timeoutMs = this.timeoutMs;
		getTask.execute();
	}

	public void postProfile(AudioConfig profile) {
		postTask = new HttpPostTask(callback);
		postTask.endpoint = endpoint;
		try {
			postTask.url = new URL(endpoint);
		} catch (MalformedURLException e) {
			
		}
		postTask.timeoutMs = this.timeoutMs;
		postTask.execute(profile);
	}
}
