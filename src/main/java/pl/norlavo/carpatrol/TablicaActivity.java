/*
 * Shows the details of one report held in DanePolaczenia.tablicaDetale. The adapter's download
 * task opens this screen after calling DanePolaczenia.pobierzTablice. Tapping the distance or the
 * city opens the map. The button leads to a follow-up screen, going through login first when no
 * user is signed in. The start and stop of the screen are reported to Google Analytics.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class TablicaActivity extends BaseActivityWithRestart {
	
	/**
	 * Opens MapaActivity with the "tablice" extra set. It is attached only to fields that are
	 * actually shown.
	 */
	public View.OnClickListener odwiedzMapeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), MapaActivity.class);
			i.putExtra("tablice", true);
			startActivity(i);
		}
	};
	
	public View.OnClickListener onWidzeToClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No user, or a user with an empty id, is sent to LoginActivity with akcja 2 and the
			// "cowidze" flag.
			if(DanePolaczenia.uzytkownik == null || DanePolaczenia.uzytkownik.idUser.equals("")){
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("akcja", 2);
				i.putExtra("cowidze", true);
				startActivity(i);
			}else{
				Intent i = new Intent(getApplicationContext(), WidzeToClickActivity.class);
				i.putExtra("cowidze", true);
				startActivity(i);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablica);
		
		// When the base class reports a restart, all view setup and tracker access below is
		// skipped.
		if(!super.isRestarting){
			TextView txtZgloszenie = (TextView)findViewById(R.id.txtZgloszenie);
			TextView tvTablice = (TextView)findViewById(R.id.tvTablice);
			TextView tvData = (TextView)findViewById(R.id.tvData);
			TextView txtMiasto = (TextView)findViewById(R.id.txtMiasto);
			TextView tvDistance = (TextView)findViewById(R.id.tvDistance);
			
			// If no details are loaded, the layout's default texts stay as they are.
			if(DanePolaczenia.tablicaDetale != null){
				if(NaszeMetody.NotEmpty(DanePolaczenia.tablicaDetale.rejestracja))
					tvTablice.setText(DanePolaczenia.tablicaDetale.rejestracja);
				else
					tvTablice.setText(R.string.brak);
					
				// The distance is shown only when 0 < distance < 700. For example, 12.5 is shown
				// with " km" appended, while 0 or 700 hides the view.
				boolean doPokazaniaDistance = DanePolaczenia.tablicaDetale.distance < 700 & (DanePolaczenia.tablicaDetale.distance > 0);
				if(doPokazaniaDistance){
					tvDistance.setText(NaszeMetody.round(DanePolaczenia.tablicaDetale.distance, 2) + " km");
					tvDistance.setOnClickListener(odwiedzMapeClick);
				}else{
					tvDistance.setVisibility(View.GONE);
				}
				// An empty city leaves the view without the map listener.
				if(NaszeMetody.NotEmpty(DanePolaczenia.tablicaDetale.miasto)){
					txtMiasto.setText(DanePolaczenia.tablicaDetale.miasto);
					txtMiasto.setOnClickListener(odwiedzMapeClick);
				}
				if(NaszeMetody.NotEmpty(DanePolaczenia.tablicaDetale.data))
					tvData.setText(DanePolaczenia.tablicaDetale.data);
				if(NaszeMetody.NotEmpty(DanePolaczenia.tablicaDetale.opis))
					txtZgloszenie.setText(DanePolaczenia.tablicaDetale.opis);
			}
			
			Button btnWidzeTo = (Button) findViewById(R.id.btnWidzeTo);
			btnWidzeTo.setOnClickListener(onWidzeToClick);
			
			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Reports the start of the screen. onStop reports the matching stop.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
