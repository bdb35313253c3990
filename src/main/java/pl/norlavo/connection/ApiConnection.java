/*
 * Sends requests through one HttpClient, prefixing each request path with the base address given
 * to Initialize. Each public method first parses the reply as BaseResponse to read its status,
 * then takes the "data" field as JSON text. On "OK" that text is returned as-is when String is
 * requested, or deserialized by Gson into the requested class. Otherwise an exception built from
 * the data is thrown. Encoding and JSON errors go to NaszeMetody.HandleException and yield null,
 * while transport errors and server errors reach the caller. Initialize must be called before any
 * request because it creates the underlying client.
 */
package pl.norlavo.connection;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.norlavo.data.NaszeMetody;

public class ApiConnection  {

	/**
	 * The path is joined by plain concatenation, so either the base or the path must supply the
	 * separating slash.
	 */
	String _serverAdress;
	LoginInputData loginData;

	/**
	 * All requests share this one client, and through it one cookie store.
	 */
	HttpClient client = new HttpClient();

	String _requestDataResult = null;
	
	/**
	 * Must run before any request; without it, the client inside HttpClient stays null.
	 */
	public void Initialize(String serverAdress)
	{
		_serverAdress = serverAdress;
		client.Initialize();
	}

	/**
	 * Serializes inputData with Gson and posts it as the raw request body instead of form fields.
	 */
	public <InputType, ResultType> ResultType PostDataWithJson(String requestId, Class<ResultType> resultType, InputType inputData) throws Exception 
	{
		Gson gson = new Gson();
		try {
			String dataString = gson.toJson(inputData);
			String stringResult = DoPostRequestInServerwithJson(requestId, dataString);
			BaseResponse response = gson.fromJson(stringResult, BaseResponse.class);
			// An empty reply body makes Gson return null, which this method passes on instead of
			// failing.
			if (response == null)
				return null;
			// getString returns a nested object or array as its JSON text. A missing "data" key
			// throws JSONException, which ends in a null return.
			String data = new JSONObject(stringResult).getString("data");
			if (response.IsOk())
			{
				// A String result skips Gson, which would expect quoted JSON, and returns the data
				// text unchanged.
				if (resultType.equals(String.class))
					return (ResultType)data;	
				return gson.fromJson(data, resultType);
			}
			else 
			{
				ServerMessage errorDetails = gson.fromJson(data, ServerMessage.class);
				throw new ServerException(errorDetails, response.status.toString());
			}
		} catch (UnsupportedEncodingException e) {
			NaszeMetody.HandleException(e);
		} catch (JsonSyntaxException e) {
			NaszeMetody.HandleException(e);
		} catch (JSONException e) {
			NaszeMetody.HandleException(e);
		}
		return null;
	}		
	
	
	/**
	 * Posts form-encoded fields. RestInputParams is handed on as a List of NameValuePair.
	 */
	public <ResultType> ResultType PostData(String request, Class<ResultType> resultType, RestInputParams nameValuePairs) throws Exception 
	{
		Gson gson = new Gson();
		try {
			String stringResult = DoPostRequestInServer(request, nameValuePairs);
			BaseResponse response = gson.fromJson(stringResult, BaseResponse.class);
			if (response == null)
				return null;
			String data = new JSONObject(stringResult).getString("data");
			if (response.IsOk())
			{
				if (resultType.equals(String.class))
					return (ResultType)data;	
				return gson.fromJson(data, resultType);
			}
			else 
			{
				ServerMessage errorDetails = gson.fromJson(data, ServerMessage.class);
				throw new ServerException(errorDetails, response.status);
			}
		} catch (UnsupportedEncodingException e) {
			NaszeMetody.HandleException(e);
		} catch (JsonSyntaxException e) {
			NaszeMetody.HandleException(e);
		} catch (JSONException e) {
			NaszeMetody.HandleException(e);
		}
		return null;
	}	

