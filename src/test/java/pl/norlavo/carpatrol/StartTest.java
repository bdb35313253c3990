/*
 * Checks what the launch screen does with saved credentials, with none, with no server, with no
 * network and with a case number in its intent. Each test starts the app through AppTestBase
 * helpers. It then judges the outcome by the static DanePolaczenia state, the dialog or toast
 * shown, or the activity opened next. A null DanePolaczenia.uzytkownik is how the tests tell a
 * guest start from a logged-in one.
 */
package pl.norlavo.carpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.norlavo.data.DanePolaczenia;

/** Job 1: the start, from the launcher. */
public class StartTest extends AppTestBase {

	@Test
	public void savedLoginLogsInAndOpensHome() throws Exception {
		uruchom("jan@example.com", "haslo123");
		assertEquals("jan@example.com", DanePolaczenia.uzytkownik.login);
		assertTrue(DanePolaczenia.uzytkownik.api_key.length() > 0);
	}

	@Test
	public void withoutSavedLoginOpensHomeAsGuest() {
		uruchom(null, null);
		assertNull(DanePolaczenia.uzytkownik);
	}

	@Test
	public void whenNoServerAnswersTheAppStillOpensHomeAsGuest() {
		// With the server stopped the saved login cannot succeed, so the app must still reach home
		// with no user set.
		serwer.stop();
		uruchom("jan@example.com", "haslo123");
		assertNull(DanePolaczenia.uzytkownik);
	}

	@Test
	public void withoutNetworkShowsItsDialogAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is set DISCONNECTED through Robolectric's shadows before the splash is
		// built, so the app sees no connection from its first check.
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = dialog();
		assertEquals(app.getString(R.string.niemaneta_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		krok();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void caseNumberOpensThatReport() {
		// Credentials are written by hand into the CarPatrol preferences, under the username and
		// password keys, because this splash needs its own intent with the case number.
		app.getSharedPreferences("CarPatrol", 0).edit().putString("username", "jan@example.com").putString("password", "haslo123").commit();
		Intent intent = new Intent(app, SplashActivity.class).putExtra("numerSprawy", "3");
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
		ZgloszenieActivity zgloszenie = otwarte(ZgloszenieActivity.class);
		// The report screen must be started with push=true when it is reached through a case
		// number.
		assertTrue(zgloszenie.getIntent().getBooleanExtra("push", false));
		assertEquals(DanePolaczenia.zgloszenieDetale.opis, ((TextView) zgloszenie.findViewById(R.id.txtZgloszenie)).getText().toString());
		assertEquals("3", DanePolaczenia.zgloszenieDetale.idZgloszenia);
	}

	@Test
	public void aCaseNumberThatCannotBeShownTellsWhyAndOpensHome() throws Exception {
		// Report 99 cannot be fetched, so the server's message must come back as a toast while
		// home opens and the splash finishes.
		Intent intent = new Intent(app, SplashActivity.class).putExtra("numerSprawy", "99");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		otwarte(MainActivity.class);
		assertEquals("No such report", toast());
		assertTrue(splash.isFinishing());
	}
}
