package app.home.listeners;

import app.tlv.C;

import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

public class HomeDataRunnable implements Runnable {
	public final AppHomeScreenActivity homeActivity;
	public final C snapshot;
	
	public HomeDataRunnable(AppHomeScreenActivity homeActivity, C snapshot) {
		this.homeActivity = homeActivity;
		this.snapshot = snapshot;
	}

	@Override
	public void run() {
		// Hands the captured snapshot to the activity's tlvHandler when the runnable runs.
		homeActivity.tlvHandler.b(snapshot);
	}

}
