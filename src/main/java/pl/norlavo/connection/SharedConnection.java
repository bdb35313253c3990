package pl.norlavo.connection;

/**
 * The one connection to the API that every screen shares. SplashActivity initialises it.
 */
public class SharedConnection {
	public static ApiConnection Connection = new ApiConnection();
}
