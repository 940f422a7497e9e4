/*
 * Serves client protocol requests whose body is a raw octet stream. handle() calls
 * processOctetStream, which throws InvalidContentTypeException for any Content-type not starting
 * with application/octet-stream; handle catches and logs that exception. The body is parsed into a
 * SyncResponse tagged with the client IP. Revision 1 clients get only the reply written back,
 * while other clients are served with the request, the response and both streams. Failures during
 * parsing or serving are logged and not rethrown, and handle always returns true.
 */
package com.velronia.syncrify.handler;

import org.apache.tomcat.util.http.fileupload.impl.InvalidContentTypeException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.transfer.SyncResponse;

import java.net.SocketException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Handler that processes requests from the client whose body is sent as an octet stream.
 */
public class BinaryReader extends BaseRequestHandler {

	public static final String 		OCTET_STREAM 		= "application/octet-stream";
	public static final String 		CONTENT_TYPE 		= "Content-type";
	public static final String 		MULTIPART_MIXED 	= "multipart/mixed";
	public static final String 		MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String 		MULTIPART 		= "multipart/";

	/**
	 * Reads the protocol request from the octet-stream body of the request and services it.
	 * 
	 * @throws InvalidContentTypeException if the content type is not an octet stream
	 */
	private void processOctetStream() throws InvalidContentTypeException {
		String contentType = request.getHeader(CONTENT_TYPE);

		// If not octet stream, then throw an exception.
		if (contentType == null || !contentType.startsWith(OCTET_STREAM)) {
			// A missing header also ends up here, and the message then ends in "null".
			throw new InvalidContentTypeException(StringDecoder.decode("") + contentType);
		}
		
		// Both stay -1 until parsing succeeds, so an error log for a failed parse shows -1 for the
		// client id and the revision.
		int clientId = -1;
		int clientRevision = -1;
		
		try {
			ServletInputStream sis = request.getInputStream();
			ServletOutputStream sos = response.getOutputStream();

			SyncResponse protocolResponse = SyncResponse.parseResponse(sis, ClientIpResolver.getClientIp(request));
			// When parsing fails, the method logs and returns without writing anything to the
			// output stream.
			if (protocolResponse == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			clientRevision = protocolResponse.getClientVersion();
			clientId = protocolResponse.getSessionId();
			
			if (protocolResponse.getClientVersion() == 1) { // Revision 1 only gets a reply header
				protocolResponse.writeTo(sos);
				return;
			}
			
			protocolResponse.serve(request, response, sis, sos);
			return;

		} catch(Throwable t) {
			// When the cause is a SocketException, only the cause's message is logged; any other
			// failure is logged together with the throwable.
			if (t.getCause() != null && t.getCause() instanceof SocketException)
				LoggingFW.log(40000, this, StringDecoder.decode("") + clientId 
					+ StringDecoder.decode("") 
					+ ClientIpResolver.getClientIp(request)
					+ StringDecoder.decode("") + clientRevision 
					+ StringDecoder.decode("") + t.getCause().getMessage());
			else
				LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ ClientIpResolver.getClientIp(request)
					+ StringDecoder.decode("") + clientId
					+ StringDecoder.decode("") + clientRevision 
					+ StringDecoder.decode("") + t.getMessage(), t);
			
			return;
		}
	}


	@Override
	public boolean handle() {

		try {
			processOctetStream();
		} catch (InvalidContentTypeException e) {
			// Only logged; handle writes no error response for a wrong content type.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return true;
	}

}
