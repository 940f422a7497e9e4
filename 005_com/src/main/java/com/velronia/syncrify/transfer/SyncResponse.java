package com.velronia.syncrify.transfer;

import com.velronia.commons.callbacks.LogListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.BandwidthThrottle;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NullOutputStream;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.SessionTimer;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.ThrottledAlertSender;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * All responses must extend this class.
 */
public abstract class SyncResponse {
	public final static int TYPE_TWO_A = 2;
	public final static int TYPE_TWENTY_THREE = 23;
	public final static String EMPTY_STRING_A = "";
	public final static int TYPE_SIXTEEN = 16;
	public final static int TYPE_THIRTY = 30;
	public final static int TYPE_ONE_A = 1;
	public final static int TYPE_ELEVEN_A = 11;
	private final static String EMPTY_STRING_F = "";
	public final static int TYPE_THREE_A = 3;
	protected LogListener listener = null;
	public final static int TYPE_TWENTY_SEVEN = 27;
	public final static int TYPE_TWENTY = 20;
	protected int clientVersion;
	public final static String EMPTY_STRING_B = "";
	public final static int TYPE_TWO_B = 2;
	public final static int TYPE_TWENTY_SIX = 26;
	protected final static String EMPTY_STRING_C = "";
	public final static int TYPE_THIRTY_TWO = 32;
	public final static int TYPE_SIX_A = 6;
	public final static int TYPE_SEVEN_A = 7;
	public final static int TYPE_ZERO_A = 0;
	protected final static String EMPTY_STRING_D = "";
	public final static int TYPE_ONE_B = 1;
	public final static boolean debugMode;
	public final static int TYPE_THIRTY_THREE = 33;
	static {
		debugMode = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(
				StringDecoder.xorDecode(""));
	}
	public final static int TYPE_THIRTY_FIVE_A = 35;
	public final static int TYPE_TWO_C = 2;
	public final static long CODE_MINUS_4 = -4;
	public final static long CODE_MINUS_2 = -2;
	protected long contentLength;
	public final static int TYPE_NINE_A = 9;
	public final static int TYPE_SEVEN_B = 7;
	public final static int TYPE_TWO_D = 2;
	protected final static String EMPTY_STRING_E = "";
	public final static int TYPE_SEVENTEEN = 17;
	protected long createdTime;;
	public final static int TYPE_TWELVE = 12;
	public final static int TYPE_THIRTY_FOUR = 34;
	public final static int TYPE_TWENTY_FOUR = 24;
	public final static int TYPE_TWENTY_TWO = 22;
	public final static int TYPE_TEN_A = 10;
	public final static int TYPE_EIGHT_A = 8;
	public final static int TYPE_ONE_C = 1;
	protected int sessionId;
	public final static int TYPE_ELEVEN_B = 11;
	public final static int TYPE_THIRTY_ONE = 31;
	public final static int TYPE_FOUR_A = 4;
	public final static int TYPE_FIFTEEN = 15;
	public final static int TYPE_THIRTY_FIVE_B = 35;
	public final static int TYPE_ONE_D = 1;
	public final static int TYPE_ZERO_B = 0;
	public final static int TYPE_NINETEEN = 19;
	public final static long CODE_MINUS_1 = -1;
	public final static int TYPE_THREE_B = 3;
	public final static int TYPE_THREE_C = 3;
	public final static long CODE_MINUS_3 = -3;
	public final static int TYPE_SIX_B = 6;
	public final static int TYPE_TEN_B = 10;
	public final static int TYPE_TWENTY_NINE = 29;
	public final static int TYPE_FOURTEEN = 14;
	public final static int TYPE_TWENTY_EIGHT = 28;
	public final static int TYPE_THIRTEEN = 13;
	public final static int TYPE_TWENTY_ONE = 21;
	public final static int TYPE_SIX_C = 6;
	public final static int TYPE_FIVE_A = 5;
	public final static int TYPE_FIVE_B = 5;
	public final static int TYPE_TWENTY_FIVE = 25;
	public final static int TYPE_ONE_E = 1;
	public final static int TYPE_NINE_B = 9;
	public final static int TYPE_TWO_E = 2;
	public final static int TYPE_EIGHTEEN = 18;
	public final static int TYPE_EIGHT_B = 8;
	public final static int TYPE_FOUR_B = 4;

