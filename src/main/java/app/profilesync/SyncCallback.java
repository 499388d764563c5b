/*
 * Receives the response strings of device-list queries and profile uploads.
 */
package app.profilesync;

public interface SyncCallback {
	void onDevicesResponse(String response);
	void onProfileResponse(String response);
}
