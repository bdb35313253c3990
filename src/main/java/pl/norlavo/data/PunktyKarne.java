/*
 * One penalty-points entry, with the amount and date as text; the constructor leaves idUser and
 * idZgloszenia null.
 */
package pl.norlavo.data;

public class PunktyKarne {
	
	public String iloscPunktow;
	public String data;
	public String idUser;
	public String idZgloszenia;
	
	public PunktyKarne(String punktyKarne, String data)
	{
		this.iloscPunktow = punktyKarne;
		this.data = data;
	}
}
