package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

/**
 * Details of the report in DanePolaczenia.zgloszenieDetale, as TablicaActivity shows a plate. With
 * the extra "push" it was opened from a notification, and Back leads home.
 */
public class ZgloszenieActivity extends BaseActivityWithRestart {
	boolean push;

	public View.OnClickListener odwiedzMapeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), MapaActivity.class);
			i.putExtra("zgloszenie", true);
			startActivity(i);
		}
	};

	public View.OnClickListener onWidzeToClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A user with an empty idUser counts as a guest too, unlike MainActivity.otworz, which
			// checks only for null.
			if (DanePolaczenia.uzytkownik == null || DanePolaczenia.uzytkownik.idUser.equals("")) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("akcja", 2);
				startActivity(i);
			} else {
				startActivity(new Intent(getApplicationContext(), WidzeToClickActivity.class));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgloszenie);

		if (!isRestarting) {
			push = getIntent().getBooleanExtra("push", false);
			Zgloszenie zgloszenie = DanePolaczenia.zgloszenieDetale;
			// With no report loaded, the views keep their layout values and only the button and
			// tracker are set.
			if (zgloszenie != null) {
				ImageLoader.getInstance().displayImage(zgloszenie.urlZdjeciaFull, (ImageView) findViewById(R.id.ivPhoto));
				((TextView) findViewById(R.id.txtZgloszenie)).setText(zgloszenie.opis);
				((TextView) findViewById(R.id.txtMarkaModel)).setText(zgloszenie.marka + " " + zgloszenie.model);
				((TextView) findViewById(R.id.tvTablice)).setText(zgloszenie.rejestracja);
				((TextView) findViewById(R.id.tvData)).setText(zgloszenie.data);
				TextView txtMiasto = (TextView) findViewById(R.id.txtMiasto);
				txtMiasto.setText(zgloszenie.miasto);
				txtMiasto.setOnClickListener(odwiedzMapeClick);
				TextView tvDistance = (TextView) findViewById(R.id.tvDistance);
				// Shown only for distances strictly between 0 and 700, e.g. 12.3456 appears
				// rounded by NaszeMetody.round to two places, while 0, negatives or 700 and above
				// hide the view.
				if (zgloszenie.distance < 700 & zgloszenie.distance > 0) {
					tvDistance.setText(NaszeMetody.round(zgloszenie.distance, 2) + " km");
					tvDistance.setOnClickListener(odwiedzMapeClick);
				} else
					tvDistance.setVisibility(View.GONE);
			}
			((Button) findViewById(R.id.btnWidzeTo)).setOnClickListener(onWidzeToClick);

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	@Override
	public void onBackPressed() {
		// With push set, home is opened before this screen closes; otherwise Back just closes it.
		if (push)
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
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
