/*
 * Holds one listing: its ID, thumbnail and full-size image URLs, description, and coordinates with
 * distance. The constructor leaves the coordinates and distance at 0.
 */
package pl.norlavo.data;

public class Okazja {
    public String idOkazji;
    public String urlZdjecia;
    public String opis;
    public String urlZdjeciaFull;
    public double lat,lng,distance;

    public Okazja(String idOkazji, String urlZdjecia, String urlZdjeciaFull, String opis)
    {
        this.idOkazji  = idOkazji;
        this. urlZdjecia = urlZdjecia;
        this.urlZdjeciaFull = urlZdjeciaFull;
        this.opis = opis;
    }
}
