package com.velronia.wefmanager.upload;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.DataStreams;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.client.RemoteFile;
import com.velronia.wefmanager.client.SessionToken;
import com.velronia.wefmanager.client.XmlResponseReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  This class encapsulates functionality related to uploading files to the server. 
 */
public class FileUploader {
	
	/**
	 * Uploads the file to the server. If the file is large, then the file is uploaded in chunks. 
	 * 
	 * @param abortIndicator the class that will let this class know if uploading a file should be aborted. 
	 * @param fileToUpload the file that needs to be uploaded. The file is assumed to be at a place that this process has access.
	 * @param urlStr the URL to upload the file to. 
	 * @param fullRemoteFilePath the full path of the file on the server 
	 * @param offset where to start in the local file in order to begin reading the file. 
	 * @param resultWriter to indicate which files errored out. If this method returns true, then this 
	 * writer object will be inspected for error files. 
	 * 
	 * @return true if this method is able to initiate uploading of a file e.g. it is able to quickly talk with the server. 
	 * 			Uploading errors are communicated via the resultWriter. false is returned only when this method is not able to initiate 
	 * uploading of the file e.g. while opening the file or connection the server. 
	 */
	public boolean uploadFileInChunks(UploadAbortCheck abortIndicator, File fileToUpload, String urlStr, 
			String fullRemoteFilePath, long offset, StringBuffer resultWriter, String userAgent) {

		long fileSizeFinal = fileToUpload.length();
		int chunks = countChunks(fileToUpload, offset);
		long fileSize = offset > 0 ? fileSizeFinal - offset : fileSizeFinal;
		
		if (chunks < 0) {
			LoggingFW.log(40000, this, unnamed.I.C(""));
			return false;
		}

		// just upload a predetermined size each time 
		for (int i = 0; i < chunks; i++) {
			if (abortIndicator.isUploadAborted()) {
				return true;
			}
			
			// start transferring the file
			HttpFetcher hf = new HttpFetcher(userAgent);
			try {
				long chunkSize = getChunkSize();
				chunkSize = i == (chunks - 1) ? (fileSize - (chunkSize * i)) : chunkSize;
				HttpURLConnection httpc = hf.openConnectionWithMethod(urlStr, 1);

				OutputStream os = httpc.getOutputStream();
				
				// chunk header: marker, chunk number, chunk count, chunk size and remote path
				DataStreams.writeInt(os, 0x01);
				DataStreams.writeInt(os, (i + 1));
				DataStreams.writeInt(os, chunks);
				DataStreams.writeInt(os, (int) chunkSize);
				DataStreams.writeString(os, fullRemoteFilePath);

				// now write bytes
				long offset1 = (long) (i * getChunkSize()) + offset ;
				long offset2 = offset1 + chunkSize;
				long bytesTransferred = FileUtil.copyRange(fileToUpload, os, offset1, offset2, abortIndicator);
				LoggingFW.log(10000, this, unnamed.I.C("") + bytesTransferred + unnamed.I.C(""));

				// see if we got something in the response
				String res = FileUtil.readStream(httpc.getInputStream());

				XmlResponseReader xrr = new XmlResponseReader(res);
				
				// something is wrong
				if (xrr.getIntValue() == -4) {
					String message = xrr.getStringValue();
					LoggingFW.log(40000, this, unnamed.I.C("") 
							+ fileToUpload.getAbsolutePath() + "" + message);
					if (message.startsWith(unnamed.I.C(""))) {
						// a file level error is reported through the result writer
						resultWriter.append(fileToUpload.getAbsolutePath()).append(unnamed.I.C("")).append(message.substring(4))
						.append("\r\n");
						return true;
					} else {
						os.close();
						return false;
					}
				} else if (xrr.getIntValue() == 2) {
					String message = xrr.getStringValue();
					LoggingFW.log(40000, this, unnamed.I.C("") 
							+ fileToUpload.getAbsolutePath() + "" + message);
					os.close();
					return false;
				}
				
				
				
				// close the stream, we no longer need it.
				os.flush();
				os.close(); 
			} catch (IOException iox) {
				LoggingFW.log(40000, this, iox.getMessage());
				return false;
			}
		}
		return true; 
	}

