/*
 * Talks to an ICAP server over an IcapConnection in two steps: sendRequest learns the server's
 * preview size, 204 support and supported modes and caches them in remoteConfig, then
 * processRequest opens a new connection and has sendRespMod send the resource as a RESPMOD
 * request. The request uses a preview followed by hex-sized chunks, and any modified body comes
 * back into a temporary file. Digests of the bytes sent and the bytes received are compared to
 * decide whether the server changed the content, and a changed or flagged result is raised as a
 * ContentBlockedException. remoteConfig is shared state: the constructor or sendRequest sets it, a
 * failed sendRequest clears it, and sendRespMod and buildAllow204Header read it, so it must be
 * non-null before they run. The mode given to processRequest only feeds the request id, because
 * sendRespMod always sends RESPMOD.
 */
package com.velronia.icapclient.impl;

import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.digest.StreamUtil;
import com.github.toolarium.icap.client.dto.ICAPHeaderInformation;
import com.github.toolarium.icap.client.dto.ICAPMode;
import com.github.toolarium.icap.client.dto.ICAPRequestInformation;
import com.github.toolarium.icap.client.dto.ICAPResource;
import com.github.toolarium.icap.client.dto.ICAPServiceInformation;
import com.github.toolarium.icap.client.dto.ICAPRemoteServiceConfiguration;
import com.github.toolarium.icap.client.exception.ContentBlockedException;
import com.velronia.icapclient.extract.ExtractorChain;
import com.github.toolarium.icap.client.impl.dto.ICAPRemoteServiceConfigurationImpl;
import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IcapClientImpl implements IcapClient {

	private static final String LOG_TAG = "ICAPClientImpl";
	/**
	 * Blank line that ends an ICAP header block; every readHeader call reads up to this marker.
	 */
	private static final String HEADER_END = "\r\n\r\n";

	/**
	 * Cached server capabilities, shared by every request made through this instance; null means
	 * the next request must fetch them first.
	 */
	private ICAPRemoteServiceConfiguration remoteConfig;
	/**
	 * Size of the buffer for reading headers and the largest chunk sent after the preview.
	 */
	private int chunkSize = 8192;
	private ICAPServiceInformation serviceInfo;
	/**
	 * The same algorithm hashes both the uploaded and the downloaded bytes, so the two hex digests
	 * can be compared directly.
	 */
	private String digestAlgorithm="SHA-256"; 

	/**
	 * Rejects a null request with an IOException, so callers fail before any connection is opened.
	 */
	protected void requireRequest(ICAPRequestInformation requestInfo) throws IOException {
		if (requestInfo==null) {
			throw new IOException(StringDecoder.decode(""));
		}
	}
	/**
	 * Returns the cached configuration without any network traffic when one exists. Otherwise it
	 * sends one header-only request, requires status 200 and builds a new cached configuration
	 * from the reply headers.
	 */
	@Override
	public ICAPRemoteServiceConfiguration sendRequest(ICAPRequestInformation requestInfo) throws IOException {
		if (remoteConfig!=null) {
			return remoteConfig;
		}
		requireRequest(requestInfo);

		// Initialize variables used within below try blocks
		String requestId = generateRequestId(StringDecoder.decode(""), null);
		String reqModeName = serviceInfo.getServiceNameReqMode();
		try (IcapConnection connection = new IcapConnection(requestId, serviceInfo.getHostName(), serviceInfo.getServicePort(), reqModeName);) {
			// Request
			String part1 = StringDecoder.decode("")
					+ serviceInfo.getHostName() + "" + reqModeName + StringDecoder.decode("") + requestInfo.getApiVersion() + "\r\n"
					+ StringDecoder.decode("") + serviceInfo.getHostName() + "\r\n"
							+ StringDecoder.decode("") + requestInfo.getUserAgent() + "\r\n"
									+ "Encapsulated" + StringDecoder.decode("") + "\r\n" + "\r\n";
			connection.write(part1);
			connection.flush();
			ICAPHeaderInformation headerInfo;
			{
				headerInfo = connection.readHeader(requestId, HEADER_END, chunkSize);
				if (headerInfo.getStatus()!=200) {
					throw new IOException(StringDecoder.decode("") + headerInfo.getStatus());
				}
			}

			// Parse the server's preview size and 204 support; both go into the returned configuration
			String serverPreviewSizeJVMArg = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// Local limit read from a system property, with 100*1024*1024 (104857600 bytes) given
			// as the fallback; the server's value can only lower it.
			int serverPreviewSize = FileUtil.parseSizeProperty(serverPreviewSizeJVMArg, 100*1024*1024);
			if (headerInfo.containsHeader("Preview")&& headerInfo.getHeaderValues("Preview") !=null && headerInfo.getHeaderValues("Preview").size() >0)
			{
				try {
					// Only the first Preview value is used. For example, an advertised 4096 gives
					// min(4096, 104857600) = 4096.
					int advertisedPreviewSize = Integer.parseInt(headerInfo.getHeaderValues("Preview").get(0));
					if (advertisedPreviewSize < 0) {
						throw new NumberFormatException("Preview size must not be negative");
					}
					serverPreviewSize = Math.min(advertisedPreviewSize, serverPreviewSize);
					LoggingFW.log(10000, LOG_TAG, requestId + StringDecoder.decode("") +serverPreviewSize);
				}
				catch (NumberFormatException ee) {
					// A non-numeric or negative Preview value is only logged, and the local limit
					// stays in effect.
					LoggingFW.log(30000, LOG_TAG, requestId + StringDecoder.decode("") + headerInfo.getHeaderValues("Preview").get(0) + StringDecoder.decode("") + ee.getMessage());
				}
			}
			boolean serverAllow204 = false;
			// 204 support is decided by a case-insensitive match on the first Allow value only; a
			// missing header leaves it false.
			if (headerInfo.containsHeader("Allow") && headerInfo.getHeaderValues("Allow") !=null && headerInfo.getHeaderValues("Allow").size() > 0)
			{
				serverAllow204 = Boolean.valueOf(headerInfo.getHeaderValues("Allow").get(0).equalsIgnoreCase(StringDecoder.decode("")));
			}
			// Logging
			LoggingFW.log(10000, LOG_TAG, requestId + 
					StringDecoder.decode("") + headerInfo.getStatus() + "" + headerInfo.getMessage() + 
					StringDecoder.decode("") + StringDecoder.decode("") + serverAllow204 + "" +
					StringDecoder.decode("") + headerInfo.getHeaderValues(StringDecoder.decode("")));
			
			int ctr=0;
			// Each listed mode is trimmed and mapped with ICAPMode.valueOf; an unknown name raises
			// IllegalArgumentException, which the IOException handler below does not catch.
			ICAPMode[] supportedICAPModeArray = new ICAPMode[headerInfo.getHeaderValues(StringDecoder.decode("")).size()];
			for(String temp: headerInfo.getHeaderValues(StringDecoder.decode(""))) {
				supportedICAPModeArray[ctr++] = ICAPMode.valueOf(temp.trim());
			}

			// The configuration is stamped with the time it was fetched.
			remoteConfig = new ICAPRemoteServiceConfigurationImpl(Instant.now(), 
					supportedICAPModeArray, 
					serverPreviewSize, 
					serverAllow204);

			return remoteConfig;
		}
		catch (IOException ee) {
			remoteConfig = null; // Invalidate the cache so another attempt can be made in the subsequent requests
			throw ee;
		}
	}

	/*
	 * This method validates the resource. 
	 */
	protected void validateResource(ICAPResource resource) throws IOException {
		// A zero or negative length is rejected here, so later preview and chunk logic always sees
		// at least one byte to send.
		if (resource==null || resource.getResourceName()==null || 
				resource.getResourceName().trim().isEmpty() || 
				resource.getResourceBody()==null || 
				resource.getResourceLength()<=0) {
			throw new IOException(StringDecoder.decode(""));
		}
	}
	/**
	 * remoteInfo may be null; the first processRequest or getOptions call then fetches and caches
	 * it.
	 */
	public IcapClientImpl(ICAPServiceInformation serviceInfo, ICAPRemoteServiceConfiguration remoteInfo) {
		this.serviceInfo = serviceInfo;
		this.remoteConfig = remoteInfo;
	}

	/**
	 * This method invokes RESPMOD on the remote ICAP Server
	 * @param connection			Connection object responsible for taking care of all the IO
	 * @param requestInfo			request that tells ICAP server what HTTP server the content is coming from
	 * @param icapResource			resource that is either sent up to the server or is received
	 * @param destinationFile		destination file into which contents are downloaded to
	 * @return						envelope that contains the server response  
	 * @throws IOException
	 * @throws ContentBlockedException
	 */
	protected ICAPHeaderInformation sendRespMod(String requestId,
			IcapConnection connection,
			ICAPRequestInformation requestInfo, 
			ICAPResource icapResource,
			File destinationFile) throws IOException, ContentBlockedException {
		// Send messages to the server
		String resource = URLEncoder.encode(icapResource.getResourceName().trim(), StandardCharsets.UTF_8.name());
		// part2 is the encapsulated HTTP request header built from the URL-encoded resource name
		// (with URLEncoder a space becomes '+'). part3 appends the HTTP response header, which
		// declares the full resource length.
		String part2 = StringDecoder.decode("") + resource + StringDecoder.decode("") + "\r\n" + StringDecoder.decode("") + serviceInfo.getHostName() + "\r\n"
				+ "\r\n";
		String part3 = part2 + StringDecoder.decode("") + "\r\n"
				+ "Transfer-Encoding" + StringDecoder.decode("") + "\r\n" + "Content-Length" + StringDecoder.decode("") + icapResource.getResourceLength() + "\r\n"
						+ "\r\n";
		// Clamps the preview to the resource length. With a 4096 preview, a 1000-byte resource
		// gives previewSize 1000 and no Preview header, so the whole body goes in one chunk. A
		// 10000-byte resource keeps 4096 and sends the Preview header.
		int previewSize = remoteConfig.getServerPreviewSize();
		boolean previewIndicator = true;
		if (icapResource.getResourceLength() < previewSize) {
			previewSize = (int) icapResource.getResourceLength();
			previewIndicator = false;
		}

		String part4 = new StringBuilder()
			.append(ICAPMode.RESPMOD.name()).append(StringDecoder.decode(""))
			.append(serviceInfo.getHostName()).append("")
			.append(serviceInfo.getServiceNameRespMode()).append(StringDecoder.decode(""))
			.append(requestInfo.getApiVersion()).append("\r\n")
			.append(StringDecoder.decode("")).append(serviceInfo.getHostName()).append("\r\n")
			.append(StringDecoder.decode("")).append("\r\n")
			.append(StringDecoder.decode("")).append(requestInfo.getUserAgent()).append("\r\n")
			.append(buildAllow204Header(requestId, requestInfo.isAllow204()))
		.toString();
		if (previewIndicator) {
			part4 += StringDecoder.decode("") + previewSize + "\r\n";
		}
		// Encapsulated offsets are the character lengths of part2 and part3, and the first chunk
		// size follows in hex; for example, 4096 is written as 1000.
		part4 += StringDecoder.decode("") + part2.length() + StringDecoder.decode("") + part3.length()
		+ "\r\n" + "\r\n" + part3 + Integer.toHexString(previewSize) + "\r\n";

		connection.write(part4);

		// Read "previewSize" bytes and compute digest which is used to compare digest read from destinationFile
		byte[] previewBytes = new byte[previewSize];
		MessageDigest md = StreamUtil.getInstance().newDigest(digestAlgorithm);
		DigestInputStream dis = new DigestInputStream(icapResource.getResourceBody(), md);
		dis.read(previewBytes);
		connection.write(previewBytes);
		connection.write("\r\n");

		// When the preview held the whole resource, the closing marker is sent and the server
		// replies with its final answer directly.
		if (icapResource.getResourceLength() <= previewSize) {
			connection.write(StringDecoder.decode(""));
			connection.flush();
		} else {
			if (previewSize != 0){
				connection.write("");
				connection.flush();
			}
		}

		// Read the server's reply to the preview before sending the rest of the content
		if (icapResource.getResourceLength() > previewSize) {
			ICAPHeaderInformation envelope = connection.readHeader(requestId, HEADER_END, chunkSize);
			switch (envelope.getStatus()) {
			case 200:
				return envelope;
			case 204:
				// File is not modified and can be uploaded to the user as-is
				return envelope;
			case 404:
				throw new IOException(StringDecoder.decode(""));
			case 100:
				break;
				// ICAP Server continues reading. 
			default:
				throw new IOException(StringDecoder.decode("") + envelope.getStatus() );
			}
		}

		// Break down the file into multiple parts if the content is bigger
		if (icapResource.getResourceLength() > previewSize) {
			// The remaining bytes are sent as chunks of at most chunkSize bytes, each prefixed by
			// its hex length; a full 8192-byte chunk is prefixed with 2000.
			byte[] buffer = new byte[chunkSize];
			int bytesRead;
			while ((bytesRead = dis.read(buffer)) != -1) {
				connection.write(Integer.toHexString(bytesRead) + "\r\n");
				connection.write(Arrays.copyOf(buffer, bytesRead));
				connection.write("\r\n");
			}
			connection.write("");
			connection.flush();
		}

		// Wait for ICAP server's final response then
		ICAPHeaderInformation envelope = connection.readHeader(requestId, HEADER_END, chunkSize);
		switch (envelope.getStatus()) {
		case 200:
			// File is modified and can be received from readBodyTo() invocation below.
			break;
		case 204:
			// File is not modified and can be uploaded to the user as-is
			return envelope;
		default:
			throw new IOException(StringDecoder.decode("") + envelope.getStatus() +  StringDecoder.decode(""));
		}

		// If we came here, it means the file has been updated
		MessageDigest md2 = StreamUtil.getInstance().newDigest(digestAlgorithm);
		// md2 hashes exactly what readBodyTo writes. The try block closes the stream, so the file
		// length is final before it is compared below.
		try (DigestOutputStream bos = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(destinationFile)), md2);) {
			connection.readBodyTo(bos);
		}
		// Copy digest information into the envelope headers. Start with request digest
		String requestSideMsgDigest = StreamUtil.getInstance().appendHexDigest(digestAlgorithm, md);
		envelope.getHeaders().put("X-Request-Message-Digest", Arrays.asList(requestSideMsgDigest));

		// Response digest
		String responseSideMsgDigest = StreamUtil.getInstance().appendHexDigest(digestAlgorithm, md2);
		envelope.getHeaders().put("X-Response-Message-Digest", Arrays.asList(responseSideMsgDigest));
		// Content counts as identical only when both the byte count and the digest match.
		boolean matchFlag = icapResource.getResourceLength() == destinationFile.length() && requestSideMsgDigest.equals(responseSideMsgDigest);
		envelope.getHeaders().put("X-Resource-Identical-Content", Arrays.asList(matchFlag + ""));

		if (matchFlag) {
			LoggingFW.log(10000, LOG_TAG, requestId + StringDecoder.decode(""));
		}
		else {
			// Check for infection if file is not too big
			if (destinationFile.exists() && destinationFile.length() < 1024 * 1024 * 1) {
				String content = FileUtil.readFileText(destinationFile);
				if (System.getProperty(StringDecoder.decode("")) != null) {
					File tempDir =  TempFiles.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode(""));
					FileInspector.createFileSystem().copyFile(destinationFile, tempDir);
					LoggingFW.log(20000, this, StringDecoder.decode("") + tempDir);
				}

				// Search 
				String virusName = ExtractorChain.getInstance().extractFirst(content);
				if (virusName!=null) {
					ArrayList<String> list = new ArrayList<>();
					list.add(virusName);
					envelope.getHeaders().put("X-Infection-Found", list);
				}
			}
		}	
		return envelope;
	}

	protected String generateRequestId(String modeName, String headerString) {
		// The id is the upper-case hex of a 32-bit String hashCode over the current instant, mode
		// and header, so the same input gives a different id at a different instant, and distinct
		// inputs can share an id.
		return Integer.toHexString((Instant.now() + "" + modeName + "" + headerString).hashCode()).toUpperCase() + StringDecoder.decode("");
	}

	/**
	 * Returns a non-empty header line only when the cached config allows 204 and the caller's flag
	 * is null or true; otherwise it returns an empty string and no header is added. value and
	 * value2 only feed the log line.
	 */
	protected String buildAllow204Header(String reqId, Boolean reqAllow204) {
		String value = StringDecoder.decode("");
		if (!remoteConfig.isServerAllow204()) {
			value = StringDecoder.decode("") + value; 
		}

		String value2 = StringDecoder.decode("");
		if (reqAllow204 == null) {
			value2 = StringDecoder.decode("");
		}
		else if (!reqAllow204) {
			value2 = StringDecoder.decode("") + value2;
		}

		String tag = StringDecoder.decode(""), result = "";
		if (remoteConfig.isServerAllow204()) {

			if (reqAllow204 == null || reqAllow204) {
				tag = StringDecoder.decode("");
				result = StringDecoder.decode("");
			}
		}
		LoggingFW.log(10000, LOG_TAG, reqId + tag + StringDecoder.decode("") + value2 + StringDecoder.decode("") + value + StringDecoder.decode(""));

		return result; 
	}

	@Override
	public ICAPRemoteServiceConfiguration getOptions() throws IOException {
		return sendRequest(new ICAPRequestInformation());
	}

	@Override
	public ICAPHeaderInformation processRequest(ICAPMode mode, ICAPRequestInformation requestInfo, ICAPResource resource) throws IOException, ContentBlockedException {
		requireRequest(requestInfo);
		validateResource(resource);

		if (mode==null) {
			mode = ICAPMode.REQMOD;
		}
		// Note: Don't invoke generateRequestId() here as its result depends on the ICAP Mode

		String resourceName=null;
		Long resourceLength=null;
		if (resource!=null) {
			resourceName = resource.getResourceName().trim();
			resourceLength = resource.getResourceLength();
		}
		// The header string is built before the request id because the id hashes it.
		String headerString = requestInfo.prepareSourceRequest(resourceName, resourceLength);

		// headerString can be different for each caller. Hence requestId. Note: Do this only after the header string is generated
		String modeName = mode.name();
		String requestId = generateRequestId(modeName, headerString);

		// Logging
		LoggingFW.log(10000, LOG_TAG, requestId + StringDecoder.decode("") + headerString + StringDecoder.decode(""));

		// Fetches capabilities lazily, because sendRespMod and buildAllow204Header read
		// remoteConfig without a null check.
		if (remoteConfig==null) {
			sendRequest(requestInfo);
		}

		// Preview size of the upload portion
		int previewSize = remoteConfig.getServerPreviewSize();
		if (resource.getResourceLength() < previewSize) {
			previewSize = (int) resource.getResourceLength();
		}
		// Holds any modified body the server returns; the finally block below deletes it.
		File destinationFile = File.createTempFile(requestId, StringDecoder.decode(""));

		String reqModeName = serviceInfo.getServiceNameReqMode();
		try (IcapConnection connection = new IcapConnection(requestId, serviceInfo.getHostName(), serviceInfo.getServicePort(), reqModeName)) {

			// Invoke RESPMOD
			ICAPHeaderInformation service = sendRespMod(requestId, connection, requestInfo, resource, destinationFile);
			// The status-line header is removed before the header scan below, so it cannot be
			// picked up as a violation.
			service.getHeaders().remove("X-ICAP-Statusline");
			if (service.getStatus()==200) {

				// If ICAP Server indicates the response is changed, look for clues as to why
				String violations = "";
				for (Map.Entry<String, List<String>> ee : service.getHeaders().entrySet()) {
					if (ee.getKey().toLowerCase().startsWith(StringDecoder.decode(""))) {
						violations += StringDecoder.decode("") + ee.getKey()+ StringDecoder.decode("") +ee.getValue() +"\n";
					}
				}
				boolean foundViolation = false;
				// An infection or violations header blocks the content. Otherwise a false
				// identical-content flag blocks it without a body, and if that flag is missing
				// nothing is thrown.
				if (service.containsHeader("X-Infection-Found") || service.containsHeader("X-Violations-Found")) {
					foundViolation = true;
				}
				else if (service.getHeaders().containsKey("X-Resource-Identical-Content") && !service.getHeaders().get("X-Resource-Identical-Content").isEmpty()) {
					String str = service.getHeaders().get("X-Resource-Identical-Content").get(0);
					// See if the resource content is same by comparing two digest values: X-Resource-Identical-Content
					if (!Boolean.valueOf(str)) {
						String errorMessage = StringDecoder.decode("") + headerString + StringDecoder.decode("") + service.getStatus() + StringDecoder.decode("") + violations.trim();
						LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + requestId + errorMessage);
						throw new ContentBlockedException(errorMessage, service);
					}
				}
				if (foundViolation) {
					String encapsulatedBody = "";
					// When an Encapsulated value's first part matches, the whole downloaded file
					// is decoded as UTF-8 and attached to the exception.
					if (destinationFile!=null && service.getHeaders().containsKey("Encapsulated") && !service.getHeaders().get("Encapsulated").isEmpty() && destinationFile.length() > 0 && destinationFile.exists()) {
						for(int ctr=0; ctr<service.getHeaders().get("Encapsulated").size(); ctr++) {
							String [] tempArray = service.getHeaders().get("Encapsulated").get(ctr).split(StringDecoder.decode(""));
							if (tempArray.length > 1 && tempArray[0].trim().equalsIgnoreCase(StringDecoder.decode(""))) {
								byte[] data = StreamUtil.getInstance().readFileBytes(destinationFile);
								encapsulatedBody = new String(data, Charset.forName("UTF-8")).trim();
								break;
							}
						}
					}
					String errorMessage = StringDecoder.decode("") + headerString + StringDecoder.decode("") + service.getStatus() + StringDecoder.decode("") + violations.trim();
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + requestId + errorMessage);

					throw new ContentBlockedException(errorMessage, service, encapsulatedBody);
				}
			}

			LoggingFW.log(10000, LOG_TAG, requestId + StringDecoder.decode("") + headerString + StringDecoder.decode("") + service.getStatus() + StringDecoder.decode(""));
			return service;
		}
		catch (IOException ee) {
			LoggingFW.log(30000, LOG_TAG, requestId + StringDecoder.decode("") + ee.getMessage());
			throw ee;
		} 
		finally {
			// Runs on success and failure alike, so no temporary body file outlives the call.
			if (destinationFile!=null && destinationFile.exists()) {
				destinationFile.delete();
			}
		}
	}

	@Override
	public ICAPHeaderInformation processResource(ICAPMode mode, ICAPResource resource) throws IOException, ContentBlockedException {
		return processRequest(mode, new ICAPRequestInformation(), resource);
	}
}
