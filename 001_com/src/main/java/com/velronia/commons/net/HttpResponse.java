/*
 * Holds one request's connection, optional request writer, status and response stream; HttpFetcher
 * fills the package-private fields directly, and readers drain the stream and then call close.
 */
package com.velronia.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public  class HttpResponse {
	HttpURLConnection connection; 
	OutputStreamWriter writer;
	int statusCode;
	InputStream inputStream;
	public InputStream getInputStream (){
		return this.inputStream;
	}
	
	public HttpURLConnection getConnection (){
		return connection;
	}
	
	public OutputStreamWriter getWriter (){
		return this.writer;
	}
	/**
	 * Closes the input stream, then the writer; the connection is not disconnected.
	 */
	public void close() throws IOException {
		if (inputStream != null)
			inputStream.close();
		if (writer != null )
			writer.close();
	}
}
