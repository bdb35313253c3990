/*
 * Shows the splash screen, tries a background login with the saved credentials, and then opens
 * either the home screen or one specific report. Two flags act as a join. One is set when the
 * login attempt ends, and the other when a 2-second timer fires. Whichever is set second performs
 * the navigation, so the splash stays up for at least 2 seconds and also waits for login. A
 * background task registers the device for push messages and stores its registration ID under the
 * same preferences file that the login reads from.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithExceptionHandler;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.connection.SharedConnection;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

@SuppressLint("SimpleDateFormat")
public class SplashActivity extends FragmentActivity {
	
	/**
	 * Set when the login attempt ends, whether it succeeded or failed. It is also set at once when
	 * no login is saved. The timer reads it to decide whether it may navigate.
	 */
	boolean flagaZakonczoneLogowanie = false;
	/**
	 * Set only by the 2-second timer. goToNextActivity reads it, so a login that ends before the
	 * timer waits for it.
	 */
	boolean flagaZakonczoneOdliczanie = false;
	/**
	 * Comes from the launching intent's "numerSprawy" extra. When it is non-empty, the app
	 * downloads and opens that report instead of MainActivity.
	 */
	String numerSprawy;
	public String regid;
	GoogleCloudMessaging gcm;
	static String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_PIP = "regid";
	public static final String PREFS_NAME = "CarPatrol";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   // Registration runs in the background, so the "regid" preference read below may still hold
	   // the value stored on an earlier launch, or "" on the first run.
	   getRegId();
	   CarPatrolApplication.setInitialized();
	   ActionBar actionBar = getActionBar();
	   actionBar.hide();
        setContentView(R.layout.activity_splash);
        Intent i = getIntent();
        numerSprawy = i.getStringExtra("numerSprawy");
        
        // A "carpatrol.api" system property, if set, replaces the default base URL.
        SharedConnection.Connection.Initialize(System.getProperty("carpatrol.api", "https://api.service.example/v1/"));
		NaszeMetody.InitUtils(getApplicationContext(), false);
		NaszeMetody.WyliczDlugosci(this);
		// Location updates start here so that GetCurrentBestLocation can later return a fix. It
		// may still return null, and every caller checks for that.
		LocationGetter.StartGettingLocationForPrecision(getApplicationContext(), 100);
		
		SharedPreferences shared = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String login = shared.getString(PREF_USERNAME, "");
		String haslo = shared.getString(PREF_PASSWORD, "");
		String pip = shared.getString(PREF_PIP, "");
		// With no network, only the dialog is shown and no login starts. The login flag stays
		// false, so the timer navigates nowhere, and OK simply finishes this activity.
		if(!isNetworkAvailable()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.niemaneta_msg)
			       .setTitle(R.string.niemaneta);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       });
			
			AlertDialog dialog = builder.create();

			dialog.show();
		}else{
			// An empty login, which is also the default when nothing was saved, skips the request
			// and marks login as finished at once.
			if(!login.equals("")){
				Location location = LocationGetter.GetCurrentBestLocation();
				String jezyk = NaszeMetody.zwrocJezyk();
				RestInputParams nameValuePairs = new RestInputParams();
				nameValuePairs.add(new BasicNameValuePair("login", login));
				nameValuePairs.add(new BasicNameValuePair("haslo", haslo));
				nameValuePairs.add(new BasicNameValuePair("deviceId", pip));
				nameValuePairs.add(new BasicNameValuePair("jezyk", jezyk));
				// Latitude and longitude are sent only when a fix exists. Otherwise the request
				// carries just login, password, device ID and language.
				if(location!= null){
					nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
					nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
				}
					
				new Logowanie().execute(nameValuePairs);
			}else{
				goToNextActivity();
			}	
		}
		
        // Runs on the main thread after 2000 ms. Example: if login ends at 500 ms,
        // goToNextActivity only sets its flag, and this timer navigates at 2000 ms. If login ends
        // at 3000 ms, the timer does nothing and goToNextActivity navigates.
        new Handler().postDelayed(new Runnable(){
 
            @Override
            public void run() {
            	flagaZakonczoneOdliczanie = true;
            	if(flagaZakonczoneLogowanie){
            		if(NaszeMetody.NotEmpty(numerSprawy)){
						sprawdzSprawe();
					}else{
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
			        	SplashActivity.this.startActivity(mainIntent);
				        SplashActivity.this.finish();
					}
            	}
            }
        }, 2000);
	}
	
	public void getRegId(){
        new AsyncTask<Void, Void, String>() {
 
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                        if(gcm == null)
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        
                        // An IOException here is caught and only its message is kept. In that case
                        // regid is not stored, and the preference keeps its earlier value.
                        regid = gcm.register(PROJECT_NUMBER);
                        msg = "Device registered, registration ID=" + regid;
 
                        // commit() writes synchronously, which blocks only this background thread.
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_PIP,regid).commit();
 
                    Log.i("GCM", msg);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                return msg;
            } 
 
            protected void onPostExecute(String msg) {
            }
 
        }.execute(null, null, null);
	}
	
	/**
	 * Both the success and exception callbacks call goToNextActivity, so a failed login does not
	 * stop the app from moving on.
	 */
	class Logowanie extends AsyncTaskWithExceptionHandler<RestInputParams, Void, BaseResponse> {
		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.logowanieUzytkownika(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			goToNextActivity();
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {	
			goToNextActivity();
		}
	}
	
	/**
	 * Called from the login callbacks on the main thread, the same thread as the timer. The flags
	 * therefore change without racing each other.
	 */
	private void goToNextActivity(){
		flagaZakonczoneLogowanie = true;
		if(flagaZakonczoneOdliczanie){
			if(NaszeMetody.NotEmpty(numerSprawy)){
				sprawdzSprawe();
			}else{
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

    /**
     * Sends the report id, plus the location when one is known. Navigation happens in the
     * callbacks of DownloadZgloszenieDetails.
     */
    public void sprawdzSprawe(){
    	Location location = LocationGetter.GetCurrentBestLocation();
    	RestInputParams nameValuePairs = new RestInputParams();
		nameValuePairs.add(new BasicNameValuePair("id", numerSprawy));
		if(location!= null){
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
		}
		new DownloadZgloszenieDetails().execute(nameValuePairs);
	}
    
    class DownloadZgloszenieDetails extends AsyncTaskWithExceptionHandler<RestInputParams, Void, BaseResponse> {
		
		public DownloadZgloszenieDetails() {
		}
		
		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.pobierzZgloszenie(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// The report cannot be shown, so the error is shown and the home screen opens instead.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Only the "push" flag is put in the intent, with no report data.
			Intent intent = new Intent(getApplicationContext(), ZgloszenieActivity.class);
			intent.putExtra("push", true);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns true only if some network reported as type WIFI or MOBILE is connected. Networks of
	 * any other type are ignored.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
}