	public <ResultType> ResultType PutData(String request, Class<ResultType> resultType, RestInputParams nameValuePairs) throws Exception
	{
		Gson gson = new Gson();
		try { 
			String stringResult = DoPutRequestInServer(request, nameValuePairs);
			// The reply is cut at the first "<br />" so trailing HTML does not break parsing. For
			// example, {"status":"OK","data":"1"}<br />Notice becomes {"status":"OK","data":"1"}.
			int brIndex = stringResult.indexOf("<br />");
			if (brIndex > -1)
				stringResult = stringResult.substring(0, brIndex);
			BaseResponse response = gson.fromJson(stringResult, BaseResponse.class);
			if (response == null)
				return null;
			String data = new JSONObject(stringResult).getString("data");
			if (response.IsOk())
			{
				if (resultType.equals(String.class))
					return (ResultType)data;	
				return gson.fromJson(data, resultType);
			}
			else 
			{
				ServerMessage errorDetails = gson.fromJson(data, ServerMessage.class);
				throw new ServerException(errorDetails, response.status);
			}
		} catch (UnsupportedEncodingException e) {
			NaszeMetody.HandleException(e);
		} catch (JsonSyntaxException e) {
			NaszeMetody.HandleException(e);
		} catch (JSONException e) {
			NaszeMetody.HandleException(e);
		}
		return null;
	}

	/**
	 * Works like PostData, except that a non-OK status throws a plain Exception whose message is
	 * the raw data text, rather than a ServerException.
	 */
	public <ResultType> ResultType PostData2(String request, Class<ResultType> resultType, RestInputParams nameValuePairs) throws Exception 
	{
		Gson gson = new Gson();
		try {
			String stringResult = DoPostRequestInServer(request, nameValuePairs);
			BaseResponse response = gson.fromJson(stringResult, BaseResponse.class);
			if (response == null)
				return null;
			String data = new JSONObject(stringResult).getString("data");
			if (response.IsOk())
			{
				if (resultType.equals(String.class))
					return (ResultType)data;	
				return gson.fromJson(data, resultType);
			}
			else 
			{
				throw new Exception(data);
			}
		} catch (UnsupportedEncodingException e) {
			NaszeMetody.HandleException(e);
		} catch (JsonSyntaxException e) {
			NaszeMetody.HandleException(e);
		} catch (JSONException e) {
			NaszeMetody.HandleException(e);
		}
		return null;
	}
	
	/**
	 * Sends a GET with no body; the reply is handled as in the methods above.
	 */
	public <ResultType> ResultType GetData(String request, Class<ResultType> resultType) throws Exception
	{
		Gson gson = new Gson();
		try { 
			String stringResult = DoGetRequestInServer(request);
			BaseResponse response = gson.fromJson(stringResult, BaseResponse.class);
			if (response == null)
				return null;
			String data = new JSONObject(stringResult).getString("data");
			if (response.IsOk())
			{
				if (resultType.equals(String.class))
					return (ResultType)data;	
				return gson.fromJson(data, resultType);
			}
			else 
			{
				ServerMessage errorDetails = gson.fromJson(data, ServerMessage.class);
				throw new ServerException(errorDetails, response.status);
			}
		} catch (UnsupportedEncodingException e) {
			NaszeMetody.HandleException(e);
		} catch (JsonSyntaxException e) {
			NaszeMetody.HandleException(e);
		} catch (JSONException e) {
			NaszeMetody.HandleException(e);
		}
		return null;
	}

	String DoPostRequestInServer(String requestString, List<NameValuePair> nameValuePairs) throws Exception {
		return client.DoPostRequest(_serverAdress+requestString, nameValuePairs);
	}
	
	String DoPostRequestInServerwithJson(String requestString, String jsonString) throws Exception {
		return client.DoPostRequestWithJson(_serverAdress+requestString, jsonString);
	}

	String DoPutRequestInServer(String requestString, List<NameValuePair> nameValuePairs) throws Exception {
		return client.DoPutRequest(_serverAdress+requestString, nameValuePairs);
	}

	String DoGetRequestInServer(String requestString) throws Exception {
		return client.DoGetRequest(_serverAdress+requestString);
	}

	/**
	 * Returns the open reply stream unparsed, and the caller must read and close it.
	 */
	BufferedInputStream DoPostRequestStreamingInServer(String requestString, String data) throws Exception {
		return client.DoPostRequestWithStreamingReturn(_serverAdress+requestString, data);
	}
}
