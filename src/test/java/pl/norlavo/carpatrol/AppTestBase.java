package pl.norlavo.carpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.norlavo.connection.LocationGetter;
import pl.norlavo.data.DanePolaczenia;
import stubserver.ApiServer;

/**
 * Runs the app against the stand-in server: each test gets a fresh server and starts the app from
 * its launcher, as a user does, then follows the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer serwer;
	protected Application app;

	@Before
	public void przygotuj() throws Exception {
		serwer = ApiServer.start(0);
		System.setProperty("carpatrol.api", "http://127.0.0.1:" + serwer.port() + "/v1/");
		System.setProperty("carpatrol.upload", "http://127.0.0.1:" + serwer.port() + "/fileUpload.php");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The device's networks, named as a phone names them.
		for (NetworkInfo ni : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		// The app keeps its state in statics, which live on between tests.
		for (Field f : DanePolaczenia.class.getFields())
			if (!f.getType().isPrimitive() && !f.getName().equals("blednaDataOcPrzeglad"))
				f.set(null, null);
		Field best = LocationGetter.class.getDeclaredField("bestLocation");
		best.setAccessible(true);
		best.set(null, null);
		MainActivity.mIsPremium2 = false;
		StoreBilling.owned.clear();
	}

	@After
	public void zakoncz() {
		serwer.stop();
	}

	/** The app started from its launcher with this saved login (or none), on its home screen. */
	protected MainActivity uruchom(String login, String haslo) {
		if (login != null)
			app.getSharedPreferences("CarPatrol", 0).edit().putString("username", login).putString("password", haslo).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		return otwarte(MainActivity.class);
	}

	/** Sets the device's position, as a fix from the GPS. */
	protected void polozenie(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Waits for the app to open the given screen, then opens it as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T otwarte(Class<T> ekran) {
		for (int i = 0; i < 500; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				assertEquals(ekran.getName(), intent.getComponent().getClassName());
				return (T) Robolectric.buildActivity((Class<Activity>) ekran, intent).setup().get();
			}
			krok();
		}
		fail("The app did not open " + ekran.getSimpleName());
		return null;
	}

	/** Waits until the condition holds, letting requests finish and the main thread run. */
	protected void czekaj(Callable<Boolean> warunek) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (warunek.call())
				return;
			krok();
		}
		fail("Timed out");
	}

	protected void krok() {
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected void klik(Activity ekran, int id) {
		assertNotNull(ekran.findViewById(id));
		ekran.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest toast, once one shows. */
	protected String toast() throws Exception {
		czekaj(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert dialog once it shows (not the wait popup). */
	protected AlertDialog dialog() throws Exception {
		czekaj(() -> {
			Dialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks item i of the list dialog the app shows next. */
	protected void wybierz(int i) throws Exception {
		shadowOf(dialog()).clickOnItem(i);
		krok();
	}

	protected static String tekst(Activity ekran, int id) {
		return tekst(ekran.getWindow().getDecorView(), id);
	}

	protected static String tekst(View widok, int id) {
		return ((TextView) widok.findViewById(id)).getText().toString();
	}

	protected static void wpisz(Activity ekran, int id, String tekst) {
		((TextView) ekran.findViewById(id)).setText(tekst);
	}

	/** The login screen: that user logs in with the password of every seeded user. */
	protected void zaloguj(LoginActivity login, String email) {
		wpisz(login, R.id.etLogin, email);
		wpisz(login, R.id.etHaslo, "haslo123");
		klik(login, R.id.btnZaloguj);
	}

	protected static GoogleMap mapa(FragmentActivity ekran) {
		return ((SupportMapFragment) ekran.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The plates list's search for these plates. */
	protected void szukajTablic(ListaTablicActivity lista, String tablice) throws Exception {
		shadowOf(lista).clickMenuItem(R.id.action_search);
		AlertDialog szukaj = dialog();
		((TextView) szukaj.findViewById(R.id.tablice)).setText(tablice);
		szukaj.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Picks a file with this ending and content in the device's gallery, from DodajZdjecieActivity. */
	protected void zGalerii(DodajZdjecieActivity dodaj, String koncowka, byte[] dane) throws Exception {
		File plik = File.createTempFile("zdjecie", koncowka);
		plik.deleteOnExit();
		Files.write(plik.toPath(), dane);
		Uri uri = Uri.parse("content://gallery.example/images/7");
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int i) { return plik.getPath(); }
			public void close() {}
		});
		klik(dodaj, R.id.btnGallery);
		Intent wybor = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, wybor.getAction());
		shadowOf(dodaj).receiveResult(wybor, Activity.RESULT_OK, new Intent().setData(uri));
		krok();
	}

	/** A plain form post to the server, as the app sends it; answers the JSON text. */
	protected String post(String endpoint, String auth, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serwer.port() + "/v1/" + endpoint).openConnection();
		c.setDoOutput(true);
		if (auth != null)
			c.setRequestProperty("Authorization", auth);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The api key of a login over plain HTTP. */
	protected String klucz(String login) throws Exception {
		return post("login", null, "login=" + login + "&haslo=haslo123").replaceAll(".*\"api_key\":\"(\\w+)\".*", "$1");
	}

	/** The address lookup finds Warszawa wherever the pin is (test data). */
	@Implements(Geocoder.class)
	public static class GeocoderWarszawa {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.getDefault());
			a.setLocality("Warszawa");
			return Collections.singletonList(a);
		}
	}
}
