package app.home.listeners;

import app.tlv.AudioConfig;

import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

public class HomeDataRunnable implements Runnable {
	public final AppHomeScreenActivity homeActivity;
	public final AudioConfig snapshot;
	
	public HomeDataRunnable(AppHomeScreenActivity homeActivity, AudioConfig snapshot) {
		this.homeActivity = homeActivity;
		this.snapshot = snapshot;
	}

	@Override
	public void run() {
		// Keeps the loaded reader profile in the activity's tlvHandler when the runnable runs.
		homeActivity.tlvHandler.a(snapshot);
	}

}