	/**
	 * The build number may be prepended to the response code. This method removes such a prefix and keeps the last four
	 * digits. If the code is below 9999, it is returned as is.
	 * 
	 * @param code
	 * @return
	 */
	private static int lastFourDigits(int code) {
		String str;
		if (code < 9999) {
			return code;
		}
		str = code + EMPTY_STRING_A;
		str = str.substring(str.length() - 4, str.length());

		LoggingFW.log(10000, EMPTY_STRING_A, StringDecoder.xorDecode("") + str);

		return Integer.parseInt(str);
	}

	/**
	 * Converts the separators in the given path. With type 1, the foreign separator is replaced by the local one;
	 * otherwise the local separator is replaced by the foreign one.
	 * 
	 * @param path
	 * @param type
	 */
	public static String normalizePath(String path, int type) {
		if (path == null) {
			return null;
		}
		char destChar = CommonUtil.FILE_SEPARATOR.charAt(0);
		char srcChar;

		if (destChar == '\\') {
			srcChar = '/';
		} else {
			srcChar = '\\';
		}

		char ch[] = path.toCharArray();
		for (int x = 0; x < ch.length; x++) {
			if (type == TYPE_ONE_C) {
				if (ch[x] == srcChar) {
					ch[x] = destChar;
				}
			} else {
				if (ch[x] == destChar) {
					ch[x] = srcChar;
				}
			}
		}
		return new String(ch);

	}

	protected abstract String getHeaderText();

	/**
	 * Writes given string to an outputstream. The output consists of the following. <br>
	 * 1. Number of bytes <br>
	 * 2. Text string as byte array
	 * 
	 * @param os
	 * @param text
	 */
	protected static void writeString(java.io.OutputStream os, String text) throws java.io.IOException {
		byte[] bt = text.getBytes(EMPTY_STRING_C);
		writeInt(os, bt.length);
		os.write(bt);
	}

	/**
	 * Adds the difference of the two given sizes to the total size of the SyncJob found in the SessionRegistry for this
	 * session.
	 * 
	 * @param size1
	 * @param size2
	 */
	protected void recordTransfer(long size1, long size2) {
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job == null) {
			return;
		}

		long diff = size2 - size1;
		job.addTotalSize(diff);

