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
		// Connects the reader with the loaded profile when the runnable runs.
		homeActivity.swiperContext.connectWithSavedProfile(snapshot);
	}

}
