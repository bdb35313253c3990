/*
 * Holds one entry of the server's models list: id and name.
 */
package pl.norlavo.data;

public class Model {
	public String idModel;
	public String model;
}
