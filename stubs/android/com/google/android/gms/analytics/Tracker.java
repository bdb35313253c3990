// Stand-in for the Google Analytics tracker: it only keeps its tracking id.
package com.google.android.gms.analytics;

public class Tracker {
	public final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}
}
