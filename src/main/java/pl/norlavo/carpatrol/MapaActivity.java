/*
 * Shows a Google map in one of four modes chosen by the boolean intent extras "okazja",
 * "zgloszenie" and "tablice", or by none of them. The three single-location modes read coordinates
 * from static detail objects in DanePolaczenia. Each places one marker at zoom 12, or shows a
 * fixed Poland point at zoom 5 when either coordinate is zero. With no flag set, it places one
 * marker per entry in DanePolaczenia.listaPowiadomieniaMapa and stores the entry's id in the
 * marker snippet. Tapping an info window starts DownloadPowiadomienieDetails with that id, and its
 * success path opens PowiadomienieActivity.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Powiadomienie;

public class MapaActivity extends BaseActivityWithRestart  {
	GoogleMap mMap;
	Location location;
	MarkerOptions markerOptions;
	/**
	 * The three flags are assigned only in onCreate, and only when isRestarting is false.
	 */
	Boolean okazja;
	Boolean zgloszenie;
	Boolean tablice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);
		
		// Reading the mode flags and setting up the map both happen inside this branch, so a
		// restarting instance does neither.
		if(isRestarting == false)
		{
			Intent i = this.getIntent();
			okazja = i.getBooleanExtra("okazja", false );
			zgloszenie = i.getBooleanExtra("zgloszenie", false );
			tablice = i.getBooleanExtra("tablice", false );
			// The first true flag picks the title. Okazja mode overwrites this later with
			// lok_okazja in setUpMapOkazja. With no flag set, the default title stays.
			if(okazja==true)getActionBar().setTitle(getResources().getString(R.string.mapa));
			else if (zgloszenie==true)getActionBar().setTitle(getResources().getString(R.string.title_activity_mapa_edycja));
			else if (tablice==true)getActionBar().setTitle(getResources().getString(R.string.title_activity_mapa_edycja));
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

	public void onActivityCreated(Bundle savedInstanceState)
	{
		
	}
	
	
	   /**
	    * This does nothing once mMap is set, so the markers are added at most once per
	    * instance. getMap can return null, and then Play services availability is checked instead.
	    */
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
				   if(okazja==true)setUpMapOkazja();
				   else if(zgloszenie==true)setUpMapZgloszenie();
				   else if(tablice==true)setUpMapTablice();
				   else if(okazja==false && zgloszenie==false && tablice==false)setUpMap();
			   }
			   else // na wypadek braku Google Play
			   {
				   // This is reached only when getMap returned null. The dialog shown depends on
				   // the code returned here.
				   final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MapaActivity.this);
					if (result != ConnectionResult.SUCCESS)
					{
					  	// No dialog is given for an error the user cannot resolve.
				  	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, MapaActivity.this, 0);
				  	if (errorDialog != null)
				  		errorDialog.show();
					}
			   }
		   }   
	    }
	
	private void setUpMapOkazja() 
	{
		getActionBar().setTitle(getResources().getString(R.string.lok_okazja));
		// A zero latitude or a zero longitude is treated as "no location". Either one sends the
		// camera to the Poland overview instead of placing a marker.
		if(DanePolaczenia.okazjaDetale.lat==0 || DanePolaczenia.okazjaDetale.lng==0)
		{
			LatLng poland = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poland, 5));
		}
		else
		{
			LatLng latLng = new LatLng(DanePolaczenia.okazjaDetale.lat, DanePolaczenia.okazjaDetale.lng);
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_okazja));
			Marker marker = mMap.addMarker(markerOptions);
			// This opens the title bubble at once, without a tap.
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}
	
	/**
	 * Same flow as setUpMapOkazja, but it uses zgloszenieDetale and the maps_pin title, and it
	 * leaves the action bar title unchanged.
	 */
	private void setUpMapZgloszenie() 
	{
		if(DanePolaczenia.zgloszenieDetale.lat==0 || DanePolaczenia.zgloszenieDetale.lng==0)
		{
			LatLng poland = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poland, 5));
		}
		else
		{
			LatLng latLng = new LatLng(DanePolaczenia.zgloszenieDetale.lat, DanePolaczenia.zgloszenieDetale.lng);
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_pin));
			Marker marker = mMap.addMarker(markerOptions);
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}

	/**
	 * Same flow again, using tablicaDetale and the maps_pin title.
	 */
	private void setUpMapTablice() 
	{
		if(DanePolaczenia.tablicaDetale.lat==0 || DanePolaczenia.tablicaDetale.lng==0)
		{
			LatLng poland = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poland, 5));
		}
		else
		{
			LatLng latLng = new LatLng(DanePolaczenia.tablicaDetale.lat, DanePolaczenia.tablicaDetale.lng);
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.title(getString(R.string.maps_pin));
			Marker marker = mMap.addMarker(markerOptions);
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the home (up) item closes the activity. Returning true for every item marks all of
		// them as handled.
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
		// Entries are drawn only when the list passes NaszeMetody.NotEmpty. Entries whose lat or
		// lng is zero are skipped.
		if(NaszeMetody.NotEmpty(DanePolaczenia.listaPowiadomieniaMapa)==true)
		{
		for(Powiadomienie item:DanePolaczenia.listaPowiadomieniaMapa)
		{
			if(item.lat!=0 && item.lng!=0)
			{
		LatLng latLng = new LatLng(item.lat,item.lng );
		
			 //create marker
		markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		// The title is set only for a non-empty opis. The snippet carries idWidzeTo, which the
		// click handler later sends as the "id" parameter.
		if(NaszeMetody.NotEmpty(item.opis)==true)markerOptions.title(item.opis); 
		markerOptions.snippet(item.idWidzeTo);
		mMap.addMarker(markerOptions);
		

		// The adapter is set again for each marker, and each call replaces the previous one. Every
		// adapter behaves the same way, so the last one serves all markers.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			
			@Override
			public View getInfoWindow(Marker marker)
			{
				
				// Returning null keeps the default window frame and fills its body from
				// getInfoContents.
				return null;
			}

			@Override
			@SuppressLint("InflateParams")
			public View getInfoContents(final Marker infoMarker)
			{
				View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
				TextView tvName = (TextView) v.findViewById(R.id.tv_name);
			    tvName.setText(infoMarker.getTitle());
			    // The click listener is registered again each time a window is drawn, and it
			    // captures that marker. A click therefore sends the snippet of the marker whose
			    // window was drawn last.
			    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
				{
								@Override
								public void onInfoWindowClick(Marker marker)
								{
									String id = infoMarker.getSnippet();
									RestInputParams nameValuePairs = new RestInputParams();
									nameValuePairs.add(new BasicNameValuePair("id", id));
									// These coordinates come from static fields of
									// PowiadomieniaActivity, not from the clicked marker.
									nameValuePairs.add(new BasicNameValuePair("lat",String.valueOf(PowiadomieniaActivity.latChoosen)));
									nameValuePairs.add(new BasicNameValuePair("lng",String.valueOf(PowiadomieniaActivity.lngChoosen)));
								    new DownloadPowiadomienieDetails(MapaActivity.this).execute(nameValuePairs);
								}
				});
			    return v;
			}
			});
		}
			
		}
		}
		// The camera always ends on the Poland overview at zoom 5, whether or not any markers were
		// added.
		LatLng latLng = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland);
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
    }
	
    
	/**
	 * The background step calls DanePolaczenia.pobierzPowiadomienie with the request parameters. A
	 * failure goes to HandleException, and success opens the detail screen.
	 */
	class DownloadPowiadomienieDetails extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> 
    {
    	FragmentActivity ctx;
    	public DownloadPowiadomienieDetails(FragmentActivity context)
    	{
    		super(context);
    		ctx=context;
    	}
	    @Override
	    public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception 
	    {
	    	DanePolaczenia.pobierzPowiadomienie(params);
	    	// The returned value is null, and HandleCorrectResult does not read its argument.
	    	return null;
	    }
	
	    @Override
	    public void HandleException(Exception e) 
	    {
	    	// String.valueOf turns a null message into the text "null" instead of throwing.
	    	NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
	    }
	
	    @Override
	    public void HandleCorrectResult(BaseResponse result) {
	        	Intent intent = new Intent(ctx, PowiadomienieActivity.class);
	    		// The launch is marked with the "mapa" extra set to true.
	    		intent.putExtra("mapa", true);
	    		ctx.startActivity(intent);
	    }
    }
}
