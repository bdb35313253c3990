/*
 * Sends an I-see-it sighting: the send button reads the description, the two consent boxes and the
 * current best fix, and starts WyslijWidzeTo with them and the id of the plate or report being
 * viewed. The task posts through DanePolaczenia.wyslijWidzeTo; on success it shows a confirmation
 * and closes the screen, and on error it shows the message and leaves the form filled in so it can
 * be sent again.
 */
package pl.norlavo.carpatrol;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

/**
 * "I see it": sends a sighting of the plate on screen (extra "cowidze") or else of the report on
 * screen, with a description, the sender's consent to share phone and e-mail, and the position.
 */
public class WidzeToClickActivity extends BaseActivityWithRestart {
	EditText etOpis;
	CheckBox cbZgodaNumer, cbZgodaEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widze_to);

		if (!isRestarting) {
			etOpis = (EditText) findViewById(R.id.etOpis);
			cbZgodaNumer = (CheckBox) findViewById(R.id.cbZgodaNumer);
			cbZgodaEmail = (CheckBox) findViewById(R.id.cbZgodaEmail);
			Button btnWyslij = (Button) findViewById(R.id.btnWyslij);
			btnWyslij.setOnClickListener(onWyslijClick);

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	public View.OnClickListener onWyslijClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The viewed item is the static detail the opener left in DanePolaczenia:
			// tablicaDetale when cowidze is true, otherwise zgloszenieDetale; it must be non-null
			// here because its idZgloszenia is read.
			Zgloszenie widziane = getIntent().getBooleanExtra("cowidze", false) ? DanePolaczenia.tablicaDetale : DanePolaczenia.zgloszenieDetale;
			Location location = LocationGetter.GetCurrentBestLocation();

			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", widziane.idZgloszenia));
			nameValuePairs.add(new BasicNameValuePair("opis", etOpis.getText().toString()));
			// Consents are sent as 1 or 0.
			nameValuePairs.add(new BasicNameValuePair("zgodanumer", cbZgodaNumer.isChecked() ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("zgodaemail", cbZgodaEmail.isChecked() ? "1" : "0"));
			// Without a fix both coordinates are sent as 0.0, since the int 0 is promoted to
			// double, rather than left out as the list requests do.
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location != null ? location.getLatitude() : 0)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location != null ? location.getLongitude() : 0)));
			new WyslijWidzeTo(WidzeToClickActivity.this).execute(nameValuePairs);
		}
	};

	class WyslijWidzeTo extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public WyslijWidzeTo(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.wyslijWidzeTo(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Closing on success returns the user to the detail screen that opened this one.
			NaszeMetody.ShowMessage(R.string.widze_wyslane);
			finish();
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
