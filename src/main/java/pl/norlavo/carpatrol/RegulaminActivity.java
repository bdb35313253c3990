/*
 * Shows the terms text from DanePolaczenia.regulamin in a TextView and reports the screen's start
 * and stop to Google Analytics; it loads nothing itself, so the caller must fill that field before
 * opening it.
 */
package pl.norlavo.carpatrol;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.DanePolaczenia;

/**
 * The terms that the caller loaded into DanePolaczenia.regulamin.
 */
public class RegulaminActivity extends BaseActivityWithRestart {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regulamin);

		if (!isRestarting) {
			((TextView) findViewById(R.id.txtRegulamin)).setText(DanePolaczenia.regulamin);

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
