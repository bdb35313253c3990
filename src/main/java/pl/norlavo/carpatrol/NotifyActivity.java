/*
 * Shows four notification consents as switches and sends their states through
 * DanePolaczenia.aktualizacjaUzytkownikaPush on demand. On first creation each switch is set from
 * a flag in DanePolaczenia.ustawieniaPush. Pressing btnUpdate turns every switch into "0" or "1"
 * and hands the four values to the AktualizacjaDanych task. That task shows the update_ok message
 * on success or the error text on failure.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

@SuppressLint("SimpleDateFormat")
public class NotifyActivity extends BaseActivityWithRestart {

	/**
	 * Bound together with the update button in onCreate; onUpdateClick reads all four, so they are
	 * set before the button can be pressed.
	 */
	Switch switchOc;
	Switch switchPrzeglad;
	Switch switchKradziez;
	Switch switchPowiadomienia;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);
		
		// jeżeli ekran nie jest odtwarzany, przywróceny
		// spowodowany obrotem ekranu
		if (!isRestarting) {

			switchOc = (Switch) findViewById(R.id.switchOc);
			// Only a flag of exactly 1 checks the switch; any other value, 0 included, leaves it
			// off.
			if( DanePolaczenia.ustawieniaPush.zgodaOc == 1 )
				switchOc.setChecked(true);
			else
				switchOc.setChecked(false);
			
			switchPrzeglad = (Switch) findViewById(R.id.switchPrzeglad);
			if( DanePolaczenia.ustawieniaPush.zgodaPrzeglad == 1 )
				switchPrzeglad.setChecked(true);
			else
				switchPrzeglad.setChecked(false);
			
			switchKradziez = (Switch) findViewById(R.id.switchKradziez);
			if( DanePolaczenia.ustawieniaPush.zgodaPush == 1 )
				switchKradziez.setChecked(true);
			else
				switchKradziez.setChecked(false);
			
			switchPowiadomienia = (Switch) findViewById(R.id.switchPowiadomienia);
			if( DanePolaczenia.ustawieniaPush.zgodaPowiadomienia == 1 )
				switchPowiadomienia.setChecked(true);
			else
				switchPowiadomienia.setChecked(false);
			
			Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
			btnUpdate.setOnClickListener(onUpdateClick);
		
			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}
	
    // kliknięcie wysyła stan przełączników powiadomień na serwer
	public View.OnClickListener onUpdateClick = new View.OnClickListener() {
		public void onClick(View v) {			
		
			// Each switch becomes "1" when checked and "0" otherwise; with switchOc on and
			// switchPrzeglad off, for example, oc=1 and przeglad=0 are sent.
			String zgodaOc = "0";
			if( switchOc.isChecked() )
				zgodaOc = "1";
			
			String zgodaPrzeglad = "0";
			if( switchPrzeglad.isChecked() )
				zgodaPrzeglad = "1";
			
			String zgodaKradziez = "0";
			if( switchKradziez.isChecked() )
				zgodaKradziez = "1";
		
			String zgodaPowiadomienia = "0";
			if( switchPowiadomienia.isChecked() )
				zgodaPowiadomienia = "1";
					
			RestInputParams nameValuePairs = new RestInputParams();

			nameValuePairs.add(new BasicNameValuePair("oc", zgodaOc));
			nameValuePairs.add(new BasicNameValuePair("przeglad", zgodaPrzeglad));
			// switchKradziez mirrors zgodaPush on load, so its value travels back under the key
			// "push".
			nameValuePairs.add(new BasicNameValuePair("push", zgodaKradziez));
			nameValuePairs.add(new BasicNameValuePair("powiadomienia", zgodaPowiadomienia));

			new AktualizacjaDanych(NotifyActivity.this).execute(nameValuePairs);
		}
	};	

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
	
	/**
	 * Sends the four consent values; DoBackgroundWork returns null, so success is signalled only
	 * by the call ending without an exception.
	 */
	class AktualizacjaDanych extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public AktualizacjaDanych(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.aktualizacjaUzytkownikaPush(params);
			return null;
		}

		public void HandleException(Exception ex) {			
			// A null message is shown as the text "null".
			String msg = String.valueOf(ex.getMessage());
			NaszeMetody.ShowMessageBlad(msg);
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			NaszeMetody.ShowMessage(R.string.update_ok);
		}
	}	
	
}
