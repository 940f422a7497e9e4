package com.velronia.dnsapi;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends one request to a DNS provider's HTTP API; the subclass adds its authentication headers and reads
 * the answer into the records found or the error reported.
 */
public abstract class HttpApiClient {

	public enum RequestType { get, post, put, patch, delete }

	int statusCode;
	String responseBody;
	ErrorInfo error;
	List<DnsRecord> records = new ArrayList<DnsRecord>();

	/** Reads the answer (its body into responseBody); true if it was a success. */
	protected abstract boolean parseResponse(HttpResponse response) throws IOException;

	protected abstract void addAuthHeaders(HttpRequestBase request);

	/** The body that sends a record to the API. */
	protected String getRequestBody(DnsRecord record) {
		return getRecordKey(record);
	}

	protected String getRecordKey(DnsRecord record) {
		return record.toJson();
	}

	/**
	 * Sends the request and returns the answer's body; the records found, the error reported and the
	 * status code stay in this client until the next request.
	 */
	public String sendRequest(String uri, String body, RequestType type) throws VelroniaException {
		HttpRequestBase request;
		switch (type) {
		case post: request = new HttpPost(uri); break;
		case put: request = new HttpPut(uri); break;
		case patch: request = new HttpPatch(uri); break;
		case delete: request = new HttpDelete(uri); break;
		default: request = new HttpGet(uri);
		}
		addAuthHeaders(request);
		if (body != null && request instanceof HttpEntityEnclosingRequestBase)
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, StandardCharsets.UTF_8));

		records.clear();
		error = null;
		responseBody = "";
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			statusCode = response.getStatusLine().getStatusCode();
			parseResponse(response);
			return responseBody;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
