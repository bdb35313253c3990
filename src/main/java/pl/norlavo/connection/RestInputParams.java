package pl.norlavo.connection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The form fields of one request, in the order they are sent.
 */
public class RestInputParams extends ArrayList<NameValuePair> {
	private static final long serialVersionUID = 1L;
}
