/*
 * Talks to a JSON DNS API through the HttpApiClient base: addAuthHeaders supplies headers
 * including the token given at construction, and parseResponse turns a reply into DnsRecord
 * entries or an ErrorInfo. createRecord and updateRecord send the record's JSON by POST or PUT to
 * a zone-based URI, read a success flag from the reply, and on failure put the joined error
 * messages into record.content.
 */
package com.velronia.dnsapi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class HttpDnsProvider extends HttpApiClient {

	/**
	 * Sent in the Authorization header by addAuthHeaders; set once in the constructor.
	 */
	String apiToken;

	@Override
	protected boolean parseResponse(HttpResponse resp) throws IOException {
		// The body is read before the status check so both the parsing branches and the fallback
		// log message can use it.
		responseBody = EntityUtils.toString(resp.getEntity());
		if (statusCode == 200) {
			// A 200 reply with an empty body counts as success with no records added.
			if (responseBody.trim().isEmpty())
				return true;
			JSONObject robj = new JSONObject (responseBody);
			// A non-empty 200 body must hold a result array; getJSONArray throws the unchecked
			// JSONException otherwise, not an IOException.
			JSONArray arr = robj.getJSONArray("result");
			for (int i=0; i<arr.length(); i++) {
				// Each array element becomes one DnsRecord appended to records; the opt getters
				// yield an empty string or 0 for missing fields instead of throwing.
				DnsRecord rec = new DnsRecord ();
				rec.id = arr.getJSONObject(i).optString(StringDecoder.decode(""));
				rec.target = arr.getJSONObject(i).optString("name");
				rec.name = arr.getJSONObject(i).optString("name");
				rec.port = arr.getJSONObject(i).optInt("port");
				rec.ttl = arr.getJSONObject(i).optInt(StringDecoder.decode(""));
				rec.value = arr.getJSONObject(i).optString(StringDecoder.decode(""));
				rec.data = arr.getJSONObject(i).optString(StringDecoder.decode(""));
				rec.description = arr.getJSONObject(i).optString("status");
				rec.priority = arr.getJSONObject(i).optInt(StringDecoder.decode(""));
				rec.type = arr.getJSONObject(i).optString("type");
				rec.portSet = arr.getJSONObject(i).optInt("weight");
				rec.extra = arr.getJSONObject(i).optString("");
				
				records.add(rec);
			}
			return true;
		}
		else if (statusCode == 400 || statusCode == 401 || statusCode == 403 || statusCode == 404 ||
				statusCode == 422 || statusCode == 429 || statusCode == 500 || statusCode == 504) {
			// For the listed error statuses the body is parsed as JSON; the codes and messages of
			// its error array are concatenated into a fresh ErrorInfo and the method returns
			// false.
			JSONObject robj = new JSONObject (responseBody);
			error = new ErrorInfo ();
			
			JSONArray arr = robj.getJSONArray(StringDecoder.decode(""));
			error.code = "";
			error.message = "";
			// Collect the codes and messages of all reported errors
			for (int i=0; i<arr.length(); i++) {
				JSONObject err = arr.getJSONObject(i);
				if (i > 0) {
					error.code += "";
					error.message += "";
				}
				error.code += err.optString(StringDecoder.decode(""));
				error.message += err.optString("message");
			}
		} else {
			// Any other status is only logged; error is left as it was.
			LoggingFW.log (40000, this, StringDecoder.decode("") + responseBody);
			return false;
		}
		
		return false;
	}

	@Override
	protected void addAuthHeaders(HttpRequestBase m) {
		m.addHeader("Content-Type", StringDecoder.decode(""));
		m.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		m.addHeader("Authorization", StringDecoder.decode("") + apiToken);
	}

	@Override
	protected String getRequestBody(DnsRecord record) {
		// createRecord and updateRecord build their bodies with record.toJson instead.
		return null;
	}

	public HttpDnsProvider(String apiToken) {
		super();
		this.apiToken = apiToken;
	}
	
	/**
	 * Creates the given record in the given zone. On failure the error messages are stored in the record's content.
	 * 
	 * @param record
	 * @param zone
	 * @throws VelroniaException
	 */
	public boolean createRecord(DnsRecord record, String zone) throws VelroniaException {
		String myUri = StringDecoder.decode("") + zone + StringDecoder.decode("");
		String reqBody = record.toJson();
		String response = sendRequest(myUri, reqBody, HttpApiClient.RequestType.post);

		// The reply is parsed without checking the status; a missing success flag reads as an
		// empty string through optString.
		JSONObject rcd = new JSONObject (response);
		String success = rcd.optString(StringDecoder.decode(""));
		if (success.equalsIgnoreCase(StringDecoder.decode(""))) { 
			return true;
		}
		
		StringBuffer sbuf = new StringBuffer ();
		// On failure the error messages are joined with a separator into record.content,
		// overwriting it; a reply without this array makes getJSONArray throw JSONException.
		JSONArray arr = rcd.getJSONArray(StringDecoder.decode(""));
		for (int i=0; i<arr.length(); i++) {
			if (sbuf.length() > 0) 
				sbuf.append(StringDecoder.decode(""));
			JSONObject jsonObject = arr.getJSONObject(i);

			sbuf.append(jsonObject.optString("message"));
		}

		record.content = sbuf.toString();
		return false;
	}
	
	public boolean updateRecord(DnsRecord record, String zone, String recordId) throws VelroniaException {
		// Same flow as createRecord, but sent with PUT and with the record id appended to the URI.
		String myUri = StringDecoder.decode("") + zone + StringDecoder.decode("") + recordId;
		String reqBody = record.toJson();
		String response = sendRequest(myUri, reqBody, HttpApiClient.RequestType.put);

		JSONObject rcd = new JSONObject (response);
		String success = rcd.optString(StringDecoder.decode(""));
		if (success.equalsIgnoreCase(StringDecoder.decode(""))) { 
			return true;
		}
		
		StringBuffer sbuf = new StringBuffer ();
		JSONArray arr = rcd.getJSONArray(StringDecoder.decode(""));
		for (int i=0; i<arr.length(); i++) {
			if (sbuf.length() > 0) 
				sbuf.append(StringDecoder.decode(""));
			JSONObject jsonObject = arr.getJSONObject(i);

			sbuf.append(jsonObject.optString("message"));
		}

		record.content = sbuf.toString();
		return false;
	}

}
