/*
 * Holds one notification tied to a report: IDs, description, a consent flag, a position (lat, lng)
 * and the report date. The constructor does not set tajnyNumer, zgodaemail, latZgl, lngZgl or
 * distance, so they keep their default null or 0 until assigned elsewhere.
 */
package pl.norlavo.data;

public class Powiadomienie {
    public String idWidzeTo;
    public String idZgloszenia;
    public String idUser;
    public String opis;
    public String tajnyNumer;
    public int zgodaemail;
    public int zgodanumer;
    public double lat,lng,latZgl,lngZgl,distance;
    public String dataZgl;

    public Powiadomienie(String idWidzeTo, String idZgloszenia, String idUser, String opis, int zgodanumer,
                         double lat, double lng, String dataZgl)
    {
        this.idWidzeTo  = idWidzeTo;
        this. idZgloszenia = idZgloszenia;
        this.idUser = idUser;
        this.zgodanumer = zgodanumer;
        this.opis = opis;
        this.lat = lat;
        this.lng = lng;
        this.dataZgl = dataZgl;
    }
}
