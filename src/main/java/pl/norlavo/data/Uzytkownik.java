/*
 * Holds a user's profile as text fields: login, phone, location, registration, car brand, model
 * and body in two sets (marka/model/nadwozie and nmarka/nmodel/nnadwozie), photos and API key.
 * NaszeMetody reads punktyKarne, photoUrl and zdj2..zdj5 through DanePolaczenia.uzytkownik. The
 * constructor sets fourteen fields. punktyKarne, maNaklejke, isPremium, zdj1..zdj5, api_key and
 * przeczytane keep null or 0 until assigned.
 */
package pl.norlavo.data;

public class Uzytkownik
{
	public String idUser;
	public String login;
	public String marka;
	public String photoUrl;
	public String model;
	public String nadwozie;	
	public String telefon;
	public String lokalizacja;
	public String rejestracja;
	public String oc;
	public String przeglad;
	public String punktyKarne;
	public String maNaklejke;
	public String isPremium;
	public String zdj1;
	public String zdj2;
	public String zdj3;
	public String zdj4;
	public String zdj5;
	public String api_key;
	public String nmarka,nmodel,nnadwozie;
	public int przeczytane;

	public Uzytkownik(String idUser, String login, String marka, String model, String nadwozie, String telefon,
                      String lokalizacja,String rejestracja, String oc,String przeglad,String photoUrl, String nmarka,
                      String nmodel, String nnadwozie)
	{
		this.idUser = idUser;
		this.login = login;
		this.marka = marka;
		this.model = model;
		this.nadwozie = nadwozie;
		this.telefon = telefon;
		this.lokalizacja = lokalizacja;
        this.rejestracja = rejestracja;
        this.oc = oc;
        this.przeglad = przeglad;
		this.photoUrl = photoUrl;
		this.nmarka = nmarka;
		this.nmodel = nmodel;
		this.nnadwozie = nnadwozie;
	}
}
