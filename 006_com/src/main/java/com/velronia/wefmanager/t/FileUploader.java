/*
 * Sends a local file to a server over HTTP in chunks, and sends two form posts around the
 * transfer: fetching a file list and reporting that an upload is complete. uploadFileInChunks gets
 * the chunk count from countChunks. For each chunk it opens a new connection and writes a binary
 * header (version, part number, total parts, byte count, session id, and an optional hex digest),
 * then the chunk bytes. It then reads a ServerResponse, whose result code decides whether to
 * continue, retry or stop. fetchItems and sendUploadCompletion build their form fields with
 * buildRequestParams. The chunk size is read from a system property at each use.
 */
package com.velronia.wefmanager.t;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.StreamUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.client.FileEntry;
import com.velronia.wefmanager.client.LoginCredentials;
import com.velronia.wefmanager.client.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileUploader {

	/**
	 * The value is read again on every call, and the chunk offsets and the last-chunk length
	 * depend on it, so the property must not change during an upload. 1024 * 1024 = 1048576 bytes
	 * is the default passed to parseLong.
	 */
	private long getChunkSize() {
		return FileUtils.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 1024 * 1024);
	}
	
	private static final String EMPTY = "";
	
	/**
	 * Returns true when all chunks were sent, when the upload was aborted, or when result -4
	 * carries the expected message prefix. Returns false on a counting error, an IOException,
	 * result 2, or result -4 without that prefix. subrangeBytes skips that many leading bytes: a 5
	 * MiB file with subrangeBytes of 2 MiB and 1 MiB chunks sends three chunks, starting at 2, 3
	 * and 4 MiB.
	 */
	public boolean uploadFileInChunks(UploadAbortable se, File inFile, String toURL, String uploadSessionID, long subrangeBytes, StringBuffer blocks, String url, boolean checksumAnalyticsEnabled) {
		long sourceFileSize = inFile.length();
		final int totalChunks = countChunks(inFile, subrangeBytes);
		
		// Matches the same adjustment in countChunks, so the last-chunk length counts only the
		// bytes after the skipped prefix.
		if (subrangeBytes > 0) {
			sourceFileSize = sourceFileSize - subrangeBytes;
		}

		
		if (totalChunks < 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		int chunkCount = 0;
		String result;
		int retries = 0;
		
		// The loop index can be moved back by one on a -8 retry, so the same part is sent again.
		for (int i = chunkCount; i < totalChunks ; i++) {
			
			if (se.isUploadAborted()) {
				break;
			}
			
			// A new client and connection for each chunk; each chunk's answer is read before the
			// next chunk is sent.
			final HttpClient httpClient = new HttpClient(url);

			try {
				int bytesToRead = (int) getChunkSize();
				
				// For the last chunk, bytesToRead will be less than the chunk size
				if (i == totalChunks - 1) {
					// Example: 2.5 MiB left with 1 MiB chunks gives three chunks, and for i = 2
					// this is 2.5 MiB - 2 MiB = 0.5 MiB.
					bytesToRead = (int)(sourceFileSize-(bytesToRead*i));
				}
				
				final HttpURLConnection connection = httpClient.openConnectionWithType(toURL, 1);
				final OutputStream ops = connection.getOutputStream();

				int version = 1;
				if (checksumAnalyticsEnabled) {
					version = 2;
				}

				StreamUtil.writeInt(ops, version);    // 1. Version
				StreamUtil.writeInt(ops, i + 1);          // 2. "Part 1 of x" i = 0
				StreamUtil.writeInt(ops, totalChunks);    // 3. "part of 10"  
				StreamUtil.writeInt(ops, bytesToRead);     // 4. "Number of bytes to be uploaded
				StreamUtil.writeString(ops, uploadSessionID); // 5. upload session id
				
				// File offset of this chunk: with 1 MiB chunks, i = 3 and subrangeBytes 100, it is
				// 3 * 1048576 + 100 = 3145828.
				long chunkPosition = i * getChunkSize() + subrangeBytes;
				
				if (checksumAnalyticsEnabled) {
					// Checksum of the chunk
					ByteArrayOutputStream  bos = new ByteArrayOutputStream(bytesToRead);
					// The chunk is read into memory once for the digest and copied from the file
					// again below; the digest has to be written after the session id and before
					// the content.
					FileUtils.copyRange(inFile, bos, chunkPosition, chunkPosition + bytesToRead, null);
					String encodedMD5Sum = HashUtil.toHex(HashUtil.digestBytes(bos.toByteArray()));
					StreamUtil.writeString(ops, encodedMD5Sum);  // 6. checksum

					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + encodedMD5Sum + StringDecoder.decode("") + (i+1));
				}
				
				
				// Fill in the content
				long countWritten = FileUtils.copyRange(inFile, ops, chunkPosition, chunkPosition + bytesToRead, se);
				
				LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + countWritten + StringDecoder.decode(""));

				// Reading the reply finishes this chunk's request; its result code is handled
				// before the loop goes on.
				result = FileUtils.readString(connection.getInputStream());
				ServerResponse sr = new ServerResponse(result);
				// Result -4 ends the upload. If the message has the expected prefix, the file path
				// and the message minus its first four characters are added to blocks and the
				// method returns true; otherwise it returns false.
				if (sr.getResultCode() == -4) {
					final String msg = sr.getMessage(); 
					LoggingFW.log(40000, this, StringDecoder.decode("") + inFile.getAbsolutePath() + "" + msg);
					
					if (msg.startsWith(StringDecoder.decode(""))) {
						blocks.append(inFile.getAbsolutePath()).append(StringDecoder.decode("")).append(msg.substring(4)).append("\r\n");
						return true;
					}

					ops.close();
					return false;
				} else if (sr.getResultCode() == 2) {
					final String msg = sr.getMessage(); 
					LoggingFW.log(40000, this, StringDecoder.decode("") + inFile.getAbsolutePath() + "" + msg);
					ops.close();
					return false;
				} else if (sr.getResultCode() == 11) {
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + (i+1) + StringDecoder.decode(""));
					retries = 0;
				} else if (sr.getResultCode() == -8) {
					LoggingFW.log(10000, this, StringDecoder.decode(""));
					if (retries < 5) {
						retries++;
						i--;
					}
				} else {
					// Any other result code is only logged, and the upload goes on with the next
					// chunk.
					LoggingFW.log(20000, this, StringDecoder.decode("") + sr.getResultCode());
				}
				
				ops.flush();
				ops.close();
				
			} catch (IOException e) {
				// An I/O failure on any chunk stops the whole upload.
				LoggingFW.log(40000, this, e.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null for a null or empty cabPk and the file list when the result code is 4; any
	 * other code is thrown as an exception that carries the code.
	 */
	public List<FileEntry> fetchItems(LoginCredentials lc, String toURL, String cabPk, String sortBy, String sortOrder) throws IOException, VelroniaException {
		if (cabPk == null || cabPk.length() == 0) {
			return null;
		}

		// Compose
		final HttpClient httpClient = new HttpClient(toURL);
		// Uses action 4, and success is result code 4; credentials are not put in the form fields.
		final Map<String, String> p = buildRequestParams(4, false, lc);
		p.put(StringDecoder.decode(""), cabPk + StringDecoder.decode(""));
		p.put(StringDecoder.decode(""), (sortBy == null ? EMPTY : sortBy));
		p.put(StringDecoder.decode(""), (sortOrder == null ? EMPTY : sortOrder));
		
		// Posts to the server URL taken from the credentials; toURL is used only to build the
		// client.
		final String s = httpClient.postFormTextWithCharset(lc.getServerUrl(true), p, "");  
		// Get Server response
		
		LoggingFW.log(10000, EMPTY, s);
		ServerResponse sr = new ServerResponse(s);

		if (sr.getResultCode() == 4) {
			return sr.getFileList();
			
		} else {
			throw new VelroniaException(StringDecoder.decode(""), sr.getResultCode());
		}
	
	}	

	/**
	 * Every map holds one fixed field plus the action number as text. User id and password are
	 * added only when addUserId is true, and then lc must be non-null.
	 */
	public Map<String, String> buildRequestParams(final int action, final boolean addUserId, final LoginCredentials lc) {
		Map<String, String> params = new HashMap<String, String>();
		if (addUserId) {
			params.put(StringDecoder.decode(""), lc.getUserId());
			params.put("", lc.getPassword());
		}

		params.put(StringDecoder.decode(""), StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), action + "");

		return params;
	}

	/**
	 * Sends action 12 without credentials (lc is null) and treats result 12 as success; any other
	 * code or an IOException is logged and gives false. relativePath must be non-null.
	 */
	public boolean sendUploadCompletion(File inFile, String toURL, String cabPk, String relativePath, String url) {
		// remove file name from the destination path
		if (relativePath.endsWith(inFile.getName())){
			// Removes the file name and the one character before it: "a/b/c.txt" with file c.txt
			// becomes "a/b".
			relativePath = relativePath.substring(0, relativePath.length() - (inFile.getName().length() + 1));
		}
		
		// Compose
		final HttpClient httpClient = new HttpClient(url);

		final Map<String, String> p = buildRequestParams(12, false, null);
		p.put(StringDecoder.decode(""), cabPk + StringDecoder.decode(""));
		p.put(StringDecoder.decode(""), relativePath);
		p.put(StringDecoder.decode(""), inFile.getName());

		try {
			final String s = httpClient.postFormTextWithCharset(toURL, p, "");
			// Get Server response
			LoggingFW.log(10000, EMPTY, s);
			ServerResponse sr = new ServerResponse(s);
			if (sr.getResultCode() == 12) {
				return true;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sr.getPayloadText());
				return false;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Count number of chunks in the given file - note that with a very large file, chunks may exceed counting max
	 * @param file File to read. Assumed that it exists. No validation performed
	 * @param subrangeBytes number of leading bytes to skip
	 * @return -1 to indicate an error condition; otherwise a positive number indicating number of chunks 
	 */
	private int countChunks(File file, long subrangeBytes) {
		long chunkSize = getChunkSize();
		long fileSize = file.length();
		
		if (subrangeBytes > 0) {
			fileSize = fileSize - subrangeBytes;
		}
		
		// Rounds up: a 2.5 MiB remainder with 1 MiB chunks gives 2 with 0.5 MiB left over, so
		// count becomes 3. A zero remainder gives 0 chunks, and then the upload loop sends
		// nothing.
		long count = fileSize / chunkSize;
		long rest = fileSize % chunkSize;
		
		if (rest > 0) {
			count += 1;
		}
		
		// The count is limited to the int range because the loop index and the header fields are
		// ints.
		if (count > Integer.MAX_VALUE) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1;
		}
		
		return (int) count;
	}
}
