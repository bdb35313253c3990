/*
 * Launches the app from the manifest's launcher intent under Robolectric and follows each activity
 * it starts, printing each screen's class name and finally the logged-in login. Optional
 * credentials from system properties are stored in the CarPatrol preferences before launch. The
 * loop both advances the main looper and sleeps, so work posted from other threads can finish and
 * start new screens.
 */
package pl.norlavo.carpatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.norlavo.data.DanePolaczenia;

/**
 * Starts the app as a user does, from the manifest's launcher activity, and prints each screen it
 * reaches. Run: mvn -q test -Dtest=Start [-Dcarpatrol.api=... -Dcarpatrol.login=... -Dcarpatrol.haslo=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String login = System.getProperty("carpatrol.login");
		// The password defaults to empty when only the login is given.
		if (login != null)
			app.getSharedPreferences("CarPatrol", 0).edit().putString("username", login)
					.putString("password", System.getProperty("carpatrol.haslo", "")).commit();

		// The device's networks, named as a phone names them.
		for (NetworkInfo ni : ((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity ekran = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		System.out.println("Screen: " + ekran.getClass().getSimpleName());
		// Each round advances the main looper by 50 ms and sleeps 10 ms of real time; 300 rounds
		// give 15 s of looper time.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			// At most one started intent is taken per round, and it is built and set up as the
			// current screen.
			Intent nastepny = shadowOf(app).getNextStartedActivity();
			if (nastepny != null) {
				ekran = Robolectric.buildActivity((Class<Activity>) Class.forName(nastepny.getComponent().getClassName()), nastepny).setup().get();
				System.out.println("Screen: " + ekran.getClass().getSimpleName());
			}
		}
		System.out.println(DanePolaczenia.uzytkownik != null ? "Logged in as " + DanePolaczenia.uzytkownik.login : "Not logged in");
	}
}
