/*
 * Envelope status of a server reply. Only the exact, case-sensitive "OK" counts as success; null
 * does not.
 */
package pl.norlavo.connection;

public class BaseResponse {

	public String status;
	public boolean IsOk()
	{
		return "OK".equals(status);
	}
}
