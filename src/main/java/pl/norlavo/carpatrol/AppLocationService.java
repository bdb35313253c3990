package pl.norlavo.carpatrol;

import android.content.Context;

import pl.norlavo.connection.LocationGetter;

/**
 * Keeps location updates coming while a map screen picks a position.
 */
public class AppLocationService {

	public AppLocationService(Context context) {
		LocationGetter.StartGettingLocationForPrecision(context.getApplicationContext(), 100);
	}
}
