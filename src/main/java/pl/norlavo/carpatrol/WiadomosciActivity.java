/*
 * Lists the user's messages: onCreate starts DownloadWiadomosci with no parameters, the task fills
 * DanePolaczenia.listaWiadomosci, and on success each message becomes one row in a plain
 * ArrayAdapter. When there are no messages the info text replaces the list; on error only a
 * message is shown and the list keeps its layout.
 */
package pl.norlavo.carpatrol;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Wiadomosc;

/**
 * The user's messages, loaded when the screen opens.
 */
public class WiadomosciActivity extends BaseActivityWithRestart {
	ListView listWiadomosci;
	TextView tvInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wiadomosci);

		if (!isRestarting) {
			listWiadomosci = (ListView) findViewById(R.id.listWiadomosci);
			tvInfo = (TextView) findViewById(R.id.tvInfo);
			// Sent with no form fields.
			new DownloadWiadomosci(this).execute(new RestInputParams());

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	class DownloadWiadomosci extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public DownloadWiadomosci(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			// Fills DanePolaczenia.listaWiadomosci as a side effect; the null return is not used.
			DanePolaczenia.pobierzWiadomosci(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			if (NaszeMetody.NotEmpty(DanePolaczenia.listaWiadomosci)) {
				List<String> wiersze = new ArrayList<String>();
				// Each row is date, title and text joined by line breaks, e.g. three lines in one
				// simple_list_item_1 item.
				for (Wiadomosc item : DanePolaczenia.listaWiadomosci)
					wiersze.add(item.data + "\n" + item.tytul + "\n" + item.tresc);
				listWiadomosci.setAdapter(new ArrayAdapter<String>(WiadomosciActivity.this, android.R.layout.simple_list_item_1, wiersze));
			} else {
				// Nothing to list: the info text takes the list's place.
				tvInfo.setVisibility(View.VISIBLE);
				listWiadomosci.setVisibility(View.GONE);
			}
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
