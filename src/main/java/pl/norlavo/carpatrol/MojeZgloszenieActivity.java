/*
 * On first creation, stores the current best location in latChoosen and lngChoosen, which
 * MojeZgloszeniaAdapter's click handlers send with their requests, then fetches the user's reports
 * in the background. When that task ends, whether or not it threw, ustawListeZgloszen binds
 * DanePolaczenia.mojeZgloszenia to the ListView, or shows tvInfo instead if there are none.
 * onStart and onStop report the activity's visible span to Google Analytics.
 */
package pl.norlavo.carpatrol;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;

public class MojeZgloszenieActivity extends BaseActivityWithRestart {
	
	MojeZgloszeniaAdapter adapter;
	
	ListView listZgloszenia;
	TextView tvInfo;
	
	/**
	 * These are static so the adapter can read them without holding a reference to this activity.
	 * They keep the last values written by any instance.
	 */
	public static double latChoosen;
	public static double lngChoosen;

	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moje_zgloszenie);
		
		// All setup, including finding the views, runs only when isRestarting is false.
		if (!this.isRestarting) {
			// na poczatek szukamy lokalizacji
			location = LocationGetter.GetCurrentBestLocation();
			if (location != null) {
				latChoosen = location.getLatitude();
				lngChoosen = location.getLongitude();
			}
			else {
				latChoosen = 0;
				lngChoosen = 0;
			}
	
			listZgloszenia = (ListView) findViewById(R.id.listZgloszenia);
			tvInfo = (TextView) findViewById(R.id.tvInfo);
			
			// pobranie moich zgloszen
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.uzytkownik.idUser));
	
			new DownloadMojeZgloszenia(MojeZgloszenieActivity.this)
				.execute(nameValuePairs);

			((CarApp) getApplication())
					.getTracker(CarApp.TrackerName.APP_TRACKER);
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

	private void ustawListeZgloszen() {
		// Null and empty are treated alike: the list is hidden and tvInfo is shown.
		if (DanePolaczenia.mojeZgloszenia != null && DanePolaczenia.mojeZgloszenia.size() != 0) {
			adapter = new MojeZgloszeniaAdapter(this,
					DanePolaczenia.mojeZgloszenia);
			listZgloszenia.setAdapter(adapter);
		}
		else {
			tvInfo.setVisibility(View.VISIBLE);
			listZgloszenia.setVisibility(View.GONE);
		}
	}

	// pobieramy moje zgloszenia z serwera
	class DownloadMojeZgloszenia extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;

		public DownloadMojeZgloszenia(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.pobierzMojeZgloszenia(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex) {
			// The exception is not reported; the list is built from whatever mojeZgloszenia holds
			// at that moment.
			ustawListeZgloszen();
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			ustawListeZgloszen();
		}
	}
}
