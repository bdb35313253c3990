/*
 * Holds one report: text fields, image URLs, two sets of car brand, model and body, five photo
 * slots, coordinates and integer flags. The no-argument constructor leaves every field null or 0
 * for later assignment. The four-argument constructor sets only the ID, the image URLs and the
 * description.
 */
package pl.norlavo.data;

public class Zgloszenie {
    public String idZgloszenia;
    public String urlZdjecia;
    public String opis;
    public String urlZdjeciaFull;
    public double lat,lng,latZgl,lngZgl,distance;
    public String data;
    public String miasto;
    public String rejestracja;
    public String telefon;
    public String marka,model,nadwozie;
    public String nmarka,nmodel,nnadwozie;
    public int isPremium;
    public int naklejka;
    public int rodzaj;

    public String zdj1;
    public String zdj2;
    public String zdj3;
    public String zdj4;
    public String zdj5;

    public Zgloszenie(){

    }

    public Zgloszenie(String idZgloszenia, String urlZdjecia, String urlZdjeciaFull, String opis)
    {
        this.idZgloszenia  = idZgloszenia;
        this. urlZdjecia = urlZdjecia;
        this.urlZdjeciaFull = urlZdjeciaFull;
        this.opis = opis;
    }
}
