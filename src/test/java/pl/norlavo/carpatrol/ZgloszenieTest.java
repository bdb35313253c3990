package pl.norlavo.carpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.Zgloszenie;

/** Jobs 5, 6 and 9: report a vehicle, report a plate, "I see it". */
@Config(shadows = AppTestBase.GeocoderWarszawa.class)
public class ZgloszenieTest extends AppTestBase {

	@Test
	public void reportAVehicle() throws Exception {
		// jan's saved car and plate prefill step 1, so only the description has to be typed.
		ZgloszenieKrok1Activity krok1 = zglosPojazd("jan@example.com");
		assertEquals("Volkswagen", tekst(krok1, R.id.btnMarka));
		assertEquals("WA 12345", tekst(krok1, R.id.etTablice));
		wpisz(krok1, R.id.etOpis, "Grey Golf, roof box");
		klik(krok1, R.id.btnDalej);
		ZgloszenieKrok2Activity krok2 = otwarte(ZgloszenieKrok2Activity.class);

		// No photo yet: "Zmien" picks one from the gallery and uploads it.
		klik(krok2, R.id.btnZmien);
		// Picking a gallery file leads through the upload screen and back to step 2, whose Dalej
		// then goes on to step 3.
		zGalerii(otwarte(DodajZdjecieActivity.class), ".jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		otwarte(UploadActivity.class);
		klik(otwarte(ZgloszenieKrok2Activity.class), R.id.btnDalej);

		// The pin at 52.23, 21.01 is what the details later report as lat and lng.
		MainActivity main = wyslijZPinezka(52.2300, 21.0100);

		// The reports list now starts with it; its details carry the photo, position and city.
		klik(main, R.id.btnZgloszenia);
		// Row 0 is the report just sent, because the list comes newest first.
		wiersz(otwarte(ListaZgloszenActivity.class), R.id.listZgloszenia, 0, R.id.row_zgloszenie_layout);
		ZgloszenieActivity detale = otwarte(ZgloszenieActivity.class);
		assertEquals("Grey Golf, roof box", tekst(detale, R.id.txtZgloszenie));
		assertEquals("Warszawa", tekst(detale, R.id.txtMiasto));
		// One upload set both the user's photo and the report's full-size photo, so the two URLs
		// must be equal.
		assertEquals(DanePolaczenia.uzytkownik.photoUrl, DanePolaczenia.zgloszenieDetale.urlZdjeciaFull);
		assertEquals(52.23, DanePolaczenia.zgloszenieDetale.lat, 1e-6);
		assertEquals(21.01, DanePolaczenia.zgloszenieDetale.lng, 1e-6);
	}

	@Test
	public void reportAPlateOnly() throws Exception {
		klik(uruchom("jan@example.com", "haslo123"), R.id.btnZglos);
		ZgloszenieWyborActivity wybor = otwarte(ZgloszenieWyborActivity.class);
		klik(wybor, R.id.btnTablice);
		// The phone comes prefilled from jan's account.
		assertEquals("600100200", tekst(wybor, R.id.etTelefon));
		wpisz(wybor, R.id.etTablice, "WX 2468K");
		wpisz(wybor, R.id.etOpis, "Rear plate torn off");
		klik(wybor, R.id.btnDalej);
		MainActivity main = wyslijZPinezka(52.2500, 21.0000);

		// The plates list's search finds it.
		klik(main, R.id.btnTablice);
		ListaTablicActivity lista = otwarte(ListaTablicActivity.class);
		// Typing the plate in lower case and without the space still finds WX 2468K, since the
		// server's search drops whitespace and upper-cases both sides before comparing.
		szukajTablic(lista, "wx2468k");
		TablicaActivity tablica = otwarte(TablicaActivity.class);
		assertEquals("WX 2468K", tekst(tablica, R.id.tvTablice));
		assertEquals("Rear plate torn off", tekst(tablica, R.id.txtZgloszenie));
		assertEquals("Warszawa", tekst(tablica, R.id.txtMiasto));
		assertEquals(52.25, DanePolaczenia.tablicaDetale.lat, 1e-6);
	}

	@Test
	public void iSeeItAsGuestThenTheOwnerFindsIt() throws Exception {
		MainActivity main = uruchom(null, null);
		// The guest's position is set before the sighting, and the owner's map later shows the
		// marker at this latitude, 52.24.
		polozenie(52.2400, 21.0200);
		klik(main, R.id.btnTablice);
		// Newest plate first: 15, DW 7777X of jan.
		wiersz(otwarte(ListaTablicActivity.class), R.id.listZgloszenia, 0, R.id.row_zgloszenie_layout);
		klik(otwarte(TablicaActivity.class), R.id.btnWidzeTo);
		zaloguj(otwarte(LoginActivity.class), 2);
		WidzeToClickActivity widze = otwarte(WidzeToClickActivity.class);
		wpisz(widze, R.id.etOpis, "Parked by the station");
		// Ticking this box sends the consent to share the phone number along with the sighting.
		klik(widze, R.id.cbZgodaNumer);
		// Older toasts are cleared so that toast() returns the one shown by sending.
		ShadowToast.reset();
		klik(widze, R.id.btnWyslij);
		assertEquals(app.getString(R.string.widze_wyslane), toast());

		// The owner finds it in the plate's sightings and on their map.
		klik(uruchom("jan@example.com", "haslo123"), R.id.btnMojeZgloszenia);
		MojeZgloszenieActivity moje = otwarte(MojeZgloszenieActivity.class);
		// The list is filled from a server answer, so the test waits for its adapter before
		// tapping a row.
		czekaj(() -> ((ListView) moje.findViewById(R.id.listZgloszenia)).getAdapter() != null);
		wiersz(moje, R.id.listZgloszenia, 0, R.id.btnPowiadomienia);
		PowiadomieniaActivity lista = otwarte(PowiadomieniaActivity.class);
		ListView sightings = (ListView) lista.findViewById(R.id.listPowiadomienia);
		assertEquals(1, sightings.getAdapter().getCount());
		// The sighting's row is built from the adapter at position 0 and its text read directly.
		assertEquals("Parked by the station", ((TextView) sightings.getAdapter().getView(0, null, sightings).findViewById(R.id.txtZgloszenie)).getText().toString());
		wiersz(moje, R.id.listZgloszenia, 0, R.id.btnMapa);
		List<Marker> markers = mapa(otwarte(MapaActivity.class)).getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Parked by the station", markers.get(0).getTitle());
		assertEquals(52.24, markers.get(0).getPosition().latitude, 1e-6);
	}

	@Test
	public void theFormStopsAtEachMissingFieldAndAnOthersCarIsPickedAgain() throws Exception {
		// ewa is registered with no car, so the server gives each car field the default id 1,
		// which the make button shows as Others.
		post("register", null, "login=ewa@example.com&haslo=haslo123");
		ZgloszenieKrok1Activity krok1 = zglosPojazd("ewa@example.com");
		assertEquals("Others", tekst(krok1, R.id.btnMarka));
		// Each komunikat taps Dalej and must get the message for the first field still missing, in
		// order: description, make, model, body, phone, plate.
		assertEquals(app.getString(R.string.must_opis), komunikat(krok1));
		wpisz(krok1, R.id.etOpis, "Green Polo");
		assertEquals(app.getString(R.string.must_marka), komunikat(krok1));
		// The model cannot be picked before a make; this is refused with a dialog, not a toast.
		klik(krok1, R.id.btnModel);
		assertEquals(app.getString(R.string.najpierw_marka), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		klik(krok1, R.id.btnMarka);
		wybierz(14);   // Volkswagen, id 15
		assertEquals(app.getString(R.string.must_model), komunikat(krok1));
		klik(krok1, R.id.btnModel);
		wybierz(2);    // Polo, id 40
		assertEquals(app.getString(R.string.must_nadwozie), komunikat(krok1));
		klik(krok1, R.id.btnNadwozie);
		wybierz(2);    // body id 3
		// Switching the make to Toyota drops the Polo model, so the form asks for a model again
		// before anything else.
		klik(krok1, R.id.btnMarka);
		wybierz(13);   // Toyota: Polo is not one of its models
		assertEquals(app.getString(R.string.must_model), komunikat(krok1));
		klik(krok1, R.id.btnMarka);
		wybierz(14);
		klik(krok1, R.id.btnModel);
		wybierz(2);
		// A phone of 8 digits is refused and one of 9 is accepted, as the next message moves on to
		// the plate.
		wpisz(krok1, R.id.etTelefon, "12345678");
		assertEquals(app.getString(R.string.must_telefon), komunikat(krok1));
		wpisz(krok1, R.id.etTelefon, "123456789");
		assertEquals(app.getString(R.string.must_rejestracja), komunikat(krok1));
		wpisz(krok1, R.id.etTablice, "WE 1234");
		klik(krok1, R.id.btnDalej);
		otwarte(ZgloszenieKrok2Activity.class);
		// Step 1 has already created the report on the server, so its make, model and body ids can
		// be read back by its new id.
		Zgloszenie zgl = naSerwerze(DanePolaczenia.idNoweZgloszenie);
		assertEquals("15 40 3", zgl.nmarka + " " + zgl.nmodel + " " + zgl.nnadwozie);
	}

	@Test
	public void withoutPhotoStepTwoSendsNothingAndStepThreeNeedsCityAndPin() throws Exception {
		ZgloszenieKrok1Activity krok1 = zglosPojazd("jan@example.com");
		wpisz(krok1, R.id.etOpis, "Grey Golf");
		klik(krok1, R.id.btnDalej);
		ZgloszenieKrok2Activity krok2 = otwarte(ZgloszenieKrok2Activity.class);
		// Without premium the gallery is hidden, and Dalej moves on without sending a photo.
		assertEquals(View.GONE, krok2.findViewById(R.id.gallery).getVisibility());
		klik(krok2, R.id.btnDalej);
		ZgloszenieKrok3Activity krok3 = otwarte(ZgloszenieKrok3Activity.class);
		// Step 3 starts with no pin, and Dalej asks first for the city, then for the pin.
		assertEquals(0, mapa(krok3).getMarkers().size());
		assertEquals(app.getString(R.string.miasto), komunikat(krok3));
		wpisz(krok3, R.id.etAddress, "Warszawa");
		assertEquals(app.getString(R.string.zaz_wspol), komunikat(krok3));
		// Neither step 2 nor the unfinished step 3 sent anything, so the report has no photo URL
		// and no city.
		Zgloszenie zgl = naSerwerze(DanePolaczenia.idNoweZgloszenie);
		assertNull(zgl.urlZdjecia);
		assertNull(zgl.miasto);
	}

	@Test
	public void premiumStepTwoUsesTheGalleryAndSendsItsPhotos() throws Exception {
		// Putting the premium SKU in the billing stub's owned set makes the app treat the user as
		// premium, which shows the gallery in step 2.
		StoreBilling.owned.add(MainActivity.SKU_PREMIUM);
		ZgloszenieKrok1Activity krok1 = zglosPojazd("ola@example.com");
		wpisz(krok1, R.id.etOpis, "Silver Corolla");
		klik(krok1, R.id.btnDalej);
		ZgloszenieKrok2Activity krok2 = otwarte(ZgloszenieKrok2Activity.class);
		assertEquals(View.VISIBLE, krok2.findViewById(R.id.gallery).getVisibility());
		klik(krok2, R.id.btnZmien);
		// The photo goes into the second slot, so the report gets zdj2 with zdj1 left empty, and
		// its main photo falls back to zdj2.
		klik(otwarte(MiniGalleryActivity.class), R.id.ivZdj2);
		zGalerii(otwarte(DodajZdjecieActivity.class), ".jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		otwarte(UploadActivity.class);
		klik(otwarte(ZgloszenieKrok2Activity.class), R.id.btnDalej);
		otwarte(ZgloszenieKrok3Activity.class);
		Zgloszenie zgl = naSerwerze(DanePolaczenia.idNoweZgloszenie);
		assertNull(zgl.zdj1);
		assertEquals(DanePolaczenia.uzytkownik.zdj2, zgl.zdj2);
		assertEquals(DanePolaczenia.uzytkownik.zdj2, zgl.urlZdjecia);
	}

	@Test
	public void aGuestLogsInFirstAndThePlateNeedsPhoneAndPlate() throws Exception {
		klik(uruchom(null, null), R.id.btnZglos);
		// akcja 3 marks a login started from the report button; after it the choice screen opens.
		zaloguj(otwarte(LoginActivity.class), 3);
		ZgloszenieWyborActivity wybor = otwarte(ZgloszenieWyborActivity.class);
		klik(wybor, R.id.btnTablice);
		wpisz(wybor, R.id.etTelefon, "12345678");
		assertEquals(app.getString(R.string.pop_tel), komunikat(wybor));
		wpisz(wybor, R.id.etTelefon, "123456789");
		// An empty plate is refused with the plate hint text as its message.
		wpisz(wybor, R.id.etTablice, "");
		assertEquals(app.getString(R.string.hint_tablice), komunikat(wybor));
	}

	@Test
	public void iSeeItFromAReportGoesToThatReportNotToTheLastPlate() throws Exception {
		// A plate is opened first so that it is the last plate shown; the sighting sent from
		// report 12 must still go to report 12.
		MainActivity main = uruchom("piotr@example.com", "haslo123");
		klik(main, R.id.btnTablice);
		wiersz(otwarte(ListaTablicActivity.class), R.id.listZgloszenia, 0, R.id.row_zgloszenie_layout);
		otwarte(TablicaActivity.class);
		klik(main, R.id.btnZgloszenia);
		// Newest report first: 12, of ola.
		wiersz(otwarte(ListaZgloszenActivity.class), R.id.listZgloszenia, 0, R.id.row_zgloszenie_layout);
		klik(otwarte(ZgloszenieActivity.class), R.id.btnWidzeTo);
		WidzeToClickActivity widze = otwarte(WidzeToClickActivity.class);
		wpisz(widze, R.id.etOpis, "At the petrol station");
		ShadowToast.reset();
		klik(widze, R.id.btnWyslij);
		assertEquals(app.getString(R.string.widze_wyslane), toast());
		// ola's sightings for report 12 are read with ola's key, and must hold the text just sent.
		String widziane = post("powiadomienia", klucz("ola@example.com"), "id=12");
		assertTrue(widziane, widziane.contains("At the petrol station"));
	}

	// ---- helpers

	/** That user's report of a vehicle, at its first step. */
	ZgloszenieKrok1Activity zglosPojazd(String login) {
		// Logs that user in with the shared test password and opens the vehicle branch of the
		// choice screen.
		klik(uruchom(login, "haslo123"), R.id.btnZglos);
		klik(otwarte(ZgloszenieWyborActivity.class), R.id.btnPojazd);
		return otwarte(ZgloszenieKrok1Activity.class);
	}

	/** Step 3: a pin at that point, its city filled in, sent; home again past the support screen. */
	MainActivity wyslijZPinezka(double lat, double lng) throws Exception {
		ZgloszenieKrok3Activity krok3 = otwarte(ZgloszenieKrok3Activity.class);
		mapa(krok3).click(new LatLng(lat, lng));
		// The city appears only once the tapped point has been geocoded, so the test waits for it
		// before sending.
		czekaj(() -> tekst(krok3, R.id.etAddress).equals("Warszawa"));
		klik(krok3, R.id.btnDalej);
		// Sending shows a dialog; its positive button leads to the support screen, which is left
		// through its back button.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		klik(otwarte(WesprzyjActivity.class), R.id.btnWroc);
		return otwarte(MainActivity.class);
	}

	/** The login screen, reached with that akcja; piotr logs in. */
	void zaloguj(LoginActivity login, int akcja) {
		// Checks that the login screen was opened for the expected action before piotr logs in.
		assertEquals(akcja, login.getIntent().getIntExtra("akcja", 0));
		zaloguj(login, "piotr@example.com");
	}

	/** Taps the view with that id in the list's row. */
	void wiersz(Activity a, int listId, int pozycja, int id) {
		ListView lista = (ListView) a.findViewById(listId);
		// The row's view is built from the adapter at that position, and the view with that id
		// inside it is clicked.
		lista.getAdapter().getView(pozycja, null, lista).findViewById(id).performClick();
		krok();
	}

	/** Taps Dalej and returns the message shown; the screen stays. */
	String komunikat(Activity a) throws Exception {
		ShadowToast.reset();
		klik(a, R.id.btnDalej);
		// If no activity was started, the form refused to move on, so the toast holds the reason.
		assertNull(shadowOf(app).peekNextStartedActivity());
		return toast();
	}

	/** The report as the server holds it. */
	Zgloszenie naSerwerze(String id) throws Exception {
		String odpowiedz = post("zgloszenie/szczegoly", null, "id=" + id);
		// The server answers {status, data}, and data is parsed into the app's Zgloszenie so that
		// its fields can be compared.
		return new Gson().fromJson(JsonParser.parseString(odpowiedz).getAsJsonObject().get("data"), Zgloszenie.class);
	}
}
