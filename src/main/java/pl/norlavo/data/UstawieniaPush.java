/*
 * Four integer consent flags for push and notification settings.
 */
package pl.norlavo.data;

public class UstawieniaPush
{
	public int zgodaOc;
	public int zgodaPrzeglad;
	public int zgodaPowiadomienia;
	public int zgodaPush;
}
