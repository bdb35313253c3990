/*
 * Offers two ways to start a report. The vehicle button opens ZgloszenieKrok1Activity. The plates
 * button reveals the description, plates and phone fields, pre-filling phone and plates from the
 * signed-in user when those values are non-empty. Continue checks the phone and plates, builds a
 * Zgloszenie in the static DanePolaczenia.noweZgloszenieTablic and opens ZgloszenieKrok3Activity.
 * Views are bound and listeners attached only when isRestarting is false.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

public class ZgloszenieWyborActivity extends BaseActivityWithRestart {

	Button btnDalej;
	EditText etOpis;
	EditText etTablice;
	EditText etTelefon;

	public OnClickListener onPojazdClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), ZgloszenieKrok1Activity.class);
			startActivity(i);
		}
	};
	public OnClickListener onTabliceClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			etOpis.setVisibility(View.VISIBLE);
			etTablice.setVisibility(View.VISIBLE);
			etTelefon.setVisibility(View.VISIBLE);
			btnDalej.setVisibility(View.VISIBLE);
			// Stored values are copied only when non-empty, so anything already typed into a field
			// is not overwritten by a blank.
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.telefon))
				etTelefon.setText(DanePolaczenia.uzytkownik.telefon);
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.rejestracja))
				etTablice.setText(DanePolaczenia.uzytkownik.rejestracja);
		}
	};
	public OnClickListener onDalejClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The phone text must be longer than 8 characters. For example, "123456789" (9)
			// passes, while "12345678" (8) shows pop_tel and nothing is stored.
			if (etTelefon.getText().toString().length() > 8)
			{
				String wpisaneTablice = etTablice.getText().toString();
				if (NaszeMetody.NotEmpty(wpisaneTablice))
				{
					// A new object replaces any earlier one in the static field, so each accepted
					// press stores exactly the current text of the three fields.
					DanePolaczenia.noweZgloszenieTablic = new Zgloszenie();
					DanePolaczenia.noweZgloszenieTablic.opis = etOpis.getText().toString();
					DanePolaczenia.noweZgloszenieTablic.rejestracja = etTablice.getText().toString();
					DanePolaczenia.noweZgloszenieTablic.telefon = etTelefon.getText().toString();
					Intent i = new Intent(getApplicationContext(), ZgloszenieKrok3Activity.class);
					// The boolean extra "tablice" is sent as true together with the report left in
					// the static field.
					i.putExtra("tablice", true);
					startActivity(i);
				}
				else
					NaszeMetody.ShowMessage(R.string.hint_tablice);
			}
			else
				NaszeMetody.ShowMessage(R.string.pop_tel);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgloszenie_wybor);

		// While restarting, the layout is still inflated but no views are looked up. The fields
		// stay null and no button gets a listener.
		if (!isRestarting)
		{
			etOpis = (EditText)findViewById(R.id.etOpis);
			etTablice = (EditText)findViewById(R.id.etTablice);
			etTelefon = (EditText)findViewById(R.id.etTelefon);
			Button btnPojazd = (Button)findViewById(R.id.btnPojazd);        
			btnPojazd.setOnClickListener(onPojazdClick);
			Button btnTablice = (Button)findViewById(R.id.btnTablice);        
			btnTablice.setOnClickListener(onTabliceClick);
			btnDalej = (Button)findViewById(R.id.btnDalej);        
			btnDalej.setOnClickListener(onDalejClick);

			// Get tracker.
			((CarApp) getApplication()).getTracker(
					CarApp.TrackerName.APP_TRACKER);

		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start to analytics; it is paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
