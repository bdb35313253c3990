/*
 * Holds one entry of the server's makes list: id and display name.
 */
package pl.norlavo.data;

public class Marka {
	public String idMarka;
	public String marka;
}
