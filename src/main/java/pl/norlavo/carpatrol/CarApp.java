/*
 * Initialises the shared ImageLoader with default settings when the process starts, and caches
 * analytics trackers by TrackerName so every screen that asks for APP_TRACKER gets the same
 * Tracker object.
 */
package pl.norlavo.carpatrol;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * The application: sets up the ImageLoader that every screen uses, and keeps one analytics tracker
 * per kind.
 */
public class CarApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Synchronized so two callers can't both build a tracker for one key; the first call creates
	 * it named after app_name, and later calls return the cached one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId))
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.app_name)));
		return mTrackers.get(trackerId);
	}
}
