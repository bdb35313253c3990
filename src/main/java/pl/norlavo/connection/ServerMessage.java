package pl.norlavo.connection;

/**
 * The data of an error answer from the server.
 */
public class ServerMessage {
	public String message;
}
