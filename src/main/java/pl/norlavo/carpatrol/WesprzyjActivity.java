/*
 * Offers a premium purchase through StoreBilling, records a successful one in
 * MainActivity.mIsPremium2 and shows a message when it fails. The on-screen back button and system
 * Back both go through onBackPressed, which opens home instead of returning to the previous
 * screen.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.NaszeMetody;

/**
 * Support: buys premium in the store. Leaving it leads home, whether it was reached with a cleared
 * task after a sent report or from My account.
 */
public class WesprzyjActivity extends BaseActivityWithRestart {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wesprzyj);

		if (!isRestarting) {
			Button btnKupPremium = (Button) findViewById(R.id.btnKupPremium);
			btnKupPremium.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag changes only in memory here; MainActivity reads the store again on
					// its next fresh create.
					if (StoreBilling.purchase(WesprzyjActivity.this, MainActivity.SKU_PREMIUM))
						MainActivity.mIsPremium2 = true;
					else
						NaszeMetody.ShowMessage(R.string.zakup_nieudany);
				}
			});
			Button btnWroc = (Button) findViewById(R.id.btnWroc);
			btnWroc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP drops the screens above an existing MainActivity in the task, so home is
		// reached the same way after a cleared task or from My account.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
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
