// Stand-in for Google Analytics (not served by the package registry): counts screen starts and
// stops and hands out trackers; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	public int activeScreens;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		activeScreens++;
	}

	public void reportActivityStop(Activity activity) {
		activeScreens--;
	}
}
