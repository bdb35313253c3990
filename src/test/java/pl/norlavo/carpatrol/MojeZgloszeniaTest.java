/*
 * Drives the app's screens under Robolectric to check a user's own reports: opening them, marking
 * one found, editing one with a new map position, reading sightings other users send, ordering a
 * sticker, and reaching the premium screen. Each test logs in through mojeZgloszenia or uruchom,
 * which stores the MainActivity in the shared field main; naklejka and later clicks work from that
 * field. Rows come from wiersz, which waits for the ListView to lay out enough children, and
 * started screens come from otwarte or nastepny. Server state changed by one step, such as a
 * report marked found or a sighting posted, is read back by later steps in the same test, so the
 * order of steps inside each test matters.
 */
package pl.norlavo.carpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.Zgloszenie;

/** Jobs 10, 12 and 13: my reports, their edits and sightings, the sticker order, premium. */
public class MojeZgloszeniaTest extends AppTestBase {

	@Test
	public void myReportsOpenAReportAndMarkItFound() throws Exception {
		MojeZgloszenieActivity moje = mojeZgloszenia("jan@example.com");
		ListView lista = (ListView) moje.findViewById(R.id.listZgloszenia);
		// The row count is checked before any row is taken, because wiersz only waits for child
		// views and does not check the adapter.
		assertEquals(8, lista.getAdapter().getCount());
		// The same photoRel view opens a different screen depending on the row: row 2 is a car
		// report and opens ZgloszenieActivity, while row 0 is a plate and opens TablicaActivity.
		wiersz(lista, 2).findViewById(R.id.photoRel).performClick();
		assertEquals("Kia Sportage, roof box.", tekst(otwarte(ZgloszenieActivity.class), R.id.txtZgloszenie));
		View tablica = wiersz(lista, 0);
		assertEquals("DW 7777X", tekst(tablica, R.id.txtTablica));
		tablica.findViewById(R.id.photoRel).performClick();
		assertEquals("Front plate missing since morning.", tekst(otwarte(TablicaActivity.class), R.id.txtZgloszenie));

		// Marking the plate found asks for confirmation first, so the dialog's message is checked
		// before it is accepted.
		tablica.findViewById(R.id.btnZnalezione).performClick();
		AlertDialog pytanie = dialog();
		assertEquals(app.getString(R.string.dialog_info_znal_2), tekst(pytanie.getWindow().getDecorView(), android.R.id.message));
		pytanie.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The public plates list must then hold only ids 14 and 13, in that order, so the plate
		// just confirmed as found is no longer listed.
		klik(otwarte(MainActivity.class), R.id.btnTablice);
		assertEquals(List.of("14", "13"), idy(otwarte(ListaTablicActivity.class).listaZgloszenLokalna));
	}

	@Test
	@Config(shadows = GeocoderWarszawa.class)
	public void premiumEditSavesChangesWithTheNewPlaceAndCity() throws Exception {
		// The premium SKU is added to StoreBilling.owned before login, so the edit button opens
		// the editor directly instead of the premium prompt that the last test meets.
		StoreBilling.owned.add(MainActivity.SKU_PREMIUM);
		MojeZgloszenieActivity moje = mojeZgloszenia("ola@example.com");
		wiersz((ListView) moje.findViewById(R.id.listZgloszenia), 1).findViewById(R.id.btnEdytuj).performClick();
		EdycjaZgloszeniaActivity edycja = otwarte(EdycjaZgloszeniaActivity.class);
		EditText opis = (EditText) edycja.findViewById(R.id.etOpis);
		assertEquals("Peugeot 3008, panoramic roof.", opis.getText().toString());
		opis.setText("Peugeot 3008, now with a roof box.");
		klik(edycja, R.id.btnMarka);
		wybierz(14);
		// Choosing a new make resets the model button to its prompt, so a model must be picked
		// again; make index 14 with model index 2 shows as "Volkswagen Polo" on the saved report.
		assertEquals(app.getString(R.string.pick_model), tekst(edycja, R.id.btnModel));
		klik(edycja, R.id.btnModel);
		wybierz(2);
		// nowaPozycja saves the edit and reopens row 1, which lands on the updated report screen
		// checked below.
		nowaPozycja(edycja, 54.4416, 18.5601, 1);
		ZgloszenieActivity zgloszenie = otwarte(ZgloszenieActivity.class);
		assertEquals("Peugeot 3008, now with a roof box.", tekst(zgloszenie, R.id.txtZgloszenie));
		// "Warszawa" comes from the GeocoderWarszawa shadow configured on this test, whatever
		// point was tapped.
		assertEquals("Warszawa", tekst(zgloszenie, R.id.txtMiasto));
		assertEquals("Volkswagen Polo", tekst(zgloszenie, R.id.txtMarkaModel));
		// The coordinates are read from DanePolaczenia.zgloszenieDetale, the detail object behind
		// the reopened report, within a 1e-9 tolerance.
		assertEquals(54.4416, DanePolaczenia.zgloszenieDetale.lat, 1e-9);
		assertEquals(18.5601, DanePolaczenia.zgloszenieDetale.lng, 1e-9);
	}