	/**
	 * Returns all files in the supplied folder. It is able to extract the file 
	 * names from inside the zip files.  
	 *  
	 *  
	 * @param st the token used to authenticate with the server. 
	 * @param folder the folder on the server to be listed. 
	 * 
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public List<RemoteFile> fetchRemoteList(SessionToken st, String folder, String pattern, String sort, String userAgent)
	throws IOException, VelroniaException {
		
		if (folder == null || folder.length() == 0) {
			return null;
		}

		HttpFetcher fetcher = new HttpFetcher(userAgent);
		
		Map<String, String> parms = buildRequestParams(4, false, st);
		parms.put(unnamed.I.C(""), folder + unnamed.I.C(""));
		parms.put(unnamed.I.C(""), pattern == null ? "" : pattern + "");
		parms.put(unnamed.I.C(""), sort == null ? "" : sort + "");
	    
	    String queryResponse = fetcher.postFormText(st.getServerUrl(true), parms, "");
	    LoggingFW.log(10000, this, queryResponse);

	    // parse the response
	    XmlResponseReader xrr = new XmlResponseReader(queryResponse);
	    if (xrr.getIntValue() != 4) {
	    	throw new VelroniaException(unnamed.I.C(""), xrr.getIntValue());
	    }

	    // Otherwise, process the list.
	    List<RemoteFile> al = xrr.parseEntries();
	    return al;
	}
	

	
	
	/**
	 * Deletes the supplied file on the server
	 * 
	 * @param localFile the file that needs to be deleted
	 * @param urlStr the URL of the server. 
	 * @param sessionId the session ID
	 * @param remoteFile the remote file that needs to be deleted. 
	 * 
	 * @return true if remote file is deleted. 
	 */
	public boolean deleteRemoteFile(File localFile, String urlStr, String sessionId, String remoteFile, String userAgent) { 
		
		if (remoteFile.endsWith(localFile.getName())) {
			remoteFile = remoteFile.substring(0, remoteFile.length() - (localFile.getName().length() + 1));
		}
		
		HttpFetcher hf = new HttpFetcher(userAgent);
		Map<String, String> parms = buildRequestParams(12, false, null);
		parms.put(unnamed.I.C(""), sessionId + unnamed.I.C(""));
		parms.put(unnamed.I.C(""), remoteFile);
		parms.put(unnamed.I.C(""), localFile.getName());
		
		try {
			String queryResponse = hf.postFormText(urlStr, parms, "");
			LoggingFW.log(10000, this, queryResponse);

		    // parse the response
		    XmlResponseReader xrr = new XmlResponseReader(queryResponse);
		    if (xrr.getIntValue() == 12) {
		    	return true;
		    } else {
		    	LoggingFW.log(40000, this, unnamed.I.C("") + xrr.getNodeText());
		    }
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
		return false;
	}

	
	/**
	 * Chunk size that will be uploaded to the server. 
	 * 
	 * @return the chunk size in bytes
	 */
	private long getChunkSize() {
		return 1024 * 1024; // 1 MB
	}

	/**
	 * Counts how many chunks of pre-determined size will be sent to the server. 
	 * 
	 * @param f the file to be sent
	 * @param startPosition where reading of the file begins
	 * @return the number of chunks, or -1 if there are too many
	 */
	private int countChunks(File f, long startPosition) {
		long chunkSize = getChunkSize();
		long length = f.length(); 
		
		long length1= startPosition > 0 ? length - startPosition : length;
		long chunks = length1 / chunkSize;
		chunks = length1 % chunkSize > 0 ? chunks + 1 : chunks;
		if (chunks > Integer.MAX_VALUE) {
			// log a message. 
			LoggingFW.log(30000, this, unnamed.I.C(""));
			return -1;
		}		
		return (int) chunks;
	}


	/** Builds a map to be sent on the wire that will establish the session. 
	 * 
	 * @param st session token
	 * @return the request parameters
	 */
	public Map<String, String> buildRequestParams(int requestType, boolean wrapAuthInfoInXml, SessionToken st) {
		
		Map<String, String> parms = new HashMap<String, String>();
		if (wrapAuthInfoInXml) {
			parms.put(unnamed.I.C(""), 		st.getAuthValue());
			parms.put("", 		st.getCredentialValue());
		}
		parms.put(unnamed.I.C(""), unnamed.I.C(""));
		parms.put(unnamed.I.C(""),  requestType + "");
		return parms;
	}

}
