/*
 * Shows the details of the entry held in DanePolaczenia.okazjaDetale; OkazjeAdapter starts this
 * screen only after DanePolaczenia.pobierzOkazje succeeds. The description, distance and photo are
 * each filled only when okazjaDetale is non-null. The map button opens MapaActivity with the
 * boolean extra "okazja" set to true.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class OkazjaActivity extends BaseActivityWithRestart {

	Button btnZobaczNaMapie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_okazja);

		// jeżeli ekran nie jest odtwarzany, przywróceny
		// spowodowany obrotem ekranu
		if (!isRestarting) {

			btnZobaczNaMapie = (Button) findViewById(R.id.btnZobaczNaMapie);
			btnZobaczNaMapie.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent(OkazjaActivity.this.getApplicationContext(), MapaActivity.class);
					intent.putExtra("okazja", true);
					startActivity(intent);
				}
			});

			TextView txtZgloszenie = (TextView) findViewById(R.id.txtZgloszenie);
			if( DanePolaczenia.okazjaDetale != null)
			{
				// The description is HTML; LinkMovementMethod makes links in it respond to taps,
				// and setClickable lets the view take the touches.
				txtZgloszenie.setText(Html.fromHtml(DanePolaczenia.okazjaDetale.opis));
				txtZgloszenie.setClickable(true);
				txtZgloszenie.setMovementMethod(LinkMovementMethod.getInstance());
				
			}
			
			TextView tvDistance = (TextView) findViewById(R.id.tvDistance);
			// The distance is shown only when strictly between 0 and 700, passed through
			// NaszeMetody.round(…, 2). Otherwise, or with no details, the view keeps its layout text.
			if (DanePolaczenia.okazjaDetale != null && DanePolaczenia.okazjaDetale.distance < 700 & DanePolaczenia.okazjaDetale.distance > 0) {
				tvDistance.setText(NaszeMetody.round(DanePolaczenia.okazjaDetale.distance, 2) + " km");
			}
			
			ImageView detailPhoto = (ImageView) findViewById(R.id.ivPhoto);
			// A missing or empty photo URL leaves the image the layout gives.
			if(DanePolaczenia.okazjaDetale != null && NaszeMetody.NotEmpty(DanePolaczenia.okazjaDetale.urlZdjecia))
			{
				ImageLoader.getInstance().displayImage(DanePolaczenia.okazjaDetale.urlZdjecia, detailPhoto);
			}

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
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
