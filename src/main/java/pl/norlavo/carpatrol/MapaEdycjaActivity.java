/*
 * Lets the user pick the location of DanePolaczenia.edycjaZgloszenie on a map. It starts from the
 * stored coordinates, or from the Poland overview when either coordinate is zero. Each map tap
 * replaces all markers with one at the tapped point and writes that latitude and longitude into
 * edycjaZgloszenie right away. The tap also starts reverse geocoding through LocationAddress,
 * whose result reaches GeocoderHandler. GeocoderHandler fills etAddress and copies the text back
 * into edycjaZgloszenie.miasto.
 */
package pl.norlavo.carpatrol;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.norlavo.data.DanePolaczenia;

public class MapaEdycjaActivity extends BaseActivityWithRestart 
{
	GoogleMap mMap;
	Location location;
	MarkerOptions markerOptions;
	AppLocationService appLocationService;
	EditText etAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa_edycja);
		
		if(isRestarting == false)
		{
		etAddress=(EditText)findViewById(R.id.etAddress);
		// The address field starts with the stored miasto, before any tap.
		etAddress.setText(DanePolaczenia.edycjaZgloszenie.miasto);	
		
        appLocationService = new AppLocationService(MapaEdycjaActivity.this);
		setUpMapIfNeeded();
		CarApp application = (CarApp) getApplication();
		application.getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}
		@Override
		protected void onStart()
		{
			super.onStart();
			GoogleAnalytics.getInstance(this).reportActivityStart(this); // google analytics		
		}
		
		@Override
		protected void onStop()
		{
			super.onStop();
			GoogleAnalytics.getInstance(this).reportActivityStop(this); // google analytics		
		}
		
	    private void setUpMapIfNeeded()
	    {
		   if (mMap == null)
		   {
		            // Try to obtain the map from the SupportMapFragment.
			   mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		            // Check if we were successful in obtaining the map.
			   if (mMap != null)
			   {
		                // The Map is verified. It is now safe to manipulate the map.
				   		setUpMap();
			   }
			   else // na wypadek braku Google Play
			   {
				   final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MapaEdycjaActivity.this);
					if (result != ConnectionResult.SUCCESS)
					{
					  	GooglePlayServicesUtil.getErrorDialog(result, MapaEdycjaActivity.this, 0);
					}
			   }
		   }   
	    }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		    case android.R.id.home:
		    finish();
		        break;
		}
		return true;
	}
	
    private void setUpMap() 
    {
		// A zero in either coordinate means "not set yet": no marker is placed and the camera
		// shows the Poland overview at zoom 5.
		if(DanePolaczenia.edycjaZgloszenie.lat==0 || DanePolaczenia.edycjaZgloszenie.lng==0)
		{
			LatLng poland = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poland, 5));
		}
		else
		{
			LatLng latLng = new LatLng(DanePolaczenia.edycjaZgloszenie.lat, DanePolaczenia.edycjaZgloszenie.lng);
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_pin));
			mMap.addMarker(markerOptions);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
		 
		
		// This listener is registered in both branches, so a point can be picked even when no
		// location is stored.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() 
		{
		@Override
		public void onMapClick(LatLng latLng) 
		{
		    // Creating MarkerOption
			MarkerOptions markerOptions = new MarkerOptions();
			// Setting the position for the marker
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_pin));
			// clear removes every marker, including the initial one, so at most one pin stays on
			// the map.
			mMap.clear(); // czyścimy pinezki
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			mMap.addMarker(markerOptions);
			// The coordinates are saved right away, before the geocoding below has returned.
			DanePolaczenia.edycjaZgloszenie.lat = latLng.latitude;
			DanePolaczenia.edycjaZgloszenie.lng = latLng.longitude;

			LocationAddress locationAddress = new LocationAddress();
		    // The handler is created here on the main thread, so handleMessage runs there too and
		    // may update etAddress.
		    locationAddress.getAddressFromLocation(latLng.latitude, latLng.longitude,getApplicationContext(), new GeocoderHandler());
    		}});
    }

    
    	private class GeocoderHandler extends Handler 
    	{
    		@Override
    		public void handleMessage(Message message) 
    		{
		    String locationAddress;
		    // A what value of 1 carries the address under the "address" key. Any other value sets
		    // null, which leaves the field empty.
		    switch (message.what) 
		    {
			    case 1:
			    Bundle bundle = message.getData();
			    locationAddress = bundle.getString("address");
			    break;
			    default:
			    locationAddress = null;
		    }
		    etAddress.setText(locationAddress);
		    // miasto is read back from the field rather than from locationAddress, so a failed
		    // lookup stores an empty string, not null.
		    DanePolaczenia.edycjaZgloszenie.miasto=etAddress.getText().toString();
		    }
    	}
}
