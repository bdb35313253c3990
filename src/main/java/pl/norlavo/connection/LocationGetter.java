/*
 * Collects location fixes from every enabled provider into the static bestLocation, which
 * GetCurrentBestLocation hands out and which is null before any fix arrives.
 * StartGettingLocationForPrecision stores the precision, seeds from each provider's last known fix
 * and subscribes the shared listener; isBetter decides whether each incoming fix replaces the best
 * one.
 */
package pl.norlavo.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import pl.norlavo.data.NaszeMetody;

/**
 * Keeps the best location fix so far from every location provider. A fix replaces the best one
 * when it is newer by more than two minutes or at least as accurate.
 */
public class LocationGetter {
	static Location bestLocation;
	static int precision;

	static LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (isBetter(location))
				bestLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public static void StartGettingLocationForPrecision(Context context, int precisionInMeters) {
		precision = precisionInMeters;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Unsubscribing first makes a repeated start replace the earlier subscription with the new
		// precision.
		manager.removeUpdates(listener);
		for (String provider : manager.getProviders(true)) {
			try {
				// A provider with no last known fix gives null, which isBetter rejects.
				listener.onLocationChanged(manager.getLastKnownLocation(provider));
				manager.requestLocationUpdates(provider, 10000, precisionInMeters, listener);
			} catch (SecurityException e) {
				NaszeMetody.HandleException(e);
			}
		}
	}

	public static Location GetCurrentBestLocation() {
		return bestLocation;
	}

	static boolean isBetter(Location location) {
		if (location == null)
			return false;
		if (bestLocation == null)
			return true;
		long newer = location.getTime() - bestLocation.getTime();
		// Replaces when newer by more than 120000 ms, or when not older and no less accurate than
		// the larger of the current accuracy and precision; e.g. precision 100 and best at 30 m: a
		// same-age fix at 80 m wins, one at 150 m does not.
		return newer > 2 * 60 * 1000 || (newer >= 0 && location.getAccuracy() <= Math.max(bestLocation.getAccuracy(), precision));
	}
}
