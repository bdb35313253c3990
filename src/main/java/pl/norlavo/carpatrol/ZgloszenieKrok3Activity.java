/*
 * Third step of a report: the user places a marker on a map and names the town, then the report is
 * sent. The start point comes from LocationGetter's best fix. With a fix, the map centres on it,
 * marks it and fills the address field by reverse geocoding through GeocoderHandler; otherwise it
 * shows a country-wide view and waits for a tap. The Dalej button needs a non-empty address and a
 * placed marker. It then sends either a number-plate report built from
 * DanePolaczenia.noweZgloszenieTablic, or a regular one keyed by the id that step two saved in
 * preferences. After a successful send, a non-cancelable dialog leads to WesprzyjActivity.
 */
package pl.norlavo.carpatrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class ZgloszenieKrok3Activity extends BaseActivityWithRestart
{
	EditText etAddress;

	boolean zgloszenieTablice;
	/**
	 * These are the chosen report coordinates; they start as the device fix or 0, and each map tap
	 * replaces them.
	 */
	double curlat, curlng;
	AppLocationService appLocationService;
	/**
	 * This is the device fix taken once in onCreate; unlike curlat and curlng, map taps do not
	 * change it.
	 */
	Location location;
	MarkerOptions markerOptions;
	public static final String PREFS_NAME = "CarPatrol";
	private static final String PREF_NOWE_ZGL = "nowezgl";
	/**
	 * True once a marker exists, whether placed automatically from a fix in setUpMap or by a tap;
	 * Dalej refuses to send while it is false.
	 */
	boolean mapWasClicked=false;
	
	GoogleMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgloszenie_krok3);

		if (!isRestarting)
		{
			Button btnDalej=(Button)findViewById(R.id.btnDalej);
			btnDalej.setOnClickListener(onDalejClick);
	
			etAddress=(EditText)findViewById(R.id.etAddress);
			
			appLocationService = new AppLocationService(this);
			// With no fix, both coordinates are 0, which setUpMap treats as having no starting
			// point.
			location = LocationGetter.GetCurrentBestLocation();
			if (location!=null)
			{
				curlat = location.getLatitude();
				curlng = location.getLongitude();				
			}
			else
			{
				curlat = 0;
				curlng = 0;				
			}				

			setUpMapIfNeeded();

			// Defaults to false, which is what step two produces, since it starts this screen
			// without the extra.
			zgloszenieTablice=getIntent().getBooleanExtra("tablice", false);
			
			CarApp application = (CarApp) getApplication();
			application.getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}
	
	public View.OnClickListener onDalejClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Checks run in order: an empty address shows the miasto message, then a missing
			// marker shows zaz_wspol. A request is built only when both are present.
			if (NaszeMetody.NotEmpty(etAddress.getText().toString()))
			{
				if (!mapWasClicked)
					NaszeMetody.ShowMessage(R.string.zaz_wspol);
				else
				{
					RestInputParams nameValuePairs = new RestInputParams();

					if (zgloszenieTablice)
					{
						nameValuePairs.add(new BasicNameValuePair("opis",DanePolaczenia.noweZgloszenieTablic.opis));
						nameValuePairs.add(new BasicNameValuePair("rejestracja",DanePolaczenia.noweZgloszenieTablic.rejestracja));
						nameValuePairs.add(new BasicNameValuePair("telefon",DanePolaczenia.noweZgloszenieTablic.telefon));
						
						// latZgl and lngZgl send the device fix from onCreate, while lat and lng
						// send the marker position. For example, a fix at 52.1,21.0 followed by a
						// tap at 50.0,19.9 sends latZgl 52.1 and lat 50.0. Without a fix, latZgl
						// and lngZgl are both sent as "0".
						if (location!=null)
						{
							nameValuePairs.add(new BasicNameValuePair("latZgl", String.valueOf(location.getLatitude())));
							nameValuePairs.add(new BasicNameValuePair("lngZgl", String.valueOf(location.getLongitude())));							
						}
						else
						{
							nameValuePairs.add(new BasicNameValuePair("latZgl", String.valueOf(0)));
							nameValuePairs.add(new BasicNameValuePair("lngZgl", String.valueOf(0)));														
						}
							
						nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(curlat)));
						nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(curlng)));
						
						nameValuePairs.add(new BasicNameValuePair("miasto", etAddress.getText().toString()));
						
						WyslijZgloszenieTablice wyslijzgloszenie = new WyslijZgloszenieTablice(ZgloszenieKrok3Activity.this);
						wyslijzgloszenie.execute(nameValuePairs);
						
					}
					else
					{
				
						// This id was written by ZgloszenieKrok2Activity under the same
						// preferences name and key; null is sent if it was never saved.
						SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						String restoredText = prefs.getString(PREF_NOWE_ZGL, null);
						
						nameValuePairs.add(new BasicNameValuePair("id", restoredText));
						
						nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(curlat)));
						nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(curlng)));
						nameValuePairs.add(new BasicNameValuePair("miasto", etAddress.getText().toString()));
						
						WyslijZgloszenie wyslijzgloszenie = new WyslijZgloszenie(ZgloszenieKrok3Activity.this);
						wyslijzgloszenie.execute(nameValuePairs);
					}				
				}
			}
			else
			{
				NaszeMetody.ShowMessage(R.string.miasto);
			}	
		}
	};
		
	/**
	 * Both send tasks return null from DoBackgroundWork and show the closing dialog on success.
	 * Failures display the exception message, or "null" if there is none.
	 */
	class WyslijZgloszenie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		public WyslijZgloszenie(FragmentActivity parent)
		{
			super(parent);
		}

		@Override
	    public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
	    {			
			DanePolaczenia.wyslijZgloszenieKrok3(params);

			return null;
		}

		@Override
		public void HandleException(Exception ex)
	    {
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result)
	    {
			poinformujUzytkownika();
		}
	};

	class WyslijZgloszenieTablice extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		public WyslijZgloszenieTablice(FragmentActivity parent)
		{
			super(parent);
		}

		@Override
	    public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
	    {
			DanePolaczenia.wyslijZgloszenieTablice(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex)
	    {
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result)
	    {
			poinformujUzytkownika();
		}
	};
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);		
	}
	
	/**
	 * Up/home closes this step; every item, handled or not, is reported as consumed by returning
	 * true.
	 */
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

	private class GeocoderHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			String locationAddress;
			// A what value of 1 carries the address under "address"; any other code sets null,
			// which leaves the field empty.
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
		}
	}	
	
	private void setUpMapIfNeeded()
	{
		
		// getMap returns null when the map is not ready. mMap then stays null and setUpMap is
		// skipped.
		if (mMap==null)
		{
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null)
				setUpMap();
			else
			{
				// When no map is available, only the Play Services status is checked, and setUpMap
				// is not called.
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (result!=ConnectionResult.SUCCESS)
				{
					GooglePlayServicesUtil.getErrorDialog(result, this, 0);
				}
			}
		}			
	}
	
	private void setUpMap()
	{
		// A coordinate of exactly 0 on either axis counts as no fix. With a fix, the map zooms to
		// level 12 on it and the marker already counts as placed. Without one, it zooms to level 5
		// over the country point, and a tap is required.
		if (curlat!=0 && curlng!=0)
		{
			LatLng latLng=new LatLng(curlat, curlng);
			mapWasClicked=true;
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_pin));
			mMap.addMarker(markerOptions);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			LocationAddress locationAddress=new LocationAddress();
			locationAddress.getAddressFromLocation(curlat, curlng, getApplicationContext(), new GeocoderHandler());
		}
		else
		{
			LatLng latLng=new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
			mapWasClicked=false;
		}

	    // The listener is attached on both branches, so the marker can always be moved by tapping.
	    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
	    {
			@Override
			public void onMapClick(LatLng latLng)
			{
				MarkerOptions marker=new MarkerOptions();
				marker.position(latLng);
				marker.title(getString(R.string.maps_pin));
				
				// clear removes earlier markers, so only the new one is shown. The address later
				// returned by geocoding overwrites whatever the user typed in etAddress.
				mMap.clear();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			    mMap.addMarker(marker);
			    curlat=latLng.latitude;
			    curlng=latLng.longitude;
			    mapWasClicked=true;
			    
				LocationAddress locationAddress=new LocationAddress();
				locationAddress.getAddressFromLocation(curlat, curlng, getApplicationContext(), new GeocoderHandler());
			}
		});		

	};	

	public void poinformujUzytkownika()
	{
		// The dialog cannot be dismissed by back or by an outside touch. Its only button opens
		// WesprzyjActivity with NEW_TASK and CLEAR_TASK, which drops the whole report flow from
		// the back stack, and finish then closes this step.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_info_zgl).setTitle(R.string.dialog_send);
		builder.setPositiveButton(R.string.wesprzyjnas, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Intent i=new Intent(getApplicationContext(), WesprzyjActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}	
}
