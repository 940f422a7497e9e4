/*
 * Sends a public link package to the server in one cookie-based session. The package is saved to a
 * staging file, a session is negotiated, and the staging file is uploaded. Unless the box is in
 * receive mode, each selected path is uploaded next, with directories zipped first. The session is
 * then closed with the expiry and mode settings. Files travel in 1 MiB chunks, one HTTP request
 * per chunk. Paths under a backup profile's locations can be skipped after a server check or
 * passed through AesFileCipher before sending, and progress flows to a ProgressListener as
 * percentages.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.callbacks.FileAcceptor;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.DataStreams;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.util.PublicLinkPackage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncBoxUploader {

	/**
	 * Supplies the endpoint base and request parameters; when null, the profile-based skipping and
	 * cipher steps are bypassed.
	 */
	private ConnectionInfo apiConfig;

	/**
	 * The saved package from prepareStagingFile; decryptIfNeeded leaves it untouched, and execute
	 * deletes it at the end.
	 */
	private File stagingFile;

	/**
	 * Counts the non-excluded paths handled so far, failed ones included; reportProgress treats
	 * each as one completed slice of the bar.
	 */
	private int processedCount;

	/** The public link package being uploaded */
	private PublicLinkPackage boxConfig;

	/** Ongoing session id between the client and server */
	private String sessionId = null;

	private ProgressListener progressListener;

	/**
	 * 
	 * @param boxConfig	A serializable configuration object for the current syncbox being uploaded
	 * @param progressListener	Used to update the GUI progress views
	 * @param apiConfig Connection settings used to reach the server
	 */
	public SyncBoxUploader( PublicLinkPackage boxConfig, ProgressListener progressListener, ConnectionInfo apiConfig ) {
		this.boxConfig = boxConfig;
		this.progressListener = progressListener;
		this.apiConfig = apiConfig;
	}

	/**
	 * The order matters because negotiateSession stores the cookie that every later HttpClient is
	 * built with, including those used for exclusion checks.
	 */
	public void execute() throws IOException {
		prepareStagingFile();
		negotiateSession();
		uploadStagingFile();

		// The selected paths are only uploaded when the box is not in receive mode
		if( !boxConfig.getReceiveMode() ) {
			// The count holds only failed paths; files the server rejected with the recognised
			// prefix are reported through uploadMsg and counted as successes.
			int codeFiles = uploadAllPaths();
			if( codeFiles > 0 ) LoggingFW.log( 40000, this, unnamed.F.c("") + codeFiles + unnamed.F.c("") );
		}

		finishSession();
		deleteStagingFile();
		progressListener.onProgress( 100 );
		progressListener.onProgress( 1000 );
	}

	/**
	 * Uploads a single file to the server in chunks.
	 * @param file	The file to upload
	 * @param uploadMsg	Collects messages about files the server rejected
	 * @param progressListener	Notified after every chunk
	 * @param decryptFileName	Name sent to the server, the file's own name if null
	 * @return false if the upload failed
	 */
	public boolean uploadFile( File file, StringBuffer uploadMsg, FileAcceptor progressListener, String decryptFileName ) {
		// startOffset stays 0 here, so every upload starts at byte 0 and size equals the length of
		// the file being sent.
		long startOffset = 0;
		// Byte counts and content come from the possibly ciphered copy, while the name sent and
		// the progress callback use the original file.
		File source = decryptIfNeeded( file );
		if( decryptFileName == null ) decryptFileName = file.getName();

		final long totalLength = source.length();
		int totalChunks = countChunks( source, startOffset );
		final long size = ( startOffset > 0 ? totalLength - startOffset : totalLength ); // Remaining size to be sent from startOffset to end (i.e. file size for a normal upload)
		// A negative count means countChunks found more chunks than an int holds.
		if( totalChunks < 0 ) { 
			LoggingFW.log( 40000, this, unnamed.F.c("") );
			return false;
		}

		final long chunkSize = getChunkSize();
		int currentChunk = 0;

		while( currentChunk < totalChunks ) {
			HttpClient http = new HttpClient( sessionId );
			try {
				int thisChunkSize = (int) chunkSize;
				// Only the last chunk is shorter; for a 2,621,440-byte file there are 3 chunks,
				// and the last is 2,621,440 − 2 × 1,048,576 = 524,288 bytes. An empty file yields
				// 0 chunks, so no request is sent and true is returned.
				if( currentChunk == totalChunks - 1 ) thisChunkSize = (int) ( size - (long) currentChunk * thisChunkSize );

				final HttpURLConnection conn = http.openConnection2( buildEndpointUrl()  + unnamed.F.c(""), HttpClient.BODY_BINARY );
				final OutputStream out = conn.getOutputStream();
				// Each request starts with a header: a constant 1, the 1-based chunk number, the
				// chunk total, this chunk's byte count and the file name. The raw bytes of the
				// range follow.
				DataStreams.writeInt( out, 1 );
				DataStreams.writeInt( out, currentChunk + 1 );
				DataStreams.writeInt( out, totalChunks );
				DataStreams.writeInt( out, thisChunkSize );
				DataStreams.writeString( out, decryptFileName );

				// For chunk index 2 of that file the range is 2,097,152 to 2,621,440.
				long sOffset = startOffset + currentChunk * getChunkSize();
				long eOffset = sOffset + thisChunkSize;
				long bytesSent = CommonUtil.copyRange( source, out, sOffset, eOffset, null );
				LoggingFW.log( 10000, this, unnamed.F.c("") + bytesSent + unnamed.F.c("") );
				final String response = CommonUtil.readString( conn.getInputStream() );

				ServerResponseReader sr = new ServerResponseReader( response );
				int resultCode = sr.getResultCode();
				final String resMessage = sr.getServerMessage();
				// Code -4 means the server refused the file and stops the upload. A message with
				// the recognised prefix has its first four characters dropped, the rest is
				// appended to uploadMsg, and true is returned. Any other -4 message returns false.
				if( resultCode == -4 ) {
					LoggingFW.log( 40000, this, unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c("") + resMessage );
					if( resMessage.startsWith( unnamed.F.c("") ) ) {
						uploadMsg.append( file.getAbsolutePath() ).append( unnamed.F.c("") ).append( resMessage.substring( 4 ) ).append( "\r\n" );
						return true;
					}
					return false;
				}

				out.flush();
				out.close();

			} catch( IOException e ) {
				LoggingFW.log( 40000, this, e.getMessage() );
				return false;
			}

			currentChunk++;
			// The count reported is chunks done times chunk size.
			progressListener.accept( file, currentChunk * chunkSize, chunkSize, currentChunk, false );
		}

		return true;
	}

	/**
	 * Returns the file unchanged when there is no config, when it is the staging file, or when the
	 * profile is missing or has no key. Otherwise the cipher output goes to a temp file deleted on
	 * JVM exit, and any Throwable falls back to the original file.
	 */
	private File decryptIfNeeded( File file ) {
		if( apiConfig == null ) {
			return file;
		}
		if( file.equals( stagingFile ) ) {
			return file;
		}

		// Profiles are looked up by the config's password value.
		BackupProfile profile = ProfileRegistry.getProfile( apiConfig.getPassword() );
		if( profile == null ) {
			return file;
		}

		String encryptionKeyHash = profile.getEncryptionKey();
		if( encryptionKeyHash == null || encryptionKeyHash.isEmpty() ) {
			return file;
		}

		AesFileCipher cipher = new AesFileCipher();
		try {
			File tmpFile = AppEnvironment.getInstance().createTempFileDeleteOnExit( unnamed.F.c("") );
			cipher.processFile( file, tmpFile, encryptionKeyHash, true );
			return tmpFile;
		} catch( Throwable t ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + file.getName() + unnamed.F.c("") + t.getMessage() );
			return file;
		}
	}

	/**
	 * Calculates how many chunks needed for a upload of a file starting at a given offset
	 */
	private int countChunks( File f, long startOffset ) {
		// Figure out the total number of chunks required for a file on local disk
		long incrementBy = getChunkSize();

		// Remaining size to be sent from startOffset to end (i.e. file size for a normal upload)
		long sz = f.length(); 
		if( startOffset > 0 ) sz -= startOffset;

		// Ceiling division: 2,621,440 / 1,048,576 gives 2 with a remainder, so 3 chunks.
		long r = sz / incrementBy;
		if( sz % incrementBy > 0 ) r++;
		if( r > Integer.MAX_VALUE ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") );
			return -1;
		}
		return (int) r;
	}

	/**
	 * Every request in the session posts to this URL; the chunk upload appends a further suffix.
	 */
	private String buildEndpointUrl() {
		return apiConfig.getLogin() + unnamed.F.c("");
	}

	private void prepareStagingFile() {
		// Reporting 1 shows that the upload has started before any network call.
		stagingFile = boxConfig.savePackage();
		progressListener.onProgress( 1 );
	}

	private Map<String, String> buildRequestParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put( unnamed.F.c(""), apiConfig.getPassword() );
		params.put( "", apiConfig.getServerUrl() );
		return params;
	}

	private void reportProgress(double completion){
		int size = boxConfig.getFiles().size();
		// An empty path list returns early, which avoids dividing by zero.
		if(size == 0) return;
		int everyStep = 100 / size;
		completion = everyStep * completion / 100;
		// With 3 paths each slice is 33; the second path at 50% gives 33 × 1 + 33 × 50 / 100 =
		// 49.5, reported as 49.
		int overallCompletion = (int) ( everyStep * processedCount + completion );
		progressListener.onProgress( overallCompletion );
	}

	private int uploadAllPaths() {
		int exceptions = 0;
		final List<String> files = boxConfig.getFiles();
		final StringBuffer uploadMsg = new StringBuffer();
		final FileAcceptor uploadListener = new FileAcceptor() {
			@Override
			public boolean accept( File file, long count, long chunkSize, int paramInt, boolean fileAlreadyExists ) {
				if( count > 0 ) {
					long totalSize = file.length();
					double completion = 100 * ((double) count/ (double ) totalSize );
					reportProgress( completion );
				}
				return true;
			}
		};

		for( String path : files ) {
			final File item = new File( path );

			// The exclusion check can post one request per matching profile location.
			if( !isExcluded( item ) ) {
				if( item.isDirectory() ) {
					// The sidecar file only supplies the name sent for the zipped folder.
					File zip = PublicLinkPackage.getSidecarFile( item );
					// Upload this folder as a zip file
					try {
						File staging = AppEnvironment.getInstance().createTempFileDeleteOnExit( unnamed.F.c("") );
						LoggingFW.log( 20000, this, unnamed.F.c("") + staging.getAbsolutePath() );
						ArchiveUtils.zipDirectory( item.getAbsolutePath(), staging.getAbsolutePath() );
						// Upload the zipped file
						boolean isUploaded = uploadFile( staging, uploadMsg, uploadListener, zip.getName() );
						if( !isUploaded ) exceptions++;
						// The temp zip is deleted after the attempt, whether it succeeded or not;
						// if zipping throws, it is left for delete-on-exit.
						staging.delete();
					} catch( Exception e ) {
						exceptions++;
						LoggingFW.log( 40000, this, unnamed.F.c("") + item + unnamed.F.c("") + e.getMessage() );
					}
				} else {
					// Upload as single file
					boolean isUploaded = uploadFile( item, uploadMsg, uploadListener, null );
					if( !isUploaded ) exceptions++;
				}

				// This runs whether or not the upload succeeded, so the progress slices keep
				// advancing.
				processedCount++;
			}
		}
		return exceptions;
	}
	
	private long getChunkSize() {
		return 1024 * 1024;
	}

	private boolean isExcluded( File file ) {
		if( apiConfig == null ) {
			return false;
		}

		BackupProfile profile = ProfileRegistry.getProfile( apiConfig.getPassword() );
		if( profile == null ) {
			return false;
		}

		for( FolderEntry location : profile.getLocations() ) {
			// The test is a plain string prefix on absolute paths, and the first location whose
			// server check returns code 3 excludes the file.
			if( file.getAbsolutePath().startsWith( location.getBasePath() ) ) {
				if( verifyRemoteFile( file, profile, location ) ) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean verifyRemoteFile( File file, BackupProfile profile, FolderEntry location ) {
		final HttpClient http = new HttpClient( sessionId );
		final Map<String, String> params = new HashMap<String,String>();

		params.put( unnamed.F.c(""), unnamed.F.c("") );
		params.put( unnamed.F.c(""), "" + profile.getProfileId() );
		params.put( unnamed.F.c(""), location.getName() );
		params.put( unnamed.F.c(""), location.relativeTo( file ) );
		params.put( unnamed.F.c(""), "" + file.length() );
		// The key is sent only as its Java String hash, or as a fixed value when the profile has
		// no key.
		params.put( unnamed.F.c(""), profile.getEncryptionKey() == null || profile.getEncryptionKey().isEmpty() ? "" : "" + profile.getEncryptionKey().hashCode() );

		String url = buildEndpointUrl();
		try {
			final String response = http.postText( url, params, "" );

			// Gather the status message from the server and process accordingly
			ServerResponseReader sr = new ServerResponseReader( response );
			String resMessage = sr.getServerMessage();
			LoggingFW.log( 20000, this, unnamed.F.c("") + resMessage );

			// Only result code 3 excludes the file; any other code, or an IOException below, lets
			// it be uploaded.
			if( sr.getResultCode() != 3 ) return false;

			return true;
		} catch( IOException e ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + e.getMessage() );
			return false;
		}
	}
	
	private void finishSession() throws IOException {
		final HttpClient http = new HttpClient( sessionId );

		final Map<String, String> map = new HashMap<String, String>();
		map.put( unnamed.F.c(""), unnamed.F.c("") );
		map.put( unnamed.F.c(""), boxConfig.getExpiryMillis() + "" );
		// The mode flag gets one of two values depending on receive mode.
		map.put( unnamed.F.c(""), boxConfig.getReceiveMode() ? "" : unnamed.F.c("") );
		final String response = http.postText( buildEndpointUrl(), map, "" );

		// Inspect the result code, act accordingly
		ServerResponseReader sr = new ServerResponseReader( response );
		String resMessage = sr.getServerMessage();
		LoggingFW.log( 20000, this, unnamed.F.c("") + resMessage );
		// A code 2 reply carries a message that is forwarded to the GUI listener.
		if( sr.getResultCode() == 2 ) {
			progressListener.onMessage( resMessage );
		}
	}

	private void negotiateSession() throws IOException {
		final HttpClient http = new HttpClient( sessionId );

		final Map<String, String> map = buildRequestParams();
		final String response = http.postText( buildEndpointUrl(), map, "" );
		// The cookie must be captured here, since each later request builds a new HttpClient from
		// sessionId.
		sessionId = http.getCookie();  // Remember session between calls

		// Inspect the result code, act accordingly
		ServerResponseReader sr = new ServerResponseReader( response );
		// The payload is only logged; the result code is not checked, so a failed negotiation
		// still proceeds to the uploads.
		String s = sr.getPayload();
		LoggingFW.log( 20000, this, unnamed.F.c("") + s );
	}

	private void deleteStagingFile() {
		stagingFile.delete();
	}

	private void uploadStagingFile(){
		final StringBuffer uploadMsg = new StringBuffer();
		final FileAcceptor uploadListener = new FileAcceptor() {
			@Override
			public boolean accept( File f, long numBytes, long chunkSize, int paramInt, boolean overwrite ) {
				return true;
			}
		};

		// The listener ignores progress, and both the boolean result and any rejection message are
		// discarded.
		uploadFile( stagingFile, uploadMsg, uploadListener, "" );
	}
}
