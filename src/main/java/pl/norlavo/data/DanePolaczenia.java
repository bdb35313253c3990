/*
 * Keeps everything the app has fetched in public static fields and has one static call per server
 * endpoint. Each call posts the caller's form parameters through the shared connection with wyslij
 * and decodes the reply as a given type. Calls that answer arrays go through lista first. The
 * result is written to the matching field, replacing the old value. If the connection throws, the
 * assignment never runs and the field keeps its previous value. Several endpoints write the same
 * field, so whichever call finishes last decides what screens read. Punishment points assume a
 * user is already stored.
 */
package pl.norlavo.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.norlavo.connection.RestInputParams;
import pl.norlavo.connection.SharedConnection;

/**
 * What the screens read from the server, and one call per server request. Each call sends the
 * form fields its caller built and keeps the answer here; a server error is thrown to the caller.
 * A list with nothing in it is kept as null.
 */
public class DanePolaczenia
{
	public static double latPoland = 52.0693;
	public static double lngPoland = 19.4803;
	/** What the server gives for an OC or inspection date that is not set. */
	public static String blednaDataOcPrzeglad = "00-00-0000";

	/**
	 * The logged-in user. Login, registration, account update and sticker purchase replace it
	 * whole. pobierzPunktyKarne only writes its punktyKarne, so it must already be set then.
	 */
	public static Uzytkownik uzytkownik;
	public static List<Marka> listaMarek;
	public static List<Model> listaModeli;
	public static List<Nadwozie> listaNadwozia;
	public static String regulamin;
	public static List<Zgloszenie> listaZgloszen;
	public static List<Zgloszenie> listaZgloszenTablice;
	public static List<Zgloszenie> mojeZgloszenia;
	/**
	 * zgloszenieDetale and edycjaZgloszenie are filled from the same endpoint. Viewing a report
	 * and editing one therefore keep separate copies.
	 */
	public static Zgloszenie zgloszenieDetale;
	/**
	 * Written by both pobierzTablice and sprawdzTabliceOnline, so the last of the two to finish
	 * wins.
	 */
	public static Zgloszenie tablicaDetale;
	public static Zgloszenie edycjaZgloszenie;
	public static Zgloszenie noweZgloszenieTablic;
	/**
	 * The reply to the first report step, kept as raw text.
	 */
	public static String idNoweZgloszenie;
	public static List<Powiadomienie> listaPowiadomienia;
	/**
	 * Filled from the same endpoint as listaPowiadomienia. Keeping a separate field stops a map
	 * fetch from replacing the list screen's data.
	 */
	public static List<Powiadomienie> listaPowiadomieniaMapa;
	public static Powiadomienie powiadomienieDetale;
	public static String numerTelefonu;
	public static String adresEmail;
	public static List<Okazja> listaOkazji;
	public static Okazja okazjaDetale;
	public static List<Wiadomosc> listaWiadomosci;
	public static ObiektKarny obiektKarny;
	public static List<PunktyKarne> listaPunktowKarnych;
	public static UstawieniaPush ustawieniaPush;
	/**
	 * zmienioneOC and zmienionePrzeglad hold only the one date taken from the reply. uzytkownik is
	 * left untouched by those calls.
	 */
	public static String zmienioneOC;
	public static String zmienionePrzeglad;
	public static String pathPhotoUrlAddPhoto;

	/**
	 * Only the first parameter object is sent and any further ones are ignored. With none given,
	 * an empty RestInputParams is posted, so every endpoint call still sends a form.
	 */
	static <T> T wyslij(String zapytanie, Class<T> typ, RestInputParams... params) throws Exception
	{
		return SharedConnection.Connection.PostData(zapytanie, typ, params.length > 0 ? params[0] : new RestInputParams());
	}

	/**
	 * Class<T[]> lets the connection decode a JSON array straight into the element type before it
	 * is turned into a list.
	 */
	static <T> List<T> lista(String zapytanie, Class<T[]> typ, RestInputParams... params) throws Exception
	{
		T[] wynik = wyslij(zapytanie, typ, params);
		if (wynik == null || wynik.length == 0)
			return null;
		// Arrays.asList gives a fixed-size view. Copying it into an ArrayList lets screens add or
		// remove entries in the kept list.
		return new ArrayList<T>(Arrays.asList(wynik));
	}

	/********************************** Konto ****************************************************/

	public static void logowanieUzytkownika(RestInputParams... params) throws Exception
	{
		uzytkownik = wyslij("login", Uzytkownik.class, params);
	}

