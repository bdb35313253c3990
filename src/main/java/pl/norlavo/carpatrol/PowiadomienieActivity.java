/*
 * Shows the details of one reported notification held in the shared static
 * `DanePolaczenia.powiadomienieDetale`: its date, description, distance and a map pin, plus call
 * and email buttons that appear only when the record's consent flags equal 1. Each button sends
 * the record's `idUser` to the server on a background task. The phone task then runs a five-second
 * countdown that can be cancelled before the call is placed, and the email task opens a mail
 * chooser. Neither task uses its returned result: the follow-up steps read
 * `DanePolaczenia.numerTelefonu` or `DanePolaczenia.adresEmail`. When the details are null, only
 * the layout and analytics setup run.
 */
package pl.norlavo.carpatrol;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class PowiadomienieActivity extends BaseActivityWithRestart {

	/**
	 * Cached map instance, filled once by `setUpMapIfNeeded`, so a second call does not look the
	 * fragment up again.
	 */
	GoogleMap mMap;
	MarkerOptions markerOptions;
	Boolean mapa;
	Location location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_powiadomienie);
		// On a restart flagged by the base class, setup stops right after the layout is set, so no
		// buttons, texts or map are bound.
		if (isRestarting) return;

		Intent intent = getIntent();
		// The extra defaults to false when the intent does not carry it.
		mapa = intent.getBooleanExtra("mapa", false);
		
		// Every view below reads fields of the shared details record, so all of this binding, and
		// the map, is skipped when it is null.
		if (DanePolaczenia.powiadomienieDetale != null) {
		
		Button btnZadzwon = (Button)	findViewById(R.id.btnZadzwon);
		// The button is made visible and given a listener only when `zgodanumer` is exactly 1; for
		// any other value its layout state is left unchanged.
		if (DanePolaczenia.powiadomienieDetale.zgodanumer==1){
			btnZadzwon.setVisibility(View.VISIBLE);
			btnZadzwon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					RestInputParams nameValuePairs = new RestInputParams();
					nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.powiadomienieDetale.idUser));
					// Only the record's `idUser` goes to the server as "id"; on success the task
					// starts the countdown in `odpalOdliczanie`.
					new DownloadNumerTelefonu(PowiadomienieActivity.this).execute(nameValuePairs);
				}});
		}
		
		Button btnNapiszEmail = (Button)	findViewById(R.id.btnNapiszEmail);
		// Same rule as the call button, driven by `zgodaemail`.
		if (DanePolaczenia.powiadomienieDetale.zgodaemail==1){
			btnNapiszEmail.setVisibility(View.VISIBLE);
			btnNapiszEmail.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					RestInputParams nameValuePairs = new RestInputParams();
					nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.powiadomienieDetale.idUser));
					new DownloadAdresEmail(PowiadomienieActivity.this).execute(nameValuePairs);
				}});
		}
		
		ImageView ivMarker = (ImageView) findViewById(R.id.imageView1);
		TextView tvDistance = (TextView) findViewById(R.id.tvDistance);
		// Both bounds use the non-short-circuit `&`, so the range is open at both ends: a distance
		// of exactly 0 or 700 hides the marker icon and leaves the distance text unset.
		if (DanePolaczenia.powiadomienieDetale.distance < 700 & DanePolaczenia.powiadomienieDetale.distance > 0){			
	        tvDistance.setText( NaszeMetody.round(DanePolaczenia.powiadomienieDetale.distance, 2) + " km");
		}else{
			ivMarker.setVisibility(View.GONE);
		}
		
		TextView txtData = (TextView) findViewById(R.id.txtData);
		txtData.setText(DanePolaczenia.powiadomienieDetale.dataZgl);
		
		TextView txtOpis = (TextView) findViewById(R.id.txtOpis);
		txtOpis.setText(DanePolaczenia.powiadomienieDetale.opis);
		
    	// The map is set up only here, inside the null check, because `setUpMap` dereferences the
    	// details record.
    	setUpMapIfNeeded();
		}

    	// Get tracker.
    	((CarApp) this.getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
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

	
    public void onActivityCreated(Bundle savedInstanceState) {
    }
    

    
	class DownloadNumerTelefonu extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;
    	public DownloadNumerTelefonu(FragmentActivity ctx) {
            super(ctx);
            this.ctx=ctx;
            
        }

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception{
			DanePolaczenia.pobierzNumerTelefonu(params);
			return null;
		}
		
		@Override
		public void HandleException(Exception e) {
			// `String.valueOf` turns a null exception message into the text "null" instead of
			// passing null on.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));   
		}
		
		@Override
		public void HandleCorrectResult(BaseResponse result) {
				
			odpalOdliczanie();
		}

	}
	
	class DownloadAdresEmail extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;
    	public DownloadAdresEmail(FragmentActivity ctx) {
            super(ctx);
            this.ctx=ctx;
            
        }

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception{
			// Returns null; `HandleCorrectResult` reads the address from
			// `DanePolaczenia.adresEmail`.
			DanePolaczenia.pobierzAdresEmail(params);
			return null;
		}
		
		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));   
		}
		
		@Override
		public void HandleCorrectResult(BaseResponse result) {
				
			Intent i = new Intent(Intent.ACTION_SEND);
			// The "message/rfc822" type limits the chooser to apps that handle email messages.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{DanePolaczenia.adresEmail});
			i.putExtra(Intent.EXTRA_SUBJECT, PowiadomienieActivity.this.getString(R.string.sub_email));
			try {
			    PowiadomienieActivity.this.startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
			    // Reached when no installed app can handle the send intent.
			    Toast.makeText(PowiadomienieActivity.this, R.string.nieudalo_email, Toast.LENGTH_SHORT).show();
			}
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the Action Bar.
	        finish();
	        break;

	    }
	    // Every item, handled or not, reports true, so nothing falls through to the superclass.
	    return true;
	}
    
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
        	
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            } else {
	            // A null map means the fragment could not supply one, so the Play services status
	            // is checked and an error dialog is shown when the library provides one.
	            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    		
	    		// Showing status
	            if (result != ConnectionResult.SUCCESS) {
	               // No dialog is given for an error the user cannot resolve.
	               Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 0);
	               if (errorDialog != null)
	            	   errorDialog.show();
	            }
            }
        }
    }
    private void setUpMap() {
    	CameraUpdate cameraUpdate;
		// Both coordinates must be nonzero, again with `&`; a record whose latitude or longitude
		// is exactly 0 gets no marker and falls back to the `DanePolaczenia` default point at zoom
		// 5 instead of zoom 12.
		if (DanePolaczenia.powiadomienieDetale.lat != 0 & DanePolaczenia.powiadomienieDetale.lng != 0){
			LatLng coordinate = new LatLng(DanePolaczenia.powiadomienieDetale.lat, DanePolaczenia.powiadomienieDetale.lng);
	        
			markerOptions = new MarkerOptions();
			markerOptions.position(coordinate);
	        markerOptions.title(getString(R.string.maps_pin));
	        
	        mMap.addMarker(markerOptions);
	        cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinate, 12);
	        
	    	mMap.animateCamera(cameraUpdate);
	    	
		} else {
			LatLng coordinate = new LatLng(DanePolaczenia.latPoland, DanePolaczenia.lngPoland );
	    	cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinate, 5);
	        
	    	mMap.animateCamera(cameraUpdate);
			
		}
    }
    /**
     * Runs after the number is fetched. A dialog counts down five seconds in one-second ticks and
     * then places the call, and its cancel button stops the timer so the call never starts.
     */
    public void odpalOdliczanie(){
    	final ProgressDialog myDialog  = new ProgressDialog(this);
		myDialog.setTitle(R.string.go_telefon);
        myDialog.setMessage(getString(R.string.tel_start_msg));
        // Not cancellable by back or outside touch, so the cancel button is the only way to stop
        // the call.
        myDialog.setCancelable(false);
        final CountDownTimer licznik = new CountDownTimer(5000,1000){
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division floors the remaining time, e.g. 4980 ms shows as 4 seconds.
					myDialog.setMessage(getString(R.string.tel_in)+millisUntilFinished/1000+" "+getString(R.string.sec));
				}

				@Override
				public void onFinish() {
					myDialog.dismiss();
					wykonajTelefon();
				}
        	
        } ;
        // The timer is started before the dialog is shown; both run on the main thread, so the
        // first tick cannot update the dialog before `show` runs.
        licznik.start();
        myDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	// Cancelling the timer prevents `onFinish`, so `wykonajTelefon` is not reached.
            	licznik.cancel();
            }
        });

        myDialog.show();
    }
    public void wykonajTelefon(){
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// `ACTION_CALL` with a "tel:" URI asks the system to place the call directly instead
			// of opening the dialer.
			callIntent.setData(Uri.parse("tel:" + DanePolaczenia.numerTelefonu));
			startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
			Toast.makeText(this, R.string.nieudalo_telefon, Toast.LENGTH_SHORT).show();
			Log.e("Calling a Phone Number", "Call failed", activityException);
		}
   	}

}
