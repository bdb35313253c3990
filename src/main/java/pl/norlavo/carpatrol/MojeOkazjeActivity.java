/*
 * Lists deals near the user: onCreate records the current best fix in the static lat and lng and
 * starts DownloadOkazje with them. The task fills DanePolaczenia.listaOkazji, and its success
 * handler shows that list through OkazjeAdapter or, when there is nothing, hides the list and
 * shows the info text instead. On error only a message is shown and the screen keeps its layout.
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
import pl.norlavo.data.NaszeMetody;

/**
 * The deals, with their distance from here, loaded when the screen opens.
 */
public class MojeOkazjeActivity extends BaseActivityWithRestart {
	/**
	 * Static so OkazjeAdapter's click handler can send them; 0 when no location was found.
	 */
	public static double lat, lng;
	ListView listOkazje;
	TextView tvInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moje_okazje);

		if (!isRestarting) {
			listOkazje = (ListView) findViewById(R.id.listOkazje);
			tvInfo = (TextView) findViewById(R.id.tvInfo);

			RestInputParams nameValuePairs = new RestInputParams();
			Location location = LocationGetter.GetCurrentBestLocation();
			// Assigned on every fresh create, as 0 with no fix, so a value from an earlier visit
			// isn't reused by OkazjeAdapter.
			lat = location != null ? location.getLatitude() : 0;
			lng = location != null ? location.getLongitude() : 0;
			// With no fix the request leaves lat and lng out rather than sending 0.
			if (location != null) {
				nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
				nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
			}
			new DownloadOkazje(this).execute(nameValuePairs);

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	class DownloadOkazje extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public DownloadOkazje(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			// Fills DanePolaczenia.listaOkazji as a side effect; the null return is not used.
			DanePolaczenia.pobierzListeOkazji(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			if (NaszeMetody.NotEmpty(DanePolaczenia.listaOkazji)) {
				listOkazje.setAdapter(new OkazjeAdapter(MojeOkazjeActivity.this, DanePolaczenia.listaOkazji));
			} else {
				// Nothing to list: the info text takes the list's place.
				tvInfo.setVisibility(View.VISIBLE);
				listOkazje.setVisibility(View.GONE);
			}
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