		// log for debug
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + job.getTotalSize());
	}

	/**
	 * Associates this response object with the given session id.
	 * 
	 * @param sessionId
	 */
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Each inheriting child should parse the header text and store the settings to instance variables.
	 * 
	 * @param text
	 */
	protected abstract void parseBody(String text);

	/**
	 * Main method that handles the request and write back the response to output stream.
	 * 
	 * @param req
	 * @param res
	 * @param input
	 * @param output
	 * @throws IOException
	 */
	public abstract void serve(HttpServletRequest req, HttpServletResponse res, InputStream input, OutputStream output)
			throws IOException;

	/**
	 * Read an eight bytes from the stream and converts into long
	 * 
	 * @param is
	 * @return
	 */
	protected static long readLong(InputStream is) throws VelroniaException, IOException {
		return new DeltaMerger().readLong64(is);
	}

	/**
	 * Read the InputStream and parse the content to create a ResponseObject.
	 * 
	 * @param is
	 * @param clientVer
	 * @return
	 * @throws VelroniaException
	 */
	public static SyncResponse parseResponse(InputStream is, String clientVer) throws VelroniaException {
		long contentLength = -1;
		SyncResponse resp = null;
		int responseCode = -1;
		int sessionId = -1;

		String headerText = EMPTY_STRING_B;
		int buildNumber = 0;

		try {
			responseCode = readInt(is);
			buildNumber = extractBuildPrefix(responseCode);
			responseCode = lastFourDigits(responseCode);

			sessionId = readInt(is);
			contentLength = readLong(is);
			headerText = readString(is, 1024 * 1024); // Reject if content is more than
														// 1M
		} catch (java.io.IOException e) {
			if (clientVer == null) {
				LoggingFW.log(40000, EMPTY_STRING_D, StringDecoder.xorDecode("") + responseCode
						+ StringDecoder.xorDecode("") + e.getMessage());
			} else {
				LoggingFW.log(40000, EMPTY_STRING_D, StringDecoder.xorDecode("") + responseCode
						+ StringDecoder.xorDecode("") + clientVer + StringDecoder.xorDecode("") + e.getMessage());
			}

			StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
			resp2.setStatusMessage(2, e.getMessage());
			return resp2;
		} catch (VelroniaException e) {
			// Header text too long: send back a status message
			if (e.getErrorCode() == 200) {
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(2, e.getMessage());
				return resp2;
			}
			throw e;
		}

		// If it does not reach here, it means reading/parsing of header is successful.
		try {
			resp = SyncResponse.createResponse(responseCode, contentLength, sessionId);
			if (resp != null) {
				resp.clientVersion = buildNumber;

				resp.parseBody(headerText);
				resp.readBody(is);
			} else {
				LoggingFW.log(40000, EMPTY_STRING_D,
						StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + responseCode
								+ StringDecoder.xorDecode(""));

				String msg = StringDecoder.xorDecode("");
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(2, msg);
				return resp2;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_STRING_D, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("")
					+ responseCode + StringDecoder.xorDecode("") + e.getMessage());
			StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
			resp2.setStatusMessage(2, e.getMessage());
			return resp2;
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 1) {
				LoggingFW.log(40000, EMPTY_STRING_D, e.getMessage());
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(3, e.getMessage());
				return resp2;
			} else if (e.getErrorCode() == 2) {
				LoggingFW.log(40000, EMPTY_STRING_D, e.getMessage());
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(3, e.getMessage());
				return resp2;
			} else if (e.getErrorCode() == 3) {
				LoggingFW.log(40000, EMPTY_STRING_D, e.getMessage());
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(3, e.getMessage());
				return resp2;
			} else if (e.getErrorCode() == 4) {
				LoggingFW.log(40000, EMPTY_STRING_D, e.getMessage() + StringDecoder.xorDecode("") + sessionId
						+ StringDecoder.xorDecode("") + responseCode
						+ StringDecoder.xorDecode("") + contentLength);
				StatusResponse resp2 = (StatusResponse) SyncResponse.createResponse(TYPE_ONE_E, contentLength, sessionId);
				resp2.setStatusMessage(2, StringDecoder.xorDecode("") + e.getMessage());
				return resp2;
			} else {
				throw new VelroniaException(e.getMessage(), e);
			}
		}

		return resp;
	}

	/**
	 * Read the input stream and copies to Stream resp object.
	 * 
	 * @param is
	 * @throws VelroniaException
	 * @throws IOException
	 */
	protected abstract void readBody(InputStream is) throws VelroniaException, IOException;

	/**
	 * Returns the field at the given index of the header text, or the given default when the header text or the field
	 * is empty.
	 * 
	 * @param index
	 * @param _default
	 * @return
	 */
	protected String getSettingOrDefault(int index, String _default) {
		String text = getHeaderText();
		if (text == null || text.length() == 0) {
			return _default;
		}

		TokenHolder fields = new TokenHolder(text, EMPTY_STRING_E);
		if (fields.getTokenAt(index).length() > 0) {
			return fields.getTokenAt(index);
		}
		return _default;
	}

	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */
	/*                                  SERIALIZATION METHODS */
	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */

	/**
	 * The response is converted into a byte stream with the following format and written to the outputstream provided,
	 * followed by the body.
	 * 
	 * <pre>
	 *  0-3         4-7           8 - 15           16 - 19       20 - length of header text String
	 *  ----------|-------------|--------------|-------------|------------------------------------
	 * |code       |session ID | content len  |  text len   |  header text                       |
	 *  ----------|-------------|--------------|-------------|------------------------------------
	 * </pre>
	 * 
	 * @param os
	 */
	public void writeTo(java.io.OutputStream os) throws IOException {
		try {
			writeInt(os, computeVersion());
			writeInt(os, sessionId);
			writeLong(os, contentLength);
			writeString(os, getHeaderText());
			writeBody(os);
		} catch (IOException e) {
			throw new IOException(StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + contentLength + StringDecoder.xorDecode("") + e.getMessage(), e);
		}
	}

	/**
	 * Returns a unique code identifying this response implementation. When a stream is parsed, this code selects the
	 * response class to create (see createResponse).
	 * 
	 * @return
	 */
	public abstract int getCode();

	/**
	 * Copies up to size bytes from the given file to the output stream and returns the number of bytes copied.
	 * 
	 * @param rf
	 * @param outStream
	 * @param size
	 * @return
	 * @throws java.io.IOException
	 */
	public static long copyRange(RandomAccessFile rf, OutputStream outStream, int size) throws java.io.IOException {
		long result = 0;
		int stepSize = 4096;
		byte[] fileBuffer = new byte[stepSize];
		int readSize;

		while (true) {
			if (result + stepSize < size) {
				readSize = stepSize;
			} else {
				readSize = (int) (size - result);
			}
			if (readSize == 0) {
				break;
			}
			if (readSize < 0) {
				LoggingFW.log(30000, EMPTY_STRING_D, StringDecoder.xorDecode("") + result + StringDecoder.xorDecode("")
						+ readSize);
			}

			readSize = rf.read(fileBuffer, 0, readSize);
			if (readSize == -1) {
				break;
			}
			result = result + readSize;
			outStream.write(fileBuffer, 0, readSize);
		}

		// Logged only when the copied size differs from the requested size
		if (result != size) {
			LoggingFW.log(30000, EMPTY_STRING_D, StringDecoder.xorDecode("") + size + StringDecoder.xorDecode("")
					+ result);
		}
		return result;
	}

	/**
	 * Returns true if the character at the given position in the given String is '1'.
	 * 
	 * @param flagsString
	 * @param position
	 * @return
	 */
	public boolean isFlagSet(String flagsString, int position) {
		if (flagsString.charAt(position) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Computes the code to write. If client version is LESS THAN 541, code is returned as is. Otherwise, the build
	 * number is prefixed to the code padded to four digits.
	 * 
	 * @return
	 */
	private int computeVersion() {
		if (clientVersion < 541) {
			return getCode();
		} else {
			String codeStr = VersionManager.getInstance().getBuildNumber() + CommonUtil.padLeft(getCode() + EMPTY_STRING_B, 4, '0');
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + codeStr);

			return Integer.parseInt(codeStr);
		}
	}

	/**
	 * Create a new response object from give information
	 * 
	 * @param type
	 * @param length
	 * @param sessionId
	 * @return the response, or null for an unknown type
	 */
	public static SyncResponse createResponse(int type, long length, int sessionId) {
		SyncResponse result = null;
		if (type == TYPE_TWO_A) {
			result = new FileSyncHandler(sessionId, length);
		} else if (type == TYPE_ONE_A) { // Status Response
			result = new StatusResponse(sessionId, length);
		} else if (type == TYPE_THREE_A) {
			result = new DeltaChecksumMessage(sessionId, length);
		} else if (type == TYPE_FOUR_A) {
			result = new FileDataResponse(sessionId, length);
		} else if (type == TYPE_FIVE_A) {
			result = new TextAction(sessionId, length);
		} else if (type == TYPE_SIX_A) {
			result = new DeltaTransferHandler(sessionId, length);
		} else if (type == TYPE_SEVEN_A) {
			result = new FileUploadAction(sessionId, length);
		} else if (type == TYPE_EIGHT_A) {
			result = new FileBlockTransfer(sessionId, length);
		} else if (type == TYPE_NINE_A) {
			result = new FileTransferRequest2(sessionId, length);
		} else if (type == TYPE_TEN_A) {
			result = new ListingResponse(sessionId, length);
		} else if (type == TYPE_ELEVEN_A) {
			result = new SyncRequestHandler(sessionId, length);
		} else if (type == TYPE_TWELVE) {
			result = new SyncRequestAction(sessionId, length);
		} else if (type == TYPE_THIRTEEN) {
			result = new DeltaUploadAction(sessionId, length);
		} else if (type == TYPE_FOURTEEN) {
			result = new FileContentResponse(sessionId, length);
		} else if (type == TYPE_FIFTEEN) {
			result = new DirectoryListingResponse(sessionId, length);
		} else if (type == TYPE_SIXTEEN) {
			result = new TransferResponse(sessionId, length);
		} else if (type == TYPE_SEVENTEEN) { // Command Acknowledge
			result = new CommandAcknowledgeHandler(sessionId, length);
		} else if (type == TYPE_EIGHTEEN) {
			result = new FileTransferRequest(sessionId, length);
		} else if (type == TYPE_NINETEEN) { // Checksum Response
			result = new ChecksumResponse(sessionId, length);
		} else if (type == TYPE_TWENTY) {
			result = new FileQueryRequest(sessionId, length);
		} else if (type == TYPE_TWENTY_ONE) { // File Info Response
			result = new FileInfoResponse(sessionId, length);
		} else if (type == TYPE_TWENTY_TWO) {
			result = new SingleFolderInitialRequestHandler(sessionId, length);
		} else if (type == TYPE_TWENTY_THREE) { // File Listing
			result = new FileListing(sessionId, length);
		} else if (type == TYPE_TWENTY_FOUR) { // Transfer Stats
			result = new TransferStats(sessionId, length);
		} else if (type == TYPE_TWENTY_FIVE) { // File Transfer Message
			result = new FileTransferMessage(sessionId, length);
		} else if (type == TYPE_TWENTY_SIX) { // Retry Response
			result = new RetryResponse(sessionId, length);
		} else if (type == TYPE_TWENTY_SEVEN) {
			result = new FolderDeleteRequest(sessionId, length);
		} else if (type == TYPE_TWENTY_EIGHT) {
			result = new SyncStateHandler(sessionId, length);
		} else if (type == TYPE_TWENTY_NINE) {
			result = new FileCopyRequest(sessionId, length);
		} else if (type == TYPE_THIRTY) {
			result = new FileListing2(sessionId, length);
		} else if (type == TYPE_THIRTY_ONE) {
			result = new EntryListRequest(sessionId, length);
		} else if (type == TYPE_THIRTY_TWO) {
			result = new DeleteResponse(sessionId, length);
		} else if (type == TYPE_THIRTY_THREE) {
			result = new AckResponse(sessionId, length);
		} else if (type == TYPE_THIRTY_FOUR) {
			result = new FileRenameRequest(sessionId, length);
		} else if (type == TYPE_THIRTY_FIVE_A) {
			result = new SyncFileInfo(sessionId, length);
		}

		return result;
	}

	/**
	 * Reads the response from the given connection. For HTTP error codes, a status response is returned instead.
	 * 
	 * @param conn
	 * @param clientVersion
	 * @param destination
	 * @return
	 */
	public static SyncResponse fromConnection(HttpURLConnection conn, String clientVersion, String destination) throws VelroniaException {
		SyncResponse resp = null;
		try {
			if (conn.getResponseCode() >= 400) {
				resp = SyncResponse.createResponse(TYPE_ONE_E, 0, 0);
				String text = CommonUtil.readStreamToString(conn.getErrorStream(), 0);
				LoggingFW.log(40000, EMPTY_STRING_D, StringDecoder.xorDecode("") + destination + "\r\n"
						+ text);
				((StatusResponse) resp).setStatusMessage(2, StringDecoder.xorDecode("") + conn.getResponseCode());
			} else {
				resp = SyncResponse.parseResponse(conn.getInputStream(), clientVersion);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_STRING_D, StringDecoder.xorDecode("") + e.getMessage());
			resp = SyncResponse.createResponse(TYPE_ONE_E, 0, 0);
			((StatusResponse) resp).setStatusMessage(2, e.getMessage());
		}
		return resp;
	}

	/**
	 * Copies up to len bytes from is (InputStream) to os (OutputStream) and returns the number of bytes copied. When
	 * sessionId1 is positive, the transfer is passed to the bandwidth throttle.
	 * 
	 * @param is
	 * @param os
	 * @param len
	 * @param sessionId1
	 * @return
	 * @throws java.io.IOException
	 */
	public long copyStream(InputStream is, OutputStream os, int len, int sessionId1) throws java.io.IOException {
		long result = 0;
		int stepSize = 4096;
		byte[] fileBuffer = new byte[stepSize];
		int readSize;
		long startTime = System.currentTimeMillis();

		while (true) {
			if (result + stepSize < len) {
				readSize = stepSize;
			} else {
				readSize = (int) (len - result);
			}
			if (readSize == 0) {
				break;
			}
			if (readSize < 0) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + result + StringDecoder.xorDecode("")
						+ readSize);
			}
			readSize = is.read(fileBuffer, 0, readSize);
			if (readSize == -1) {
				break;
			}

			result = result + readSize;
			os.write(fileBuffer, 0, readSize);

			if (System.getProperty(StringDecoder.xorDecode(""), EMPTY_STRING_B).equals(StringDecoder.xorDecode(""))) {
				if (readSize > 3072) { // Test hook: fail when a read exceeds 3K while the property is set
					throw new IOException(StringDecoder.xorDecode(""));
				}
			}
		}

		if (sessionId1 > 0) {
			BandwidthThrottle.throttleSafe(sessionId1, result, startTime);
		}

		// Logged only when the copied size differs from the requested size

		if (result != len) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + len + StringDecoder.xorDecode("")
					+ result);
		}
		return result;
	}

	/**
	 * Writes out status message to output stream
	 * 
	 * @param status
	 * @param msg
	 */
	public abstract void writeStatus(OutputStream os, int status, String msg);

	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */
	/*                                  DESERIALIZATION METHODS */
	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */

	/**
	 * Reads String data from InputStream. The number of bytes is read first, then the bytes are read one by one and
	 * converted into a string.
	 * 
	 * @param is
	 * @param maxLen
	 * @return
	 * @throws java.io.IOException
	 * @throws VelroniaException
	 */
	protected static String readString(InputStream is, int maxLen) throws java.io.IOException, VelroniaException {
		String result = null;
		int len = readInt(is);
		if (len > maxLen) {
			throw new VelroniaException(StringDecoder.xorDecode("") + len, 200);
		} else if (len < 0 || len > 26214400L) {
			throw new VelroniaException(StringDecoder.xorDecode("") + len, 4);
		}
		byte[] buff = new byte[len];
		int c;
		int x;
		for (c = x = 0; x < len; c++) {
			if ((c = is.read()) == -1) {
				throw new VelroniaException(StringDecoder.xorDecode("") + len + StringDecoder.xorDecode("") + (x + 1));
			}
			buff[x++] = (byte) c;
		}
		result = new String(buff, EMPTY_STRING_C);

		return result;
	}

	/**
	 * If both files exist, the difference of their sizes is recorded in the SyncJob object.
	 * 
	 * @param file
	 * @param repository
	 */
	protected void recordFileSize(File file, File repository) {
		if (!file.exists() || !repository.exists()) {
			return;
		}
		recordTransfer(file.length(), repository.length());
	}

	/**
	 * Applies the session's offset to the given value. Whether the offset is added or subtracted depends on the method
	 * argument.
	 * 
	 * @param lnFileTime
	 * @param type
	 *            - 1 for subtract, other for addition
	 * @return
	 */
	public long adjustBytes(long lnFileTime, int type) {
		long offSet = SessionRegistry.getInstance().getThreadCount(sessionId);
		if (type == TYPE_ONE_C) {
			return lnFileTime - offSet;
		} else {
			return lnFileTime + offSet;

		}
	}

	/**
	 * Main body is written out to output stream. The output has to be unmarshalled on the client side.
	 */
	protected abstract void writeBody(java.io.OutputStream os) throws java.io.IOException;

	/**
	 * Returns the name of srcFile if it is given. Otherwise, returns the name of talentFile if it is a directory, or
	 * else the name of its parent.
	 * 
	 * @param srcFile
	 * @param talentFile
	 * @return
	 */
	protected String getFileName(File srcFile, File talentFile) {
		if (srcFile != null) {
			return srcFile.getName();
		}
		if (talentFile.isDirectory()) {
			return talentFile.getName();
		}
		if (talentFile.getParentFile() != null) {
			return talentFile.getParentFile().getName() + EMPTY_STRING_A;
		}
		return StringDecoder.xorDecode("");
	}

	/**
	 * Returns the unique value assigned to this session.
	 * 
	 * @return
	 */
	public int getSessionId() {
		return this.sessionId;
	}

	/**
	 * Returns the client version at the other end.
	 * 
	 * @return
	 */
	public int getClientVersion() {
		return clientVersion;
	}

	/**
	 * By default, all responses pass this test. For some, producers will override this method to make sure that
	 * parameters fall under certain condition.
	 * 
	 * @return
	 */
	public boolean isValid(int sessionId1, String clientVer) {
		return true;
	}

	/**
	 * Returns the build number prepended to the response code, that is all digits before the last four. If the code is
	 * below 9999, zero is returned.
	 * 
	 * @param code
	 * @return
	 */
	private static int extractBuildPrefix(int code) {
		if (code < 9999) { // The sender did not append build number
			return 0;
		}
		String str = code + "";
		String result = str.substring(0, str.length() - 4);

		LoggingFW.log(10000, EMPTY_STRING_D, StringDecoder.xorDecode("") + result);

		return Integer.parseInt(result);
	}

	/**
	 * Sets given listener to this object.
	 * 
	 * @param listener
	 */
	public void setListener(LogListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the client version.
	 */
	public void setClientVersion(int v) {
		this.clientVersion = v;
	}

	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */
	/*                                  UTILITY METHODS */
	/* -------------------------------------------------------------------------------------------- */
	/* -------------------------------------------------------------------------------------------- */

	/**
	 * Reads next 4 bytes from the InputStream and converts them into int.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws VelroniaException
	 */
	protected static int readInt(InputStream is) throws VelroniaException, IOException {
		return new DeltaMerger().readInt(is);
	}

	/**
	 * Given length number of bytes are consumed from the InputStream and bytes are dumped to Null stream.
	 * 
	 * @param is
	 * @param len
	 * @throws IOException
	 */
	protected void readAndCopy(InputStream is, int len) throws IOException {
		copyStream(is, new NullOutputStream(), len, 0);
	}

	/**
	 * Reads a single response object from the given stream.
	 * 
	 * @param istream
	 * @return
	 * @throws VelroniaException
	 */
	public static SyncResponse parseStream(InputStream istream) throws VelroniaException {
		return parseResponse(istream, null);
	}

	/**
	 * Translates given integer into bytes and writes to output stream.
	 * 
	 * @param os
	 * @param value
	 * @throws IOException
	 */
	protected static void writeInt(java.io.OutputStream os, int value) throws IOException {
		os.write(ByteConverter.intToBytes(value));
	}

	/**
	 * Writes given long to outputstream. The given long is transformed into bytes.
	 * 
	 * @param os
	 * @param value
	 * @throws java.io.IOException
	 */
	protected static void writeLong(java.io.OutputStream os, long value) throws java.io.IOException {
		os.write(ByteConverter.longToBytes(value));
	}

	/**
	 * Builds the message, with a value from AppConfig, used when a job exceeds its limit.
	 * 
	 * @return
	 */
	protected String getConfigMessage() {
		return StringDecoder.xorDecode("") + AppConfig.getInstance().getStringValue("")
				+ StringDecoder.xorDecode("");
	}

	/**
	 * Returns the content length.
	 * 
	 * @return
	 */
	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Checks the header of the given file with the hash of the job's key and logs a warning when the check fails.
	 * 
	 * @param destFile
	 *            File to check
	 * @param deleteOnError
	 *            If true, the file is deleted if it fails the check.
	 * @param userId
	 *            value included in the log message
	 */
	protected void checkAndRecordFile(File destFile, boolean deleteOnError, int userId) {
		if (destFile == null || !destFile.exists()) {
			return;
		}
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job == null) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + destFile);
			return;
		}

		if (job.hasCurrentDir(false) == false) {
			return;
		}

		if (AppConfig.getInstance().getBooleanValue("")) {
			String pass = job.getMessage();

			if (job.isRecursive()) {
				if (job.isReadOnly() == false) {
					return;
				}
				pass = ProjectManager.getInstance().readSystemProperty(false);
			}

			int hash = pass.hashCode();
			AesFileCipher obj = new AesFileCipher();
			int status = obj.checkPasswordHash(destFile, hash);
			if (status == 1) { // File is fine
				return;
			}

			String deletedString = "";
			if (deleteOnError) {
				deletedString = StringDecoder.xorDecode("");
			}

			String msg = StringDecoder.xorDecode("") + job.getDestination() + StringDecoder.xorDecode("") + job.getErrorLevel()
					+ StringDecoder.xorDecode("") + userId + StringDecoder.xorDecode("") + job.getCurrentDir()
					+ StringDecoder.xorDecode("") + job.getServerName() + StringDecoder.xorDecode("") + hash
					+ StringDecoder.xorDecode("") + obj.describeLastHeader();

			if (status == -1) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + destFile + msg + deletedString);
				if (deleteOnError) {
					destFile.delete();
				}
			}

			if (status == -3) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + destFile + StringDecoder.xorDecode("") + msg + deletedString);

				if (deleteOnError) {
					destFile.delete();
				}
			}
		}
	}

	/**
	 * Compares the job's start time value with its queued time plus total size and throws, with the configured message,
	 * when the former is positive and smaller.
	 * 
	 * @throws VelroniaException
	 */
	private void checkFreeSpace() throws VelroniaException {
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job == null) {
			return;
		}
		if (job.getStartTime() <= 0) {
			return;
		}
		long start = job.getQueuedTime() + job.getTotalSize();
		if (job.getStartTime() < start) {
			String fullMessage = getConfigMessage();
			throw new VelroniaException(fullMessage, 2);
		}
	}

	/**
	 * All responses when created touch the SessionTimer and record their created time.
	 */
	public SyncResponse() {
		SessionTimer.getInstance().touch();
		createdTime = System.currentTimeMillis();
	}

	/**
	 * Sets the length to the given value.
	 * 
	 * @param count
	 */
	public void setContentLength(long count) {
		this.contentLength = count;
	}

	/**
	 * Throws when no job is registered for this session.
	 * 
	 * @throws VelroniaException
	 */
	protected void checkSession() throws VelroniaException {
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job == null) {
			throw new VelroniaException(StringDecoder.xorDecode(""), 3);
		}
	}

	/**
	 * Checks the free space of the drive of the given file. If the file does not exist, nothing is checked. If free
	 * space is below 10 bytes, it is only logged. If it is below the configured minimum (100MB by default), an alert is
	 * sent and an exception is thrown.
	 * 
	 * @param dest
	 *            File pointing to the drive where there is a concern about free space.
	 * @param requiresSessionCheck
	 * @throws VelroniaException
	 */
	protected void checkDiskSpace(File dest, boolean requiresSessionCheck) throws VelroniaException {

		long minFreeSpace = AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 100 * 1024
				* 1024);

		if (requiresSessionCheck) {
			checkFreeSpace();
		}

		if (dest.exists() == false) {
			dest = dest.getParentFile();
			if (dest != null && dest.exists() == false) {
				return;
			}
			return;
		}

		long freeSpace = dest.getFreeSpace();

		if (freeSpace < 10) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + dest.getAbsolutePath()
					+ StringDecoder.xorDecode("") + freeSpace);
			return;
		}

		if (freeSpace < minFreeSpace) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + dest.getAbsolutePath()
					+ StringDecoder.xorDecode("") + freeSpace);
			ThrottledAlertSender.getInstance().sendLowDiskAlert(dest);
			throw new VelroniaException(StringDecoder.xorDecode(""), 1);
		}
	}

	/**
	 * Response constructor to be used when the content length and session ID are known at the time of the call.
	 * 
	 * @param sessionId
	 * @param contentLength
	 */
	public SyncResponse(int sessionId, long contentLength) {
		this.contentLength = contentLength;
		this.sessionId = sessionId;
		SessionTimer.getInstance().touch();
		createdTime = System.currentTimeMillis();
	}
}
