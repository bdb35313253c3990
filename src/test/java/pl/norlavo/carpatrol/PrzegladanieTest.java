/*
 * Browses the public lists against the server: reports, plates, deals, messages and the help
 * screen. Tests set a device position with polozenie before opening a list, so the distance text
 * and the nearest-first sort can be checked; they then page with doKonca, sort and filter through
 * menu items, and open single entries and their maps. Some tests first change server state with
 * post, adding plates or marking entries found, so the lists open with known contents. This file's
 * wiersz scrolls row i to the top and returns child 0, unlike the wait-only helper of the same
 * name in MojeZgloszeniaTest.
 */
package pl.norlavo.carpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 14, 15, 16: browsing reports, plates, deals, messages and help, against the server. */
public class PrzegladanieTest extends AppTestBase {

	/**
	 * Scrolls the list to its end, twice: the next page comes, then nothing more, and the footer
	 * that says more is loading hides. Answers the number of rows.
	 */
	int doKonca(ListView lista) throws Exception {
		// The last position is the loading footer. With a first page of 10 rows the count is 11,
		// so waiting for more than 11 means the second page arrived; for example, one more row
		// gives 12.
		lista.setSelection(lista.getCount() - 1);
		czekaj(() -> lista.getCount() > 11);
		// A second scroll to the end asks again. When nothing more comes, the footer, the last
		// child, turns INVISIBLE, and the footer is subtracted from the count: 12 - 1 = 11.
		lista.setSelection(lista.getCount() - 1);
		czekaj(() -> lista.getChildAt(lista.getChildCount() - 1).getVisibility() == View.INVISIBLE);
		return lista.getAdapter().getCount() - 1;
	}

	/** The list scrolled to its row i, and that row. */
	View wiersz(ListView lista, int i) {
		// After setSelection, krok lets the list lay out so that child 0 is the selected row.
		lista.setSelection(i);
		krok();
		return lista.getChildAt(0);
	}

