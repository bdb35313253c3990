/*
 * Performs HTTP calls over an Apache DefaultHttpClient, with one context whose cookie store
 * carries cookies across every call. Initialize must run first; it builds the client with
 * 10-second connect and read timeouts. The String methods read the whole reply line by line and
 * append the platform line separator after each line, including the last. The streaming methods
 * return the open reply body instead. The form POST sends a fixed X-Api-Key header, plus
 * Authorization when the user has an api_key. The JSON POST, the String PUT and the GET send an
 * x-apiVersion header, and the streaming methods add no headers.
 */
package pl.norlavo.connection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class HttpClient
{
	/**
	 * Null until Initialize runs; any request made before that fails.
	 */
	DefaultHttpClient client;
	CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Passed to every execute call, so every request shares the cookie store attached in
	 * Initialize.
	 */
	HttpContext localContext = new BasicHttpContext();

	void Initialize(){
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		client = new org.apache.http.impl.client.DefaultHttpClient(httpParameters);
		// Attaching the store to the context lets cookies set by one reply be sent with later
		// requests.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
		
	String DoPostRequest(String requestString, List<NameValuePair> nameValuePairs) throws Exception
	{
		// Logs the URL and form fields before sending.
		NaszeMetody.PrintDebug(String.format(" zapytanie post: %s \n\t  data: %s", requestString, nameValuePairs));
		String resultString = null;
		BufferedReader in = null;
		try 
		{
			HttpPost request = new HttpPost();		
			request.setURI(new URI(requestString));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			request.addHeader("X-Api-Key", "YOUR_API_KEY");
			// Authorization is added only for a signed-in user with a non-empty api_key. Otherwise
			// only the X-Api-Key header goes out.
			if (DanePolaczenia.uzytkownik != null && NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.api_key))
				request.addHeader("Authorization", DanePolaczenia.uzytkownik.api_key);
			HttpResponse response = client.execute(request, localContext);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				// readLine strips the original line endings, so, for example, a body of "a\r\nb"
				// becomes "a" + separator + "b" + separator.
				sb.append(line + NL);
			}
			// The finally block closes the reader again when a read fails before this point; a
			// second close of the reader does nothing.
			in.close();
			resultString = sb.toString();
		}
		finally
		{
			if (in !=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		NaszeMetody.PrintDebug(String.format("\t  odpowied\u017a: %s", resultString));
		return resultString;
	}
	/**
	 * Sends the JSON text as a UTF-8 StringEntity with the version header but no API key or
	 * Authorization header.
	 */
	String DoPostRequestWithJson(String requestString, String jsonString) throws Exception
	{
		NaszeMetody.PrintDebug(String.format(" zapytanie post: %s \n\t  data: %s", requestString, jsonString));
		String resultString = null;
		BufferedReader in = null;
		try 
		{
			HttpPost request = new HttpPost();		
			request.setURI(new URI(requestString));
			request.addHeader("x-apiVersion", "0.1.0");
		    StringEntity se = new StringEntity(jsonString, HTTP.UTF_8);
		    request.setEntity(se);
		    
			HttpResponse response = client.execute(request, localContext);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			resultString = sb.toString();
		}
		finally
		{
			if (in !=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		NaszeMetody.PrintDebug(String.format("\t  odpowied\u017a: %s", resultString));
		return resultString;
	}

	
	/**
	 * Sends form fields with PUT. Unlike the POST methods, this one writes no debug log.
	 */
	String DoPutRequest(String requestString, List<NameValuePair> nameValuePairs) throws Exception
	{
		String resultString = null;
		
		BufferedReader in = null;
		try 
		{
			HttpPut request = new HttpPut();		
			request.setURI(new URI(requestString));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			request.addHeader("x-apiVersion", "0.1.0");
			HttpResponse response = client.execute(request, localContext);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
				}
			in.close();
			resultString = sb.toString();
		}
		finally
		{
			if (in !=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resultString;
	}

	/**
	 * Sends a GET with only the version header, reading the reply the same way as the POST
	 * methods.
	 */
	String DoGetRequest(String requestString) throws Exception
	{
		String resultString = null;
		
		BufferedReader in = null;
		try 
		{
			HttpGet request = new HttpGet();		
			request.setURI(new URI(requestString));
			request.addHeader("x-apiVersion", "0.1.0");
			HttpResponse response = client.execute(request, localContext);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
				}
			in.close();
			resultString = sb.toString();
		}
		finally
		{
			if (in !=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resultString;
	}
	
	/**
	 * Sends the body with no extra headers and returns the reply stream still open. The caller
	 * must close it so the connection is released.
	 */
	BufferedInputStream DoPostRequestWithStreamingReturn(String requestString, String bodyMessage) throws Exception
	{
		HttpPost request = new HttpPost();		
		request.setURI(new URI(requestString));
		StringEntity dataEntity = new StringEntity(bodyMessage, HTTP.UTF_8);
		
		request.setEntity(dataEntity);
		
		HttpResponse response = client.execute(request, localContext);
		BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent(), 8192);
		return in;
	}
	
	/**
	 * The same as the POST streaming method, but with PUT; the caller must close the returned
	 * stream.
	 */
	BufferedInputStream DoPutRequestWithStreamingReturn(String requestString, String bodyMessage) throws Exception
	{
		HttpPut request = new HttpPut();		
		request.setURI(new URI(requestString));
		StringEntity dataEntity = new StringEntity(bodyMessage, HTTP.UTF_8);
		request.setEntity(dataEntity);
		
		HttpResponse response = client.execute(request, localContext);
		BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent(), 8192);
		
		return in;
	}

}
