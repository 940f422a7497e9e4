/*
 * Turns responses from a JSON-over-HTTP DNS API into DnsRecord objects and adds the request
 * headers, as a subclass of HttpApiClient. parseResponse works on inherited state: it reads
 * statusCode, stores the body in responseBody, and either adds entries to records or fills error.
 * addAuthHeaders builds the Authorization header from the user and secret the constructor stores.
 */
package com.velronia.dnsapi;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StringDecoder;

/**
 * Default implementation for DNS providers that use a JSON HTTP interface.
 */
public class JsonHttpDnsProvider extends HttpApiClient {

	/**
	 * Set only by the constructor; addAuthHeaders joins both into the Authorization header value.
	 */
	String authUser;
	String authSecret;

	/**
	 * Builds the key of a record from its extended JSON form.
	 */
	@Override
	protected String getRecordKey(DnsRecord record) {
		return StringDecoder.decode("") + record.toJsonExtended() + StringDecoder.decode("");
	}
	
	/**
	 * The body is read once, first, because the entity stream can be consumed only once; the
	 * success branch, the error branch and the final log all use this copy. Returns true only for
	 * status 200.
	 */
	@Override
	protected boolean parseResponse(HttpResponse response) throws IOException {
		responseBody = EntityUtils.toString(response.getEntity());
		if (statusCode == 200) {
			// An empty or blank 200 body counts as success with no records, since new JSONArray on
			// empty text would throw.
			if (responseBody.trim().isEmpty())
				return true;
			
			// Practically never true; dumps the response body to a file
			if (System.currentTimeMillis() == 11111) {
				File file = new File(StringDecoder.decode(""));
				TGlob.saveToFile(file, responseBody);
			}
			// A 200 body must be a JSON array of objects, or JSONException escapes this method.
			// The opt getters give "" or 0 for missing keys, so absent fields never fail.
			JSONArray arr = new JSONArray(responseBody);
			for (int i = 0; i < arr.length(); i++) {
				DnsRecord dRecord = new DnsRecord();
				dRecord.id = arr.getJSONObject(i).optString(StringDecoder.decode("")); 
				dRecord.target =  arr.getJSONObject(i).optString("domain");
				dRecord.name = arr.getJSONObject(i).optString("name");
				dRecord.port =  arr.getJSONObject(i).optInt("port");
				dRecord.ttl = arr.getJSONObject(i).optInt(StringDecoder.decode(""));
				dRecord.value =  arr.getJSONObject(i).optString(StringDecoder.decode(""));
				dRecord.data = arr.getJSONObject(i).optString(StringDecoder.decode(""));
				// Some keys land in fields with other names: "domain" goes to target, "status" to
				// description and "weight" to portSet.
				dRecord.description =  arr.getJSONObject(i).optString("status");
				dRecord.priority = arr.getJSONObject(i).optInt(StringDecoder.decode(""));
				dRecord.type =  arr.getJSONObject(i).optString("type");
				dRecord.portSet = arr.getJSONObject(i).optInt("weight");
				records.add(dRecord);
			}
			return true;
		}
		// For these status codes the body is read as a JSON object with the error code and message
		else if (statusCode == 400 || statusCode == 401 || statusCode == 403 || statusCode == 404 || statusCode == 422 || statusCode == 429 || statusCode == 500 || statusCode == 504) {
			// The error body must be a JSON object; missing keys leave code or message empty.
			JSONObject obj2 = new JSONObject(responseBody);
			error = new ErrorInfo();
			error.code = obj2.optString(StringDecoder.decode(""));
			error.message = obj2.optString("message");
			return false;
		}
		// Any other status, such as 302 or 503, is only logged and returns false with error left
		// unset.
		LoggingFW.log(40000, this, StringDecoder.decode("") + responseBody);
		return false;
	}

	@Override
	protected void addAuthHeaders(HttpRequestBase request) {
		request.addHeader("Content-Type", StringDecoder.decode(""));
		request.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		request.addHeader("Authorization", StringDecoder.decode("") + authUser + "" + authSecret);
	}
	public JsonHttpDnsProvider(String user, String secret) {
		authUser = user;
		authSecret = secret;
	}
}
