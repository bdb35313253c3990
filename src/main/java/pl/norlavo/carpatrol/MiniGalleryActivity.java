/*
 * Shows five photo slots, each loaded through ImageLoader from NaszeMetody.zwrocZdjecie with one
 * placeholder used while loading, for an empty URI and on failure. Tapping slot n opens
 * DodajZdjecieActivity with minigallery set, the slot number n and the zgloszeniekrok2 flag passed
 * through from this screen's own intent.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.norlavo.data.NaszeMetody;

/**
 * Premium users' five car photos. Tapping a slot opens DodajZdjecieActivity for that slot.
 */
public class MiniGalleryActivity extends BaseActivityWithRestart {
	/**
	 * Order matters: index i is slot i+1, e.g. ivZdj3 at index 2 is slot 3.
	 */
	static final int[] SLOTY = { R.id.ivZdj1, R.id.ivZdj2, R.id.ivZdj3, R.id.ivZdj4, R.id.ivZdj5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mini_gallery);

		if (!isRestarting) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_puste_small)
					.showImageForEmptyUri(R.drawable.img_puste_small)
					.showImageOnFail(R.drawable.img_puste_small)
					.build();
			for (int i = 0; i < SLOTY.length; i++) {
				// Copied into a final local so each listener keeps its own slot number rather than
				// the loop's changing i.
				final int slot = i + 1;
				ImageView ivZdj = (ImageView) findViewById(SLOTY[i]);
				ImageLoader.getInstance().displayImage(NaszeMetody.zwrocZdjecie(slot), ivZdj, options);
				ivZdj.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), DodajZdjecieActivity.class);
						intent.putExtra("minigallery", true);
						intent.putExtra("slot", slot);
						// Passed on unchanged; UploadActivity reads an extra of the same name to
						// decide whether to return to report step 2.
						intent.putExtra("zgloszeniekrok2", getIntent().getBooleanExtra("zgloszeniekrok2", false));
						startActivity(intent);
					}
				});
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
