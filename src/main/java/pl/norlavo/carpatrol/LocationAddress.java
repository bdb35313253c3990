package pl.norlavo.carpatrol;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

import pl.norlavo.data.NaszeMetody;

/**
 * Looks up the city at a point off the main thread. The handler gets what 1 with the city under
 * "address", or what 0 when none was found.
 */
public class LocationAddress {

	public void getAddressFromLocation(final double latitude, final double longitude, final Context context, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message message = Message.obtain(handler, 0);
				try {
					List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
						message.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", addresses.get(0).getLocality());
						message.setData(bundle);
					}
				} catch (Exception e) {
					NaszeMetody.HandleException(e);
				}
				message.sendToTarget();
			}
		}.start();
	}
}
