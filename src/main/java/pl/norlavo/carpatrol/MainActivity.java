/*
 * Home screen: each button either starts a list download or opens a screen through otworz, which
 * swaps in LoginActivity with an akcja code when DanePolaczenia.uzytkownik is null. The two list
 * buttons run PobierzListe with the first-page parameters from pierwszaStrona; the task fills
 * DanePolaczenia in the background and opens the matching list screen only on success. Premium
 * status is read from the store into the static mIsPremium2 on each fresh create, and
 * WesprzyjActivity sets the same flag after a purchase.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

/**
 * Home screen. It opens every part of the app; a guest is sent to log in first where the part
 * needs an account, with the akcja that LoginActivity maps back to that part.
 */
public class MainActivity extends BaseActivityWithRestart {
	public static final String SKU_PREMIUM = "premium";
	/**
	 * True when the store says premium was bought on this device.
	 */
	public static boolean mIsPremium2 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// isRestarting comes from BaseActivityWithRestart; when it is true, none of the listeners,
		// the premium check or the tracker lookup run here.
		if (!isRestarting) {
			mIsPremium2 = StoreBilling.isPurchased(SKU_PREMIUM);

			((Button) findViewById(R.id.btnZgloszenia)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new PobierzListe(MainActivity.this, false).execute(pierwszaStrona());
				}
			});
			((Button) findViewById(R.id.btnTablice)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new PobierzListe(MainActivity.this, true).execute(pierwszaStrona());
				}
			});
			((Button) findViewById(R.id.btnZglos)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					otworz(ZgloszenieWyborActivity.class, 3);
				}
			});
			((Button) findViewById(R.id.btnMojeZgloszenia)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					otworz(MojeZgloszenieActivity.class, 4);
				}
			});
			((Button) findViewById(R.id.btnWiadomosci)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					otworz(WiadomosciActivity.class, 5);
				}
			});
			((Button) findViewById(R.id.btnMojeKonto)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					otworz(MojeKontoActivity.class, 0);
				}
			});
			((Button) findViewById(R.id.btnOkazje)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), MojeOkazjeActivity.class));
				}
			});
			((Button) findViewById(R.id.btnPomoc)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), PomocActivity.class));
				}
			});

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

	/**
	 * Opens ekran directly for a logged-in user, otherwise LoginActivity carrying akcja; e.g. My
	 * messages passes 5, My account 0 and Report 3.
	 */
	void otworz(Class<?> ekran, int akcja) {
		Intent i = new Intent(getApplicationContext(), ekran);
		if (DanePolaczenia.uzytkownik == null) {
			i = new Intent(getApplicationContext(), LoginActivity.class);
			i.putExtra("akcja", akcja);
		}
		startActivity(i);
	}

	/**
	 * Builds the first-page request: lat and lng only when a fix exists, then limit 0, so with no
	 * location the request carries just limit.
	 */
	RestInputParams pierwszaStrona() {
		RestInputParams nameValuePairs = new RestInputParams();
		Location location = LocationGetter.GetCurrentBestLocation();
		if (location != null) {
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
		}
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(0)));
		return nameValuePairs;
	}

	/**
	 * Loads the first page of reports or of plates, then opens that list, which reads it in
	 * onCreate.
	 */
	class PobierzListe extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		/**
		 * True for plates (btnTablice), false for reports; it picks both the download call and the
		 * list screen opened afterwards.
		 */
		boolean tablice;

		public PobierzListe(FragmentActivity parent, boolean tablice) {
			super(parent);
			this.tablice = tablice;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			// The downloaded list is left in DanePolaczenia rather than returned, so the result is
			// null and HandleCorrectResult does not read it.
			if (tablice)
				DanePolaczenia.pobierzListeZgloszenTablice(params);
			else
				DanePolaczenia.pobierzListeZgloszen(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null exception message into the text null instead of failing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			startActivity(new Intent(getApplicationContext(), tablice ? ListaTablicActivity.class : ListaZgloszenActivity.class));
		}
	}
}
