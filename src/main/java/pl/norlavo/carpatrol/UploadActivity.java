/*
 * Uploads the chosen photo: onCreate reads the slot, login and nowezgl values from the CarPatrol
 * preferences, builds the upload URL with them as query parameters and starts WyslijZdjecie. The
 * task streams the file as the raw JPEG body, parses the JSON answer and returns data.url when
 * status is OK. On success the URL goes on the matching field of DanePolaczenia.uzytkownik and the
 * flow moves to My account, report step 2 or home; on failure the error is shown and the screen
 * closes.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.Config;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

/**
 * Uploads the photo at DanePolaczenia.pathPhotoUrlAddPhoto for the user, slot and report that
 * DodajZdjecieActivity saved in the preferences, sets it as the user's photo of that slot, then
 * goes on by the extras it got.
 */
public class UploadActivity extends BaseActivityWithRestart {
	public static final String PREFS_NAME = "CarPatrol";
	private static final String PREF_NUMER_SLOTU_ZDJECIA = "slot";
	private static final String PREF_LOGIN = "login";
	private static final String PREF_NOWE_ZGL = "nowezgl";
	int slot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		if (!isRestarting) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Defaults to slot 1 when none was saved, which HandleCorrectResult maps to photoUrl.
			slot = settings.getInt(PREF_NUMER_SLOTU_ZDJECIA, 1);
			try {
				// A carpatrol.upload system property, when set, overrides Config.FILE_UPLOAD_URL;
				// values are URL-encoded, e.g. login a b and slot 3 with no saved nowezgl give
				// ?login=a+b&slot=3&nowezgl=0.
				String adres = System.getProperty("carpatrol.upload", Config.FILE_UPLOAD_URL)
						+ "?login=" + URLEncoder.encode(settings.getString(PREF_LOGIN, ""), "UTF-8")
						+ "&slot=" + slot
						+ "&nowezgl=" + URLEncoder.encode(settings.getString(PREF_NOWE_ZGL, "0"), "UTF-8");
				new WyslijZdjecie(this).execute(adres);
			} catch (Exception e) {
				// If building the URL fails, no upload starts and the screen stays open.
				NaszeMetody.HandleException(e);
			}

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	class WyslijZdjecie extends AsyncTaskWithWaiterAndException<String, Void, String> {
		public WyslijZdjecie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public String DoBackgroundWork(String... adres) throws Exception {
			HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres[0]).openConnection();
			// setDoOutput makes the connection send a request body, which makes HttpURLConnection
			// use POST.
			polaczenie.setDoOutput(true);
			polaczenie.setRequestProperty("Content-Type", "image/jpeg");
			InputStream plik = new FileInputStream(DanePolaczenia.pathPhotoUrlAddPhoto);
			OutputStream out = polaczenie.getOutputStream();
			byte[] bufor = new byte[8192];
			// Copies the file in 8 KB chunks until read reports end of file.
			for (int n; (n = plik.read(bufor)) > 0; )
				out.write(bufor, 0, n);
			plik.close();
			out.close();
			// The \A delimiter makes next() return the whole answer at once; an empty body makes
			// it throw, which ends in HandleException.
			Scanner in = new Scanner(polaczenie.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject odpowiedz = new JSONObject(in.next());
			in.close();
			// Any status other than OK becomes an exception carrying data.message, so the user
			// sees the server's own text.
			if (!"OK".equals(odpowiedz.getString("status")))
				throw new Exception(odpowiedz.getJSONObject("data").getString("message"));
			return odpowiedz.getJSONObject("data").getString("url");
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
			// The screen closes after any failure, leaving the user on whatever opened it.
			finish();
		}

		@Override
		public void HandleCorrectResult(String url) {
			// Slots 2 to 5 go to zdj2 to zdj5; slot 1 and any other value go to photoUrl.
			if (slot == 2)
				DanePolaczenia.uzytkownik.zdj2 = url;
			else if (slot == 3)
				DanePolaczenia.uzytkownik.zdj3 = url;
			else if (slot == 4)
				DanePolaczenia.uzytkownik.zdj4 = url;
			else if (slot == 5)
				DanePolaczenia.uzytkownik.zdj5 = url;
			else
				DanePolaczenia.uzytkownik.photoUrl = url;
			NaszeMetody.ShowMessage(R.string.upload_ok);

			// Home is the default; mojekonto wins when both flags are set, and only the step 2
			// screen gets afterupload.
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			if (getIntent().getBooleanExtra("mojekonto", false))
				i = new Intent(getApplicationContext(), MojeKontoActivity.class);
			else if (getIntent().getBooleanExtra("zgloszeniekrok2", false)) {
				i = new Intent(getApplicationContext(), ZgloszenieKrok2Activity.class);
				i.putExtra("afterupload", true);
			}
			startActivity(i);
			finish();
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