	@Test
	public void sightingsReachTheOwnerWithPhoneOrEmailOnlyWhereAgreed() throws Exception {
		// Two other accounts send sightings of report 11. The first agrees to share only its phone
		// number and the second only its email, which sets up the visibility checks below.
		widzeTo("ola@example.com", "At the petrol station", true, false, 50.05, 22.01);
		widzeTo("piotr@example.com", "Parked by the market", false, true, 50.03, 21.99);

		// The owner's row 2 is where both sightings are expected to appear.
		MojeZgloszenieActivity moje = mojeZgloszenia("jan@example.com");
		View wiersz = wiersz((ListView) moje.findViewById(R.id.listZgloszenia), 2);
		wiersz.findViewById(R.id.btnPowiadomienia).performClick();
		ListView lista = (ListView) otwarte(PowiadomieniaActivity.class).findViewById(R.id.listPowiadomienia);
		// The later sighting is listed first, so the second sender is row 0 and the first sender
		// is row 1.
		assertEquals("Parked by the market", tekst(wiersz(lista, 0), R.id.txtZgloszenie));
		wiersz(lista, 1).findViewById(R.id.row_zgloszenie_layout).performClick();
		PowiadomienieActivity odOli = otwarte(PowiadomienieActivity.class);
		assertEquals("At the petrol station", tekst(odOli, R.id.txtOpis));
		// With phone consent only, the email button is hidden and the call button starts
		// ACTION_CALL with a tel: URI.
		assertEquals(View.GONE, odOli.findViewById(R.id.btnNapiszEmail).getVisibility());
		klik(odOli, R.id.btnZadzwon);
		Intent telefon = nastepny();
		assertEquals(Intent.ACTION_CALL, telefon.getAction());
		assertEquals("tel:600300400", telefon.getDataString());

		// The map shows one marker per sighting.
		wiersz.findViewById(R.id.btnMapa).performClick();
		GoogleMap mapa = mapa(otwarte(MapaActivity.class));
		assertEquals(2, mapa.getMarkers().size());
		// Marker order is not relied on, so the marker is picked by its title.
		Marker piotra = mapa.getMarkers().get(0).getTitle().equals("Parked by the market") ? mapa.getMarkers().get(0) : mapa.getMarkers().get(1);
		mapa.clickInfoWindow(piotra);
		PowiadomienieActivity odPiotra = otwarte(PowiadomienieActivity.class);
		assertEquals("Parked by the market", tekst(odPiotra, R.id.txtOpis));
		assertEquals(View.GONE, odPiotra.findViewById(R.id.btnZadzwon).getVisibility());
		klik(odPiotra, R.id.btnNapiszEmail);
		// The email intent arrives wrapped in the started intent under EXTRA_INTENT, as a chooser
		// wraps it.
		Intent email = nastepny().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "piotr@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Without consent the server gives neither.
		assertTrue(post("telefon", DanePolaczenia.uzytkownik.api_key, "id=3").contains("\"ERROR\""));
		// Both requests use the current user's api key, so the refusals follow from the senders'
		// consent choices and not from who is asking.
		assertTrue(post("email", DanePolaczenia.uzytkownik.api_key, "id=2").contains("\"ERROR\""));
	}

