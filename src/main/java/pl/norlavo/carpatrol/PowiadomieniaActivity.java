/*
 * Lists the notifications already held in DanePolaczenia.listaPowiadomienia, or shows an info text
 * when that list is null or empty. It also records a reference location in two static fields,
 * which PowiadomieniaAdapter reads when a row is tapped.
 */
package pl.norlavo.carpatrol;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.connection.LocationGetter;
import pl.norlavo.data.DanePolaczenia;

public class PowiadomieniaActivity extends BaseActivityWithRestart {
	
	PowiadomieniaAdapter adapter;
	ListView listPowiadomienia;
	/**
	 * Static, so the adapter's click listener can read them without a reference to this activity.
	 * They keep their last value across instances.
	 */
	public static double latChoosen, lngChoosen; 
	
	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_powiadomienia);
		
		if(!isRestarting)
		{
			location = LocationGetter.GetCurrentBestLocation();
			if (location != null)
			{
				latChoosen = location.getLatitude();
				lngChoosen = location.getLongitude();
			}
			else
			{
				// With no location, both fields are 0.0, and a row tap sends those zeros as lat
				// and lng.
				latChoosen = 0.0;
				lngChoosen = 0.0;
			}
			listPowiadomienia = (ListView)findViewById(R.id.listPowiadomienia);
			
			if(  DanePolaczenia.listaPowiadomienia==null || DanePolaczenia.listaPowiadomienia.size() == 0)
			{
				TextView tvInfo = (TextView)findViewById(R.id.tvInfo);
				tvInfo.setVisibility(View.VISIBLE);
				listPowiadomienia.setVisibility(View.GONE);
			}
			else
			{
				adapter = new PowiadomieniaAdapter(this, DanePolaczenia.listaPowiadomienia);
				listPowiadomienia.setAdapter(adapter);		
			}			
		

			// Get tracker.
			((CarApp) getApplication()).getTracker(
					CarApp.TrackerName.APP_TRACKER);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
