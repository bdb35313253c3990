/*
 * Edits an existing report held in DanePolaczenia.edycjaZgloszenie. The fields are prefilled from
 * it, its location is edited on MapaEdycjaActivity, and Dalej validates the input and sends it
 * with the stored coordinates and city through WyslijEdycjaTablice in the background. On success a
 * toast is shown and MainActivity is brought back. When the base class has already relaunched the
 * splash screen, only the layout is set.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class EdycjaTabliceActivity extends BaseActivityWithRestart {
	EditText etOpis;
	EditText etTablice;
	EditText etTelefon;
	Button btnDalej;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edycja_tablice);
		// When restarting, the fields and listeners stay unset, so no handler here can run against
		// them.
		if (!isRestarting) {
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		etOpis = (EditText) findViewById(R.id.etOpis);
		etTablice = (EditText) findViewById(R.id.etTablice);
		etTelefon = (EditText) findViewById(R.id.etTelefon);
		etOpis.setText(DanePolaczenia.edycjaZgloszenie.opis);
		etTablice.setText(DanePolaczenia.edycjaZgloszenie.rejestracja);
		etTelefon.setText(DanePolaczenia.edycjaZgloszenie.telefon);
		Button btnEdytujWspol = (Button) findViewById (R.id.btnEdytujWspol);
		btnEdytujWspol.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Coordinates are not edited on this screen; lat and lng are read from
						// edycjaZgloszenie when Dalej is pressed.
						Intent i=new Intent(getApplicationContext(), MapaEdycjaActivity.class);
						startActivity(i);
					}
				});
		btnDalej = (Button) findViewById (R.id.btnDalej);
		btnDalej.setOnClickListener(onDalejClick);
		((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER); 
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Gab an instance of analytics for the current context
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	public OnClickListener onDalejClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		String opis=etOpis.getText().toString();
		String rejestracja=etTablice.getText().toString();
		String telefon=etTelefon.getText().toString();
		// Phone is checked first and must be longer than 8 characters: "123456789" passes,
		// "12345678" shows pop_tel. An empty registration then shows hint_tablice.
		if (etTelefon.getText().toString().length()>8)
		{
			if (NaszeMetody.NotEmpty(rejestracja))
			{ 
				RestInputParams nameValuePairs = new RestInputParams();
				// Record id plus current form values; lat and lng are sent as their String.valueOf
				// text.
				nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.edycjaZgloszenie.idZgloszenia));
				nameValuePairs.add(new BasicNameValuePair("opis", opis));
				nameValuePairs.add(new BasicNameValuePair("rejestracja", rejestracja));
				nameValuePairs.add(new BasicNameValuePair("telefon", telefon));
				nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(DanePolaczenia.edycjaZgloszenie.lat)));
				nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(DanePolaczenia.edycjaZgloszenie.lng)));				
				nameValuePairs.add(new BasicNameValuePair("miasto", DanePolaczenia.edycjaZgloszenie.miasto));
				new WyslijEdycjaTablice(EdycjaTabliceActivity.this).execute(nameValuePairs);

				} else
			{
				NaszeMetody.ShowMessage(R.string.hint_tablice);				
			}
			
		} else
		NaszeMetody.ShowMessage(R.string.pop_tel);							
		}
	};

	/**
	 * Background work calls pobierzEdycjaTablice and returns null, so the success handler gets
	 * null and ignores it; an exception's message, shown as "null" when missing, is displayed
	 * instead.
	 */
	class WyslijEdycjaTablice extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.pobierzEdycjaTablice(params);
			return null;
		}
		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}
		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Toast.makeText(getApplicationContext(), R.string.update_ok, Toast.LENGTH_SHORT).show();
			Intent i=new Intent(getApplicationContext(), MainActivity.class);
			// With an existing MainActivity in the task, CLEAR_TOP removes this screen and any
			// others above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		public WyslijEdycjaTablice(FragmentActivity parent) {
			super(parent);
		}
	}
}