	@Test
	@Config(qualifiers = "pl")
	public void stickerIsOrderedAndThePaymentPageFollows() throws Exception {
		main = uruchom("jan@example.com", "haslo123");
		// naklejka(false) reaches the form straight from the sticker info screen.
		NaklejkaActivity naklejka = naklejka(false);
		wpisz(naklejka, R.id.etImieNazwisko, "Jan Kowalski");
		wpisz(naklejka, R.id.etUlica, "Długa 5");
		// Typing "80" in the postcode field leaves "80-", so the field inserts the dash after two
		// digits; the full "80-123" is typed next.
		wpisz(naklejka, R.id.etKodPocztowy, "80");
		assertEquals("80-", tekst(naklejka, R.id.etKodPocztowy));
		wpisz(naklejka, R.id.etKodPocztowy, "80-123");
		wpisz(naklejka, R.id.etMiasto, "Gdańsk");
		klik(naklejka, R.id.btnZamow);
		// The order is waited for until infoDane shows; then the form is hidden and the payment
		// page has been loaded into webView1.
		czekaj(() -> naklejka.findViewById(R.id.infoDane).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, naklejka.findViewById(R.id.infoFormularz).getVisibility());
		assertEquals("https://www.vendor-portal.example/przelew.html", shadowOf((WebView) naklejka.findViewById(R.id.webView1)).getLastLoadedUrl());

		// Logging in again reloads DanePolaczenia.uzytkownik from the server, whose maNaklejke
		// flag must now be "1".
		main = uruchom("jan@example.com", "haslo123");
		assertEquals("1", DanePolaczenia.uzytkownik.maNaklejke);
		// This time the benefits path is taken, and with a sticker already ordered the screen
		// shows the stored data instead of the form.
		NaklejkaActivity ponownie = naklejka(true);
		assertEquals(View.VISIBLE, ponownie.findViewById(R.id.infoDane).getVisibility());
		assertEquals(View.GONE, ponownie.findViewById(R.id.infoFormularz).getVisibility());
	}

	@Test
	public void premiumBenefitsAndAnUnpaidPurchaseOpenNoPremiumGate() throws Exception {
		// Without premium, pressing edit on row 2 asks first, and accepting the dialog opens
		// PremiumActivity.
		MojeZgloszenieActivity moje = mojeZgloszenia("jan@example.com");
		wiersz((ListView) moje.findViewById(R.id.listZgloszenia), 2).findViewById(R.id.btnEdytuj).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PremiumActivity premium = otwarte(PremiumActivity.class);
		ViewPager strony = (ViewPager) premium.findViewById(R.id.pager);
		assertEquals(4, strony.getAdapter().getCount());
		// Page 3 is the last of four. A ViewPager keeps neighbouring pages as children, so every
		// child is searched for premium_3 after krok instead of assuming an index.
		strony.setCurrentItem(3);
		krok();
		List<Integer> obrazki = new ArrayList<Integer>();
		for (int i = 0; i < strony.getChildCount(); i++)
			obrazki.add(shadowOf(strony.getChildAt(i).findViewById(R.id.ivPhoto).getBackground()).getCreatedFromResId());
		assertTrue(obrazki.contains(R.drawable.premium_3));
		// Turned with the pages shown, the screen is made again with them.
		Robolectric.buildActivity(PremiumActivity.class, premium.getIntent()).setup().recreate();

		klik(main, R.id.btnMojeKonto);
		MojeKontoActivity konto = otwarte(MojeKontoActivity.class);
		shadowOf(konto).clickMenuItem(R.id.action_sticker);
		WesprzyjActivity wesprzyj = otwarte(WesprzyjActivity.class);
		klik(wesprzyj, R.id.btnKupPremium);
		// The buy attempt here ends with the zakup_nieudany toast; back on the reports, the edit
		// button still leads to PremiumActivity, so the failed purchase unlocked nothing.
		assertEquals(app.getString(R.string.zakup_nieudany), toast());
		klik(wesprzyj, R.id.btnWroc);
		klik(otwarte(MainActivity.class), R.id.btnMojeZgloszenia);
		moje = otwarte(MojeZgloszenieActivity.class);
		wiersz((ListView) moje.findViewById(R.id.listZgloszenia), 2).findViewById(R.id.btnEdytuj).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		otwarte(PremiumActivity.class);
	}

	// ---- rules these jobs rest on

