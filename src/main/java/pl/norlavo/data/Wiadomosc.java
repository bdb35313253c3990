/*
 * Message record with ID, recipient code, title, body, date and image URL, all held as text.
 */
package pl.norlavo.data;

public class Wiadomosc {

    public String idWiadomosci;
    public String kodOdbiorcy;
    public String tytul;
    public String tresc;
    public String data;
    public String urlZdjecia;

}
