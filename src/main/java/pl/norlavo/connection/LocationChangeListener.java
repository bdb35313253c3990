/*
 * Callback interface through which a location source hands over a Location it judges better.
 */
package pl.norlavo.connection;

import android.location.Location;

public interface LocationChangeListener {
	
	public void OnBetterLocation(Location location);
	
}