	@Test
	public void aUserWithoutReportsSeesTheInfoText() throws Exception {
		// This account has no reports; loading is awaited until tvInfo shows brak_moich while the
		// list is hidden.
		MojeZgloszenieActivity moje = mojeZgloszenia("piotr@example.com");
		czekaj(() -> moje.findViewById(R.id.tvInfo).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.brak_moich), tekst(moje, R.id.tvInfo));
		assertEquals(View.GONE, moje.findViewById(R.id.listZgloszenia).getVisibility());
	}

	@Test
	@Config(shadows = GeocoderWarszawa.class)
	public void aStorePurchaseOpensThePlateEditWhichChecksPhoneAndPlate() throws Exception {
		// With premium owned, editing row 0, a plate, opens EdycjaTabliceActivity rather than the
		// report editor.
		StoreBilling.owned.add(MainActivity.SKU_PREMIUM);
		MojeZgloszenieActivity moje = mojeZgloszenia("jan@example.com");
		wiersz((ListView) moje.findViewById(R.id.listZgloszenia), 0).findViewById(R.id.btnEdytuj).performClick();
		EdycjaTabliceActivity edycja = otwarte(EdycjaTabliceActivity.class);
		// An eight-digit phone is refused with the pop_tel toast.
		wpisz(edycja, R.id.etTelefon, "12345678");
		klik(edycja, R.id.btnDalej);
		assertEquals(app.getString(R.string.pop_tel), toast());
		// A nine-digit phone passes, and the empty plate is then refused with hint_tablice, so the
		// phone is checked before the plate.
		wpisz(edycja, R.id.etTelefon, "123456789");
		wpisz(edycja, R.id.etTablice, "");
		klik(edycja, R.id.btnDalej);
		assertEquals(app.getString(R.string.hint_tablice), toast());
		wpisz(edycja, R.id.etTablice, "DW 7778X");
		// nowaPozycja with row 0 saves and reopens the plate; its phone and latitude are then read
		// from DanePolaczenia.tablicaDetale.
		nowaPozycja(edycja, 54.4416, 18.5601, 0);
		TablicaActivity tablica = otwarte(TablicaActivity.class);
		assertEquals("DW 7778X", tekst(tablica, R.id.tvTablice));
		assertEquals("Warszawa", tekst(tablica, R.id.txtMiasto));
		assertEquals("123456789", DanePolaczenia.tablicaDetale.telefon);
		assertEquals(54.4416, DanePolaczenia.tablicaDetale.lat, 1e-9);
	}

	@Test
	@Config(qualifiers = "pl")
	public void theStickerFormRefusesAnEmptyFieldAndAGuestIsSentToLogIn() throws Exception {
		main = uruchom("jan@example.com", "haslo123");
		NaklejkaActivity naklejka = naklejka(false);
		wpisz(naklejka, R.id.etImieNazwisko, "Jan Kowalski");
		wpisz(naklejka, R.id.etKodPocztowy, "80-123");
		wpisz(naklejka, R.id.etMiasto, "Gdańsk");
		// The street is left empty, so the order is refused with uzupelnij_dane and the form stays
		// visible.
		klik(naklejka, R.id.btnZamow);
		assertEquals(app.getString(R.string.uzupelnij_dane), toast());
		assertEquals(View.VISIBLE, naklejka.findViewById(R.id.infoFormularz).getVisibility());
		// The server's login answer still shows maNaklejke "0", confirming that nothing was
		// ordered.
		assertTrue(post("login", DanePolaczenia.uzytkownik.api_key, "login=jan@example.com&haslo=haslo123").contains("\"maNaklejke\":\"0\""));

		// With the user cleared, the buy buttons on both InfoNaklejkaActivity and PremiumActivity
		// must send the app to LoginActivity.
		DanePolaczenia.uzytkownik = null;
		klik(Robolectric.buildActivity(InfoNaklejkaActivity.class).setup().get(), R.id.btnZakup);
		otwarte(LoginActivity.class);
		klik(Robolectric.buildActivity(PremiumActivity.class).setup().get(), R.id.btnZakup);
		otwarte(LoginActivity.class);
	}

	// ---- helpers

	MainActivity main;

	/**
	 * Logs in with the shared test password, keeps the MainActivity in main for later steps, and
	 * opens the user's reports screen.
	 */
	MojeZgloszenieActivity mojeZgloszenia(String login) {
		main = uruchom(login, "haslo123");
		klik(main, R.id.btnMojeZgloszenia);
		return otwarte(MojeZgloszenieActivity.class);
	}

	/** Polish: My account, its menu's sticker, the sticker info, buy there or on the benefits screen. */
	NaklejkaActivity naklejka(boolean przezKorzysci) {
		klik(main, R.id.btnMojeKonto);
		MojeKontoActivity konto = otwarte(MojeKontoActivity.class);
		shadowOf(konto).clickMenuItem(R.id.action_sticker);
		InfoNaklejkaActivity info = otwarte(InfoNaklejkaActivity.class);
		if (przezKorzysci)
			klik(info, R.id.btnKorzysci);
		// The same btnZakup id is clicked on either screen, so both must lead to NaklejkaActivity.
		klik(przezKorzysci ? otwarte(PremiumActivity.class) : info, R.id.btnZakup);
		return otwarte(NaklejkaActivity.class);
	}

	/** Another user opens the report from its notification and sends a sighting of it. */
	void widzeTo(String login, String opis, boolean numer, boolean email, double lat, double lng) throws Exception {
		// The credentials are written to the CarPatrol preferences before SplashActivity is built,
		// so the splash screen starts as this account.
		app.getSharedPreferences("CarPatrol", 0).edit().putString("username", login).putString("password", "haslo123").commit();
		// The numerSprawy extra "11" makes the splash screen open that report, as a notification
		// would.
		Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("numerSprawy", "11")).setup();
		ZgloszenieActivity zgloszenie = otwarte(ZgloszenieActivity.class);
		// The position is set before btnWidzeTo is pressed, so the sighting carries lat and lng.
		polozenie(lat, lng);
		klik(zgloszenie, R.id.btnWidzeTo);
		WidzeToClickActivity widze = otwarte(WidzeToClickActivity.class);
		wpisz(widze, R.id.etOpis, opis);
		((CheckBox) widze.findViewById(R.id.cbZgodaNumer)).setChecked(numer);
		((CheckBox) widze.findViewById(R.id.cbZgodaEmail)).setChecked(email);
		// Toasts are reset so that toast() reads the one from this send and not an earlier one.
		ShadowToast.reset();
		klik(widze, R.id.btnWyslij);
		assertEquals(app.getString(R.string.widze_wyslane), toast());
		// A successful send also finishes the sighting screen.
		assertTrue(widze.isFinishing());
	}

	/**
	 * On the edit screen: the map, a tap at the new place, back with its city; saved, then row i of
	 * my reports opened again.
	 */
	void nowaPozycja(Activity edycja, double lat, double lng, int i) throws Exception {
		klik(edycja, R.id.btnEdytujWspol);
		MapaEdycjaActivity mapaEdycja = otwarte(MapaEdycjaActivity.class);
		mapa(mapaEdycja).click(new LatLng(lat, lng));
		// Geocoding the tapped point is asynchronous, so the test waits until etAddress shows the
		// city before finishing the map screen and returning to the editor.
		czekaj(() -> tekst(mapaEdycja, R.id.etAddress).equals("Warszawa"));
		mapaEdycja.finish();
		// Toasts are reset so that update_ok is known to come from btnDalej.
		ShadowToast.reset();
		klik(edycja, R.id.btnDalej);
		assertEquals(app.getString(R.string.update_ok), toast());

		// After saving, the app is back on MainActivity, from which the reports are reopened.
		klik(otwarte(MainActivity.class), R.id.btnMojeZgloszenia);
		wiersz((ListView) otwarte(MojeZgloszenieActivity.class).findViewById(R.id.listZgloszenia), i).findViewById(R.id.photoRel).performClick();
	}

	View wiersz(ListView lista, int i) throws Exception {
		// The index is a child index, so it equals the adapter position only while the list is
		// unscrolled; the wait is for at least i + 1 laid-out children.
		czekaj(() -> lista.getChildCount() > i);
		return lista.getChildAt(i);
	}

	Intent nastepny() throws Exception {
		Intent[] intent = new Intent[1];
		// Each getNextStartedActivity call consumes the intent it returns, so the one-element
		// array keeps the value the lambda polled instead of asking a second time.
		czekaj(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
		return intent[0];
	}

	/**
	 * Collects the report ids in the list's own order, so tests can compare order as well as
	 * content.
	 */
	static List<String> idy(List<Zgloszenie> lista) {
		List<String> idy = new ArrayList<String>();
		for (Zgloszenie z : lista)
			idy.add(z.idZgloszenia);
		return idy;
	}
}
