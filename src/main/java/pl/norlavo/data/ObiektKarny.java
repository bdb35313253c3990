/*
 * Groups a list of penalty-point entries with the user's point total as text.
 */
package pl.norlavo.data;

import java.util.List;

public class ObiektKarny
{
	public List<PunktyKarne> listapkt;
	public String pktUzytkownika;
}
