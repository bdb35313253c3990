/*
 * Account tests that drive the app through Robolectric, from its launcher through login,
 * registration, car photos and the account screens. Each test starts the app either as a guest or
 * with a saved login, clicks through the screens and waits for each one to open. It then checks
 * what the user sees (toasts, list counts, label texts) and, separately, what the server stored,
 * by posting straight to it with api or post. The base class starts a fresh server and clears the
 * static state before every test, so each server-side check starts from the seeded users.
 */
package pl.norlavo.carpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Switch;

import com.android.vending.billing.StoreBilling;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.norlavo.data.DanePolaczenia;

/** Jobs 2, 3, 4 and 11: log in, register, car photo, my account. */
public class KontoTest extends AppTestBase {

	@Test
	public void guestLogsInWrongPasswordFirstThenOpensTheAskedScreen() throws Exception {
		// Asking for messages as a guest must lead to login first, and after a good login on to
		// the messages screen itself.
		LoginActivity login = klikOtwarte(uruchom(null, null), R.id.btnWiadomosci, LoginActivity.class);
		wpisz(login, R.id.etLogin, "jan@example.com");
		wpisz(login, R.id.etHaslo, "zle");
		klik(login, R.id.btnZaloguj);
		assertEquals("Wrong login or password", toast());
		assertNull(DanePolaczenia.uzytkownik);
		// No started activity means the failed login opened nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		wpisz(login, R.id.etHaslo, "haslo123");
		klik(login, R.id.btnZaloguj);
		WiadomosciActivity wiadomosci = otwarte(WiadomosciActivity.class);
		ListView lista = wiadomosci.findViewById(R.id.listWiadomosci);
		czekaj(() -> lista.getAdapter() != null);
		assertEquals(3, lista.getAdapter().getCount());
		assertTrue(lista.getAdapter().getItem(0).toString().contains("Your OC insurance"));
		// These are the same preference keys uruchom writes for a saved login.
		assertEquals("haslo123", app.getSharedPreferences("CarPatrol", 0).getString("password", null));
		assertEquals("jan@example.com", app.getSharedPreferences("CarPatrol", 0).getString("username", null));
	}