	public static void rejestracjaUzytkownika(RestInputParams... params) throws Exception
	{
		uzytkownik = wyslij("register", Uzytkownik.class, params);
	}

	public static void aktualizacjaUzytkownika(RestInputParams... params) throws Exception
	{
		uzytkownik = wyslij("uzytkownik", Uzytkownik.class, params);
	}

	public static void aktualizacjaOc(RestInputParams... params) throws Exception
	{
		// The reply is dereferenced directly, so this needs the server to answer with an object.
		// Of that object, only oc is kept.
		zmienioneOC = wyslij("oc", Uzytkownik.class, params).oc;
	}

	public static void aktualizacjaPrzeglad(RestInputParams... params) throws Exception
	{
		zmienionePrzeglad = wyslij("przeglad", Uzytkownik.class, params).przeglad;
	}

	public static void ustawNoweHaslo(RestInputParams... params) throws Exception
	{
		// The reply is discarded. Success shows only as the absence of an exception.
		wyslij("haslo", String.class, params);
	}

	public static void sciagnijUstawieniaPush(RestInputParams... params) throws Exception
	{
		ustawieniaPush = wyslij("push", UstawieniaPush.class, params);
	}

	public static void aktualizacjaUzytkownikaPush(RestInputParams... params) throws Exception
	{
		ustawieniaPush = wyslij("push/zapisz", UstawieniaPush.class, params);
	}

	public static void pobierzPunktyKarne(RestInputParams... params) throws Exception
	{
		// The whole answer is stored first. The list and the user's total are then copied out of
		// it, so both come from the same reply.
		obiektKarny = wyslij("punkty", ObiektKarny.class, params);
		listaPunktowKarnych = obiektKarny.listapkt;
		uzytkownik.punktyKarne = obiektKarny.pktUzytkownika;
	}

	public static void dodajPunktyKarne(RestInputParams... params) throws Exception
	{
		// Adding and deleting refresh only obiektKarny. listaPunktowKarnych and the user's total
		// change only through pobierzPunktyKarne.
		obiektKarny = wyslij("punkty/dodaj", ObiektKarny.class, params);
	}

	public static void usunPunktyKarne(RestInputParams... params) throws Exception
	{
		obiektKarny = wyslij("punkty/usun", ObiektKarny.class, params);
	}

	public static void zakupNaklejke(RestInputParams... params) throws Exception
	{
		uzytkownik = wyslij("naklejka", Uzytkownik.class, params);
	}

	public static void pobierzRegulamin(RestInputParams... params) throws Exception
	{
		regulamin = wyslij("regulamin", String.class, params);
	}

	/********************************** Katalog **************************************************/

	public static void pobierzMarke(RestInputParams... params) throws Exception
	{
		// Makes, models and body types each get their own field. An empty catalog reply leaves the
		// field null.
		listaMarek = lista("marki", Marka[].class, params);
	}

	public static void pobierzModele(RestInputParams... params) throws Exception
	{
		listaModeli = lista("modele", Model[].class, params);
	}

	public static void pobierzNadwozia(RestInputParams... params) throws Exception
	{
		listaNadwozia = lista("nadwozia", Nadwozie[].class, params);
	}

	/********************************** Zgloszenia ***********************************************/

	public static void wyslijZgloszenie(RestInputParams... params) throws Exception
	{
		idNoweZgloszenie = wyslij("zgloszenie", String.class, params);
	}

	public static void wyslijZgloszenieKrok2(RestInputParams... params) throws Exception
	{
		// Steps two and three of a report, and the plates report, discard their replies. Only an
		// exception signals failure.
		wyslij("zgloszenie/zdjecie", String.class, params);
	}

	public static void wyslijZgloszenieKrok2Premium(RestInputParams... params) throws Exception
	{
		wyslij("zgloszenie/zdjeciaPremium", String.class, params);
	}

	public static void wyslijZgloszenieKrok3(RestInputParams... params) throws Exception
	{
		wyslij("zgloszenie/lokalizacja", String.class, params);
	}

	public static void wyslijZgloszenieTablice(RestInputParams... params) throws Exception
	{
		wyslij("tablice", String.class, params);
	}

	public static void pobierzListeZgloszen(RestInputParams... params) throws Exception
	{
		// The all, newest and nearest queries share listaZgloszen. Screens see whichever list was
		// fetched last.
		listaZgloszen = lista("zgloszenia", Zgloszenie[].class, params);
	}

