/*
 * Holds one entry of the server's body types list: id and name.
 */
package pl.norlavo.data;

public class Nadwozie {
	public String idNadwozie;
	public String nadwozie;
}