	@Test
	public void afterLoginEachActionOpensItsScreen() throws Exception {
		MainActivity home = uruchom(null, null);
		int[] przyciski = { R.id.btnMojeKonto, R.id.btnZglos, R.id.btnMojeZgloszenia };
		List<Class<? extends Activity>> ekrany = List.of(MainActivity.class, ZgloszenieWyborActivity.class, MojeZgloszenieActivity.class);
		for (int i = 0; i < przyciski.length; i++) {
			// Clearing the stored user makes each button route through login again, which
			// klikOtwarte asserts.
			DanePolaczenia.uzytkownik = null;
			// przyciski and ekrany pair by index. The account button lands back on the home
			// screen.
			zaloguj(klikOtwarte(home, przyciski[i], LoginActivity.class), "jan@example.com");
			otwarte(ekrany.get(i));
		}
		// "I see it" of a plate, for a guest.
		Intent intent = new Intent(app, LoginActivity.class).putExtra("akcja", 2).putExtra("cowidze", true);
		zaloguj(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), "jan@example.com");
		assertTrue(otwarte(WidzeToClickActivity.class).getIntent().getBooleanExtra("cowidze", false));
	}

	@Test
	public void registerWithCarAndDatesGoesToThePhotoStep() throws Exception {
		RejestracjaActivity rej = rejestracja();
		// The terms text shown must equal the server's data field exactly.
		klik(rej, R.id.btnGoToRegulamin);
		assertEquals(api("regulamin").getString("data"), tekst(otwarte(RegulaminActivity.class), R.id.txtRegulamin));
		wpisz(rej, R.id.etLogin, "nowy@example.com");
		wpisz(rej, R.id.etHaslo, "tajne1");
		wpisz(rej, R.id.etTablice, "PO 777");
		klik(rej, R.id.btnMarka);
		// wybierz picks by label from the list the app shows, so these names must exist in the
		// server's catalog.
		wybierz("Volkswagen");
		klik(rej, R.id.btnModel);
		wybierz("Passat");
		klik(rej, R.id.btnNadwozie);
		wybierz("Estate");
		klik(rej, R.id.btnDateOC);
		data(LocalDate.of(2027, 5, 20));
		klik(rej, R.id.btnDatePrzeglad);
		data(LocalDate.of(2027, 9, 1));
		klik(rej, R.id.btnAccept);
		// The GPS fix is set before registering, and krok lets it be delivered. Without a fix the
		// app shows the enable-GPS dialog instead, as the next test checks.
		polozenie(52.4, 16.9);
		krok();
		klik(rej, R.id.btnRejestracja);
		otwarte(DodajZdjecieActivity.class);
		assertEquals("tajne1", app.getSharedPreferences("CarPatrol", 0).getString("password", null));
		// A separate login over HTTP shows what the server stored. Both dates come back in the
		// dd-MM-yyyy form dzien produces.
		JSONObject u = api("login", "login", "nowy@example.com", "haslo", "tajne1").getJSONObject("data");
		assertEquals("Volkswagen Passat Estate PO 777 20-05-2027 01-09-2027", u.getString("marka") + " " + u.getString("model") + " "
				+ u.getString("nadwozie") + " " + u.getString("rejestracja") + " " + u.getString("oc") + " " + u.getString("przeglad"));
	}

	@Test
	public void registrationStopsWithoutTermsEmailOrLocationAndWithoutMakeGoesHome() throws Exception {
		RejestracjaActivity rej = rejestracja();
		// With nothing filled in, the terms check comes first, before the email.
		klik(rej, R.id.btnRejestracja);
		assertEquals(app.getString(R.string.acep_reg_must), toast());
		klik(rej, R.id.btnAccept);
		// toast() returns the latest toast as soon as one exists. Resetting first makes it wait
		// for the new toast instead of returning the old one at once.
		ShadowToast.reset();
		klik(rej, R.id.btnRejestracja);
		assertEquals(app.getString(R.string.wpisz_email), toast());
		wpisz(rej, R.id.etLogin, "bezauta@example.com");
		wpisz(rej, R.id.etHaslo, "tajne1");
		klik(rej, R.id.btnRejestracja);
		AlertDialog gps = dialog();
		assertEquals(app.getString(R.string.wlacz_gps), shadowOf(gps).getTitle().toString());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The GPS dialog's positive button is checked to start no screen here.
		assertNull(shadowOf(app).getNextStartedActivity());
		polozenie(52.4, 16.9);
		krok();
		klik(rej, R.id.btnRejestracja);
		// A user who picked no make is sent home rather than to the photo step.
		otwarte(MainActivity.class);
		assertEquals("1", api("login", "login", "bezauta@example.com", "haslo", "tajne1").getJSONObject("data").getString("nmarka"));
	}

	@Test
	public void carPhotoFromTheGalleryIsUploadedAndServedAsTheUsersPhoto() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		DodajZdjecieActivity dodaj = klikOtwarte(konto, R.id.ivZdjecieSamochodu, DodajZdjecieActivity.class);
		// A picked file with no path on the device, as one kept in a cloud, is refused.
		klik(dodaj, R.id.btnGallery);
		// No cursor is registered for this URI, unlike in zGalerii, so the picked file resolves to
		// no local path.
		shadowOf(dodaj).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/images/1")));
		assertEquals(app.getString(R.string.wybierz_plik_z_lokalnej_pami_ci), toast());
		// The exact bytes are compared after the round trip. Any change to the upload on its way
		// would fail the test.
		byte[] jpg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		zGalerii(dodaj, ".jpg", jpg);
		// The upload screen opens first and then hands back to the account screen.
		otwarte(UploadActivity.class);
		otwarte(MojeKontoActivity.class);
		assertEquals(app.getString(R.string.upload_ok), toast());
		String url = DanePolaczenia.uzytkownik.photoUrl;
		assertArrayEquals(jpg, new URL(url).openStream().readAllBytes());
		assertEquals(url, api("login", "login", "jan@example.com", "haslo", "haslo123").getJSONObject("data").getString("photoUrl"));
	}

	@Test
	public void miniGalleryOnlyForPremiumAndOnlyJpgIsTaken() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("ola@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		klikOtwarte(konto, R.id.ivZdjecieSamochodu, DodajZdjecieActivity.class);
		// Owning the premium SKU is enough once the app is started again. The same photo button
		// then leads to the mini gallery instead.
		StoreBilling.owned.add(MainActivity.SKU_PREMIUM);
		konto = klikOtwarte(uruchom("ola@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		MiniGalleryActivity galeria = klikOtwarte(konto, R.id.ivZdjecieSamochodu, MiniGalleryActivity.class);
		DodajZdjecieActivity dodaj = klikOtwarte(galeria, R.id.ivZdj3, DodajZdjecieActivity.class);
		// The file is refused by its ending alone; its empty content is never looked at.
		zGalerii(dodaj, ".png", new byte[0]);
		assertEquals(app.getString(R.string.only_jpg), toast());
		zGalerii(dodaj, ".jpg", new byte[] { 1, 2, 3 });
		otwarte(UploadActivity.class);
		otwarte(MainActivity.class);
		JSONObject ola = api("login", "login", "ola@example.com", "haslo", "haslo123").getJSONObject("data");
		assertEquals(DanePolaczenia.uzytkownik.zdj3, ola.getString("zdj3"));
		// Filling gallery slot 3 must leave the main car photo unset on the server.
		assertTrue(ola.isNull("photoUrl"));
	}

	@Test
	public void myAccountSavesDataAndDatesWithDaysLeftAndShowsTheTerms() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		wpisz(konto, R.id.etTelefon, "601234567");
		wpisz(konto, R.id.etLokalizacja, "Poznań");
		klik(konto, R.id.btnMarka);
		wybierz("Audi");
		klik(konto, R.id.btnModel);
		wybierz("A4");
		klik(konto, R.id.btnUpdate);
		assertEquals(app.getString(R.string.update_ok), toast());
		// Dates relative to today keep the expected counts fixed: ten and twenty days ahead.
		LocalDate oc = LocalDate.now().plusDays(10), przeglad = LocalDate.now().plusDays(20);
		klik(konto, R.id.btnDateOCa);
		data(oc);
		klik(konto, R.id.btnDatePrzeglad);
		data(przeglad);
		assertEquals("10 days", tekst(konto, R.id.btnDateOCa));
		assertEquals("20 days", tekst(konto, R.id.btnDatePrzeglada));
		// The dates are saved in the background. The wait ends once the stored user carries both
		// dates in dd-MM-yyyy form.
		czekaj(() -> dzien(przeglad).equals(DanePolaczenia.uzytkownik.przeglad) && dzien(oc).equals(DanePolaczenia.uzytkownik.oc));
		klik(konto, R.id.btnGoToRegulamin);
		assertEquals(api("regulamin").getString("data"), tekst(otwarte(RegulaminActivity.class), R.id.txtRegulamin));
		JSONObject u = api("login", "login", "jan@example.com", "haslo", "haslo123").getJSONObject("data");
		assertEquals("Audi A4 601234567 Poznań " + dzien(oc) + " " + dzien(przeglad),
				u.getString("marka") + " " + u.getString("model") + " " + u.getString("telefon") + " " + u.getString("lokalizacja") + " " + u.getString("oc") + " " + u.getString("przeglad"));
		// Where the clocks go forward before the date, the days are still whole.
		TimeZone strefa = TimeZone.getDefault();
		try {
			// Zones are sorted by id so that the same zone is chosen on every run. The first one
			// whose next transition is a gap is taken. get() fails the test if no zone has one.
			ZoneId z = ZoneId.getAvailableZoneIds().stream().sorted().map(ZoneId::of)
					.filter(s -> s.getRules().nextTransition(Instant.now()) != null && s.getRules().nextTransition(Instant.now()).isGap())
					.findFirst().get();
			TimeZone.setDefault(TimeZone.getTimeZone(z));
			// Picking the day after the gap's local date makes the span from today include the
			// missing hour. A count made by dividing elapsed milliseconds by a day's length would
			// come out one short here.
			LocalDate poZmianie = z.getRules().nextTransition(Instant.now()).getDateTimeAfter().toLocalDate().plusDays(1);
			klik(konto, R.id.btnDateOCa);
			data(poZmianie);
			assertEquals(ChronoUnit.DAYS.between(LocalDate.now(z), poZmianie) + " days", tekst(konto, R.id.btnDateOCa));
		} finally {
			// The default zone is restored even when the check fails, so later tests keep the
			// machine's zone.
			TimeZone.setDefault(strefa);
		}
	}

	@Test
	public void newPasswordReplacesTheOldOneAndAMessageTellsIt() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		klik(konto, R.id.btnZmienHaslo);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.dialog_change_info), toast());
		// Once the change is confirmed the old password no longer logs in, and the server answers
		// status ERROR.
		assertEquals("ERROR", api("login", "login", "jan@example.com", "haslo", "haslo123").getString("status"));
		konto.onBackPressed();
		WiadomosciActivity wiadomosci = klikOtwarte(otwarte(MainActivity.class), R.id.btnWiadomosci, WiadomosciActivity.class);
		ListView lista = wiadomosci.findViewById(R.id.listWiadomosci);
		czekaj(() -> lista.getAdapter() != null);
		String wiadomosc = lista.getAdapter().getItem(0).toString();
		// 19 is the length of the prefix "Your new password: ". The new password is everything
		// after it, trimmed.
		String haslo = wiadomosc.substring(wiadomosc.indexOf("Your new password: ") + 19).trim();
		assertEquals("OK", api("login", "login", "jan@example.com", "haslo", haslo).getString("status"));
	}

	@Test
	public void penaltyPointsAreListedAddedAndDeletedWithTheirTotal() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		PunktyKarneActivity punkty = klikOtwarte(konto, R.id.btnPunktyKarne, PunktyKarneActivity.class);
		assertEquals("0 pts", tekst(punkty, R.id.txtIloscPkt));
		// Five points and then three points are added on the same date. The cleared input field
		// shows that each add has finished.
		for (String ile : new String[] { "5", "3" }) {
			wpisz(punkty, R.id.etPunktyKarne, ile);
			klik(punkty, R.id.btnDataKarnePunkty);
			data(LocalDate.of(2026, 3, 2));
			klik(punkty, R.id.btnDodajPunktyKarne);
			czekaj(() -> tekst(punkty, R.id.etPunktyKarne).isEmpty());
		}
		assertEquals("8 pts", tekst(punkty, R.id.txtIloscPkt));
		ListView lista = punkty.findViewById(R.id.lvPunktyKarne);
		assertEquals(2, lista.getAdapter().getCount());
		// Deleting row 0 leaves 5 points, so that row held the 3 points added last (8 - 3 = 5).
		klik(lista.getChildAt(0), R.id.ibDelete);
		czekaj(() -> "5 pts".equals(tekst(punkty, R.id.txtIloscPkt)));
		assertEquals(1, lista.getAdapter().getCount());
		punkty.finish();
		// Reopening the screen fetches the list again, so listaPunktowKarnych reflects the server
		// rather than the screen.
		klikOtwarte(konto, R.id.btnPunktyKarne, PunktyKarneActivity.class);
		assertEquals(1, DanePolaczenia.listaPunktowKarnych.size());
		assertEquals("5 02-03-2026", DanePolaczenia.listaPunktowKarnych.get(0).iloscPunktow + " " + DanePolaczenia.listaPunktowKarnych.get(0).data);
	}

	@Test
	public void aSecondEntryWithoutADateIsRefusedAndNotStored() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		PunktyKarneActivity punkty = klikOtwarte(konto, R.id.btnPunktyKarne, PunktyKarneActivity.class);
		wpisz(punkty, R.id.etPunktyKarne, "4");
		klik(punkty, R.id.btnDataKarnePunkty);
		data(LocalDate.of(2026, 3, 2));
		klik(punkty, R.id.btnDodajPunktyKarne);
		czekaj(() -> tekst(punkty, R.id.etPunktyKarne).isEmpty());
		// The date chosen for the first entry does not carry over. Without a new pick the second
		// entry is refused.
		wpisz(punkty, R.id.etPunktyKarne, "2");
		klik(punkty, R.id.btnDodajPunktyKarne);
		assertEquals(app.getString(R.string.must_pkt_karne), toast());
		// The server is queried directly with the user's api key and an empty form. Its list must
		// still hold only the first entry.
		assertEquals(1, new JSONObject(post("punkty", klucz("jan@example.com"), "")).getJSONObject("data").getJSONArray("listapkt").length());
	}

	@Test
	public void pushSettingsAreReadAndSaved() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		shadowOf(konto).clickMenuItem(R.id.action_notify);
		NotifyActivity notify = otwarte(NotifyActivity.class);
		// Digits follow the switch order in przelaczniki: OC, inspection, theft, notifications.
		// Unchecking OC and theft therefore reads back as 0101.
		assertEquals("1111", przelaczniki(notify));
		((Switch) notify.findViewById(R.id.switchOc)).setChecked(false);
		((Switch) notify.findViewById(R.id.switchKradziez)).setChecked(false);
		klik(notify, R.id.btnUpdate);
		assertEquals(app.getString(R.string.update_ok), toast());
		shadowOf(konto).clickMenuItem(R.id.action_notify);
		assertEquals("0101", przelaczniki(otwarte(NotifyActivity.class)));
	}

	@Test
	public void shortPhoneIsRefusedAndStickerOrSupportGoesByLanguage() throws Exception {
		MojeKontoActivity konto = klikOtwarte(uruchom("jan@example.com", "haslo123"), R.id.btnMojeKonto, MojeKontoActivity.class);
		// Both a one-digit and an eight-digit number are refused.
		for (String telefon : new String[] { "1", "12345678" }) {
			ShadowToast.reset();
			wpisz(konto, R.id.etTelefon, telefon);
			klik(konto, R.id.btnUpdate);
			assertEquals(app.getString(R.string.must_telefon), toast());
		}
		shadowOf(konto).clickMenuItem(R.id.action_sticker);
		otwarte(WesprzyjActivity.class);
		Locale jezyk = Locale.getDefault();
		try {
			// Under a Polish locale the same menu item opens the sticker info instead of the
			// support screen. The locale is restored in finally.
			Locale.setDefault(new Locale("pl", "PL"));
			shadowOf(konto).clickMenuItem(R.id.action_sticker);
			otwarte(InfoNaklejkaActivity.class);
		} finally {
			Locale.setDefault(jezyk);
		}
		// The seeded phone is still on the server, so neither refused update reached it.
		assertEquals("600100200", api("login", "login", "jan@example.com", "haslo", "haslo123").getJSONObject("data").getString("telefon"));
	}

	// ---- helpers

	RejestracjaActivity rejestracja() {
		LoginActivity login = klikOtwarte(uruchom(null, null), R.id.btnMojeKonto, LoginActivity.class);
		return klikOtwarte(login, R.id.btnGoToRejestracja, RejestracjaActivity.class);
	}

	<T extends Activity> T klikOtwarte(Activity ekran, int id, Class<T> nastepny) {
		klik(ekran, id);
		return otwarte(nastepny);
	}

	/**
	 * Overload for views such as list rows. Unlike the base klik it does not assert that the view
	 * exists, and it advances with krok so background requests can finish.
	 */
	void klik(android.view.View widok, int id) {
		widok.findViewById(id).performClick();
		krok();
	}

	static String dzien(LocalDate d) {
		// The server's date form, as in DanePolaczenia.blednaDataOcPrzeglad.
		return d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	String przelaczniki(NotifyActivity n) {
		String s = "";
		for (int id : new int[] { R.id.switchOc, R.id.switchPrzeglad, R.id.switchKradziez, R.id.switchPowiadomienia })
			s += ((Switch) n.findViewById(id)).isChecked() ? "1" : "0";
		return s;
	}

	/** Picks the named item of the list dialog that the app shows next. */
	void wybierz(String pozycja) throws Exception {
		// The items may load after the dialog shows, so the wait goes on until there are some. The
		// assert message names any label that is missing.
		czekaj(() -> shadowOf(dialog()).getItems() != null);
		int i = Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList().indexOf(pozycja);
		assertTrue(pozycja, i >= 0);
		wybierz(i);
	}

	/** Sets the date in the date picker the app shows, and confirms it. */
	void data(LocalDate d) throws Exception {
		// The cast fails if the latest alert is not a date picker.
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// DatePickerDialog counts months from zero, so May (5) is set as 4.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		krok();
		// A picker that is still showing means the confirm click did not take effect.
		assertFalse(picker.isShowing());
	}

	/** A plain request to the stand-in server: its whole answer. */
	JSONObject api(String zapytanie, String... pola) throws Exception {
		StringBuilder body = new StringBuilder();
		// pola holds name/value pairs. Only the values are URL-encoded, so ("k", "a b") becomes
		// k=a+b. An odd count throws on the missing value.
		for (int i = 0; i < pola.length; i += 2)
			body.append(i > 0 ? "&" : "").append(pola[i]).append('=').append(URLEncoder.encode(pola[i + 1], "UTF-8"));
		// No Authorization header is sent, unlike the post made with a key from klucz.
		return new JSONObject(post(zapytanie, null, body.toString()));
	}
}