	public static void pobierzListeZgloszenNajnowsze(RestInputParams... params) throws Exception
	{
		listaZgloszen = lista("zgloszenia/najnowsze", Zgloszenie[].class, params);
	}

	public static void pobierzListeZgloszenNajblizsze(RestInputParams... params) throws Exception
	{
		listaZgloszen = lista("zgloszenia/najblizsze", Zgloszenie[].class, params);
	}

	public static void pobierzListeZgloszenTablice(RestInputParams... params) throws Exception
	{
		// The plates lists share listaZgloszenTablice the same way the report lists share theirs.
		listaZgloszenTablice = lista("tablice/lista", Zgloszenie[].class, params);
	}

	public static void pobierzListeZgloszenNajnowszeTablice(RestInputParams... params) throws Exception
	{
		listaZgloszenTablice = lista("tablice/najnowsze", Zgloszenie[].class, params);
	}

	public static void pobierzListeZgloszenNajblizszeTablice(RestInputParams... params) throws Exception
	{
		listaZgloszenTablice = lista("tablice/najblizsze", Zgloszenie[].class, params);
	}

	public static void pobierzZgloszenie(RestInputParams... params) throws Exception
	{
		zgloszenieDetale = wyslij("zgloszenie/szczegoly", Zgloszenie.class, params);
	}

	public static void pobierzTablice(RestInputParams... params) throws Exception
	{
		tablicaDetale = wyslij("tablica/szczegoly", Zgloszenie.class, params);
	}

	public static void sprawdzTabliceOnline(RestInputParams... params) throws Exception
	{
		tablicaDetale = wyslij("tablice/szukaj", Zgloszenie.class, params);
	}

	public static void pobierzMojeZgloszenia(RestInputParams... params) throws Exception
	{
		mojeZgloszenia = lista("moje", Zgloszenie[].class, params);
	}

	public static void pobierzZgloszenieDoEdycji(RestInputParams... params) throws Exception
	{
		edycjaZgloszenie = wyslij("zgloszenie/szczegoly", Zgloszenie.class, params);
	}

	public static void pobierzTabliceDoEdycji(RestInputParams... params) throws Exception
	{
		edycjaZgloszenie = wyslij("tablica/szczegoly", Zgloszenie.class, params);
	}

	public static void pobierzEdycjaZgloszenia(RestInputParams... params) throws Exception
	{
		// Despite the name, this posts an edit and keeps nothing from the reply, as does
		// pobierzEdycjaTablice.
		wyslij("zgloszenie/edycja", String.class, params);
	}

	public static void pobierzEdycjaTablice(RestInputParams... params) throws Exception
	{
		wyslij("tablica/edycja", String.class, params);
	}

	public static void wyslijOdnalezione(RestInputParams... params) throws Exception
	{
		wyslij("odnalezione", String.class, params);
	}

	/********************************** Widze to *************************************************/

	public static void wyslijWidzeTo(RestInputParams... params) throws Exception
	{
		wyslij("widzeto", String.class, params);
	}

	public static void pobierzPowiadomienia(RestInputParams... params) throws Exception
	{
		listaPowiadomienia = lista("powiadomienia", Powiadomienie[].class, params);
	}

	public static void pobierzMapaPowiadomienia(RestInputParams... params) throws Exception
	{
		listaPowiadomieniaMapa = lista("powiadomienia", Powiadomienie[].class, params);
	}

	public static void pobierzPowiadomienie(RestInputParams... params) throws Exception
	{
		powiadomienieDetale = wyslij("powiadomienie", Powiadomienie.class, params);
	}

	public static void pobierzNumerTelefonu(RestInputParams... params) throws Exception
	{
		numerTelefonu = wyslij("telefon", String.class, params);
	}

	public static void pobierzAdresEmail(RestInputParams... params) throws Exception
	{
		adresEmail = wyslij("email", String.class, params);
	}

	/********************************** Okazje, wiadomosci **************************************/

	public static void pobierzListeOkazji(RestInputParams... params) throws Exception
	{
		listaOkazji = lista("okazje", Okazja[].class, params);
	}

	public static void pobierzOkazje(RestInputParams... params) throws Exception
	{
		okazjaDetale = wyslij("okazja", Okazja.class, params);
	}

	public static void pobierzWiadomosci(RestInputParams... params) throws Exception
	{
		listaWiadomosci = lista("wiadomosci", Wiadomosc[].class, params);
	}
}