	@Test
	public void reportsListSortsFiltersPagesAndOpensOneOnTheMap() throws Exception {
		MainActivity main = uruchom(null, null);
		polozenie(50.27, 19.03); // Katowice
		klik(main, R.id.btnZgloszenia);
		ListaZgloszenActivity lista = otwarte(ListaZgloszenActivity.class);
		ListView lv = lista.findViewById(R.id.listZgloszenia);
		// 11 listed reports (5 is found): the first page of 10, newest first, then the last one.
		assertEquals(10, lv.getAdapter().getCount() - 1);
		assertEquals("Olsztyn", tekst(wiersz(lv, 0), R.id.txtMiasto));
		assertEquals(11, doKonca(lv));

		shadowOf(lista).clickMenuItem(R.id.action_sort);
		// Sorting nearest first from the Katowice position puts Katowice first and Kraków second;
		// distances are shown with two decimals and " km".
		klik(lista, R.id.btnNajblizsze);
		czekaj(() -> "Katowice".equals(tekst(wiersz(lv, 0), R.id.txtMiasto)));
		assertEquals("Kraków", tekst(wiersz(lv, 1), R.id.txtMiasto));
		assertEquals("69.05 km", tekst(wiersz(lv, 1), R.id.tvDistance));
		shadowOf(lista).clickMenuItem(R.id.action_sort);
		klik(lista, R.id.btnNajnowsze);
		czekaj(() -> "Olsztyn".equals(tekst(wiersz(lv, 0), R.id.txtMiasto)));

		shadowOf(lista).clickMenuItem(R.id.action_filter);
		klik(lista, R.id.btnMarka);
		// Make index 14 shows as Volkswagen and model index 0 as Golf. A count of 2 after the
		// search means one matching row plus the footer.
		wybierz(14);
		assertEquals("Volkswagen", tekst(lista, R.id.btnMarka));
		klik(lista, R.id.btnModel);
		wybierz(0);
		assertEquals("Golf", tekst(lista, R.id.btnModel));
		klik(lista, R.id.btnWyszukaj);
		czekaj(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Volkswagen Golf", tekst(wiersz(lv, 0), R.id.txtMarkaModel));
		wiersz(lv, 0).findViewById(R.id.row_zgloszenie_layout).performClick();
		ZgloszenieActivity zgl = otwarte(ZgloszenieActivity.class);
		assertEquals("Black Golf, scratch on the left door.", tekst(zgl, R.id.txtZgloszenie));
		assertEquals("WA 11111", tekst(zgl, R.id.tvTablice));
		assertEquals("257.89 km", tekst(zgl, R.id.tvDistance));
		// Tapping the city opens MapaActivity with one pin at the report's coordinates.
		klik(zgl, R.id.txtMiasto);
		MapaActivity mapa = otwarte(MapaActivity.class);
		assertEquals(52.2297, mapa(mapa).getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(21.0122, mapa(mapa).getMarkers().get(0).getPosition().longitude, 1e-9);
	}

	@Test
	public void platesListSortsPagesFindsAPlateAndShowsItOnTheMap() throws Exception {
		// Eight more plates, sent by piotr as the app sends them, far from here (Gdańsk).
		String klucz = klucz("piotr@example.com");
		// Eight plates are posted with the third test account's key. "+" encodes a space, so the
		// plates are "GD 1000" to "GD 1007", and the newest, "GD 1007", leads the list; the city
		// is URL-encoded.
		for (int i = 0; i < 8; i++)
			post("tablice", klucz, "opis=Stolen&rejestracja=GD+100" + i + "&telefon=600500600&lat=54.35&lng=18.65&miasto=Gda%C5%84sk");
		MainActivity main = uruchom(null, null);
		polozenie(51.1, 17.03); // Wrocław
		klik(main, R.id.btnTablice);
		ListaTablicActivity lista = otwarte(ListaTablicActivity.class);
		ListView lv = lista.findViewById(R.id.listZgloszenia);
		assertEquals(10, lv.getAdapter().getCount() - 1);
		assertEquals("GD 1007", tekst(wiersz(lv, 0), R.id.txtTablica));
		assertEquals(11, doKonca(lv));

		shadowOf(lista).clickMenuItem(R.id.action_sort);
		klik(lista, R.id.btnNajblizsze);
		// From the Wrocław position, DW 7777X is nearest, at 1.12 km.
		czekaj(() -> "DW 7777X".equals(tekst(wiersz(lv, 0), R.id.txtTablica)));
		assertEquals("1.12 km", tekst(wiersz(lv, 0), R.id.tvDistance));
		shadowOf(lista).clickMenuItem(R.id.action_sort);
		klik(lista, R.id.btnNajnowsze);
		czekaj(() -> "GD 1007".equals(tekst(wiersz(lv, 0), R.id.txtTablica)));

		// The search text is lowercase and unspaced, yet it opens the plate shown as "KR 4321C".
		szukajTablic(lista, "kr4321c");
		TablicaActivity tablica = otwarte(TablicaActivity.class);
		assertEquals("KR 4321C", tekst(tablica, R.id.tvTablice));
		assertEquals("Rear plate stolen.", tekst(tablica, R.id.txtZgloszenie));
		assertEquals("235.47 km", tekst(tablica, R.id.tvDistance));
		klik(tablica, R.id.txtMiasto);
		Marker pin = mapa(otwarte(MapaActivity.class)).getMarkers().get(0);
		assertEquals(50.0614, pin.getPosition().latitude, 1e-9);
		assertEquals(19.9366, pin.getPosition().longitude, 1e-9);
	}

	@Test
	public void dealsListWithDistanceOpensOneAndItsMap() throws Exception {
		MainActivity main = uruchom(null, null);
		polozenie(50.06, 19.94); // Kraków
		klik(main, R.id.btnOkazje);
		MojeOkazjeActivity okazje = otwarte(MojeOkazjeActivity.class);
		ListView lv = okazje.findViewById(R.id.listOkazje);
		czekaj(() -> lv.getAdapter() != null);
		// The deals list has no footer, so its count is exactly the 4 deals; the first lies 0.63
		// km from the Kraków position.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("0.63 km", tekst(wiersz(lv, 0), R.id.tvDistance));
		wiersz(lv, 0).findViewById(R.id.row_okazja_layout).performClick();
		OkazjaActivity okazja = otwarte(OkazjaActivity.class);
		assertTrue(tekst(okazja, R.id.txtZgloszenie).startsWith("Tyre change for 99 PLN"));
		assertEquals("0.63 km", tekst(okazja, R.id.tvDistance));
		klik(okazja, R.id.btnZobaczNaMapie);
		MapaActivity mapa = otwarte(MapaActivity.class);
		// The map is told it shows a deal through the "okazja" extra.
		assertTrue(mapa.getIntent().getBooleanExtra("okazja", false));
		assertEquals(50.0647, mapa(mapa).getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void guestLogsInThenSeesOwnAndEveryonesMessages() throws Exception {
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnWiadomosci);
		LoginActivity login = otwarte(LoginActivity.class);
		// Messages need a login, so a guest is sent to LoginActivity with akcja 5. After zaloguj
		// the app continues to WiadomosciActivity with three messages, in the order checked.
		assertEquals(5, login.getIntent().getIntExtra("akcja", 0));
		zaloguj(login, "jan@example.com");
		WiadomosciActivity wiadomosci = otwarte(WiadomosciActivity.class);
		ListView lv = wiadomosci.findViewById(R.id.listWiadomosci);
		czekaj(() -> lv.getAdapter() != null);
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(((String) lv.getAdapter().getItem(0)).contains("Your OC insurance"));
		assertTrue(((String) lv.getAdapter().getItem(1)).contains("New deals"));
		assertTrue(((String) lv.getAdapter().getItem(2)).contains("Welcome to CarPatrol"));
	}

	@Test
	@Config(qualifiers = "pl")
	public void helpShowsContactLinksAndEachTutorialsSlides() throws Exception {
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnPomoc);
		PomocActivity pomoc = otwarte(PomocActivity.class);
		// Each contact view's text must carry a URLSpan; getSpans(0, 100) covers the whole short
		// text, and the first span's URL is compared.
		String[] linki = { "http://www.app.example", "mailto:pomoc@app.example", "http://www.facebook.com/exampleapp" };
		int[] kontakty = { R.id.kontakt_1, R.id.kontakt_2, R.id.kontakt_3 };
		for (int i = 0; i < 3; i++)
			assertEquals(linki[i], ((Spanned) ((TextView) pomoc.findViewById(kontakty[i])).getText()).getSpans(0, 100, URLSpan.class)[0].getURL());
		int[] przyciski = { R.id.btnPomoc_1, R.id.btnPomoc_2, R.id.btnPomoc_3, R.id.btnPomoc_4, R.id.btnPomoc_5, R.id.btnPomoc_6, R.id.btnPomoc_7, R.id.btnPomoc_8 };
		// Slide counts per tutorial button, in button order. Each click shows the pager; back
		// hides it and shows the view with id as again, and a final back finishes the screen.
		int[] slajdy = { 5, 5, 5, 4, 4, 7, 5, 3 };
		ViewPager pager = pomoc.findViewById(R.id.pager);
		for (int i = 0; i < 8; i++) {
			assertEquals(View.VISIBLE, pomoc.findViewById(przyciski[i]).getVisibility());
			klik(pomoc, przyciski[i]);
			assertEquals(View.VISIBLE, pager.getVisibility());
			assertEquals(slajdy[i], pager.getAdapter().getCount());
			krok();
			assertNotNull(pager.getChildAt(0).findViewById(R.id.ivPhoto).getBackground());
			pomoc.onBackPressed();
			assertEquals(View.GONE, pager.getVisibility());
			assertEquals(View.VISIBLE, pomoc.findViewById(R.id.as).getVisibility());
		}
		pomoc.onBackPressed();
		assertTrue(pomoc.isFinishing());
		// Turned while a tutorial shows, the screen is made again.
		ActivityController<PomocActivity> obrot = Robolectric.buildActivity(PomocActivity.class).setup();
		// A tutorial is opened before recreate, so rebuilding the screen with the pager shown must
		// still give a visible first button.
		klik(obrot.get(), R.id.btnPomoc_1);
		krok();
		obrot.recreate();
		assertEquals(View.VISIBLE, obrot.get().findViewById(R.id.btnPomoc_1).getVisibility());
	}

	@Test
	public void reportFilterNeedsAMakeFirstAndAnEmptyResultShowsTheInfoText() throws Exception {
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnZgloszenia);
		ListaZgloszenActivity lista = otwarte(ListaZgloszenActivity.class);
		shadowOf(lista).clickMenuItem(R.id.action_filter);
		klik(lista, R.id.btnModel);
		// Asking for a model before a make shows the najpierw_marka dialog instead of a list.
		assertEquals(app.getString(R.string.najpierw_marka), shadowOf(dialog()).getMessage().toString());
		klik(lista, R.id.btnMarka);
		wybierz(6); // Hyundai: no reports
		klik(lista, R.id.btnWyszukaj);
		// A filter with no matches hides the list and shows tvInfo.
		czekaj(() -> lista.findViewById(R.id.tvInfo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, lista.findViewById(R.id.listZgloszenia).getVisibility());
	}

	@Test
	public void listsOpenedEmptyStillSortAndShowWhatCameSince() throws Exception {
		// Every report and plate is found, so both lists open empty.
		String jan = klucz("jan@example.com"), ola = klucz("ola@example.com");
		// Ids 1 to 15 are marked found: odd ids with the first account's key and even ids with the
		// second. Ids above 12 are sent as rodzaj 2 and the rest as rodzaj 1; for example, id 13
		// is odd, so it uses the first key with rodzaj 2.
		for (int id = 1; id <= 15; id++)
			post("odnalezione", id % 2 == 1 ? jan : ola, "id=" + id + "&rodzaj=" + (id > 12 ? 2 : 1));
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnZgloszenia);
		ListaZgloszenActivity zgloszenia = otwarte(ListaZgloszenActivity.class);
		shadowOf(zgloszenia).clickMenuItem(R.id.action_sort);
		klik(zgloszenia, R.id.btnNajnowsze);
		// Sorting an empty list hides menuSortuj while tvInfo stays visible.
		czekaj(() -> zgloszenia.findViewById(R.id.menuSortuj).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, zgloszenia.findViewById(R.id.tvInfo).getVisibility());

		klik(main, R.id.btnTablice);
		ListaTablicActivity tablice = otwarte(ListaTablicActivity.class);
		ListView lv = tablice.findViewById(R.id.listZgloszenia);
		assertEquals(View.GONE, lv.getVisibility());
		// A plate is posted after the plates list opened empty, so re-sorting newest first must
		// fetch it, show the list and hide tvInfo.
		post("tablice", klucz("piotr@example.com"), "opis=Stolen&rejestracja=GD+1000&telefon=600500600&lat=54.35&lng=18.65&miasto=Gda%C5%84sk");
		shadowOf(tablice).clickMenuItem(R.id.action_sort);
		klik(tablice, R.id.btnNajnowsze);
		czekaj(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals("GD 1000", tekst(wiersz(lv, 0), R.id.txtTablica));
		assertEquals(View.GONE, tablice.findViewById(R.id.tvInfo).getVisibility());
	}

	@Test
	public void aPlateNotOnTheServerOrFoundAlreadyIsNotFound() throws Exception {
		// Jan marks his plate 15 found, as the app sends it.
		String klucz = klucz("jan@example.com");
		post("odnalezione", klucz, "id=15&rodzaj=2");
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnTablice);
		ListaTablicActivity lista = otwarte(ListaTablicActivity.class);
		ListView lv = lista.findViewById(R.id.listZgloszenia);
		// After plate 15 is marked found, two plates remain besides the footer.
		assertEquals(2, lv.getAdapter().getCount() - 1);
		for (String tablice : new String[] { "XX 00000", "DW 7777X" }) {
			ShadowToast.reset();
			// Neither search opens a screen: the first plate is unknown and the second is expected
			// to be the plate marked found above, so each shows brak_tablic.
			szukajTablic(lista, tablice);
			assertEquals(app.getString(R.string.brak_tablic), toast());
		}
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void helpInEnglishKeepsTheContactLinksButHasNoTutorials() {
		// Without the "pl" qualifier, the contact text is shown but tutorial buttons 1 and 8 are
		// hidden.
		MainActivity main = uruchom(null, null);
		klik(main, R.id.btnPomoc);
		PomocActivity pomoc = otwarte(PomocActivity.class);
		assertEquals("www.app.example", tekst(pomoc, R.id.kontakt_1));
		assertEquals(View.GONE, pomoc.findViewById(R.id.btnPomoc_1).getVisibility());
		assertEquals(View.GONE, pomoc.findViewById(R.id.btnPomoc_8).getVisibility());
	}
}
