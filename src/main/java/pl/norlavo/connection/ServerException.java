package pl.norlavo.connection;

/**
 * An error answer from the server. Its message is the server's text, which the screens show.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;
	public String status;

	public ServerException(ServerMessage serverMessage, String status) {
		super(serverMessage != null ? serverMessage.message : status);
		this.status = status;
	}
}
