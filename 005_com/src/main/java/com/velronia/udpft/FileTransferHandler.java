/*
 * Serves one socket session of a file-transfer protocol: writeTimestamp reads a one-byte-range
 * command code held in packetLength and dispatches to a handler that reads the rest of the request
 * from the buffered input and writes the reply to the buffered output. Uploads and pushes stream
 * gzip data into a local file through the stream-based transferFile. Batches read several
 * self-describing file entries through the entry-based transferFile. Target directories come from
 * the FileTransferMonitor singleton, and isInsideDirectory checks each final path before writing.
 * Most handlers catch and log their own errors, so a failed request usually ends with a log entry
 * rather than an exception to the caller.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.server.SessionHandler;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Request handler whose command set is the eight codes below; each code maps to one private
 * handler in writeTimestamp.
 */
@SuppressWarnings("unused")
public class FileTransferHandler extends SessionHandler{
	/**
	 * Command codes compared against packetLength in writeTimestamp; codes 2 and 4 share one
	 * handler.
	 */
	static final int CMD_CURRENT_TIME = 1;
	static final int CMD_QUERY_STATUS = 2;
	
	static final int CMD_FILE_INFO = 3;
	static final int CMD_QUERY_SIZE = 4;
	static final int CMD_DOWNLOAD_FILE = 5;
	static final int CMD_UPLOAD_FILE = 6;
	static final int CMD_BATCH_CHECK = 7;
	static final int CMD_PUSH_FILE = 8;

	private static final String debugDetails = "";

	public FileTransferHandler(Socket socket) {
		super( socket );
		// Set to 8, the same value as CMD_PUSH_FILE, the largest command code dispatched below.
		maxPacketLength = 8;
	}

	/**
	 * Chooses the handler from packetLength; a code outside 1 to 8 matches no branch and nothing
	 * is written back.
	 */
	@Override
	protected void writeTimestamp( BufferedInputStream bufis, BufferedOutputStream bufos ) throws IOException {
		// Code 1 (CMD_CURRENT_TIME) is answered inline with the local clock as an 8-byte long.
		if ( packetLength == 1 ) {
			bufos.write( ByteConverter.longToBytes( System.currentTimeMillis() ) );
		}else if ( packetLength == CMD_QUERY_STATUS || packetLength == CMD_QUERY_SIZE ) {
			handleQuerySize( bufis, bufos );
		}else if ( packetLength == CMD_FILE_INFO ) {
			handleFileInfo( bufis, bufos );
		}else if ( packetLength == CMD_DOWNLOAD_FILE ) {
			handleDownload( bufis, bufos );
		}else if ( packetLength == CMD_UPLOAD_FILE ) {
			handleUpload( bufis, bufos );
		}else if ( packetLength == CMD_PUSH_FILE ) {
			receiveFile( bufis, bufos );
		}else if ( packetLength == CMD_BATCH_CHECK ) {
			handleBatchCheck( bufis, bufos );
		}
	}
	
	/**
	 * <p>This method is called when the remote system pushes a single file to the local system.</p>
	 * 
	 * <p>Each file transfer has a transfer ID.</p> 
	 *  
	 * @param bufis The input stream
	 * @param bufos The output stream
	 */
	private void receiveFile( BufferedInputStream bufis, BufferedOutputStream bufos ) {
		// Header order read below: int transfer ID, long root ID, long length, long modification
		// time, boolean compression flag, UTF file name, UTF remote path; the data that follows is
		// consumed by the stream-based transferFile.
		try {
			String remoteFilePath = null;
			
			DataInputStream dis = new DataInputStream( bufis );
			
			int tid = dis.readInt();
			long rootId = dis.readLong();
			long length = dis.readLong();
			long modTime = dis.readLong();
			// The flag is turned into 'Y' or 'N' because the stream-based transferFile tests for
			// the character 'Y'.
			int compressed = dis.readBoolean()? 'Y' : 'N';
			String fileName = dis.readUTF();
			remoteFilePath = dis.readUTF();
			
			// Backslash separators are normalised to '/' before the path is resolved, so "a\b" and
			// "a/b" reach resolveFile as the same path.
			remoteFilePath = remoteFilePath.replace( '\\', '/' );
			
			File localDir = FileTransferMonitor.getInstance().resolveFile( tid, rootId, remoteFilePath );
			
			// No mapping for this transfer ID, root and path: the request is logged and answered
			// without reading the file data.
			if ( localDir == null ) {
				LoggingFW.log( 40000, this, unnamed.F.c("") + tid + unnamed.F.c("") + remoteFilePath);
				bufos.write( "".getBytes() );
				return;
			}
			
			if ( !localDir.exists() ) {
				localDir.mkdirs();
			}
			// The directory is created before the containment check so that getCanonicalPath works
			// on an existing parent.
			File localFile = new File( localDir, fileName );
			// Rejects names that leave the directory, such as "../x", before any byte is written.
			if ( !isInsideDirectory( localDir, localFile ) ) {
				LoggingFW.log( 40000, this, unnamed.F.c("") + tid + unnamed.F.c("") + fileName );
				bufos.write( "".getBytes() );
				return;
			}
			
			long T1 = System.currentTimeMillis();
			if ( LoggingFW.isDebugEnabled( debugDetails) ) {
				LoggingFW.log( 10000, debugDetails, unnamed.F.c("") + tid + unnamed.F.c("") + localFile.getAbsolutePath() );
			}
			transferFile( tid, bufis, bufos, localFile, length, modTime, compressed );
			if ( LoggingFW.isDebugEnabled( debugDetails) ) {
				long T2 = System.currentTimeMillis();
				LoggingFW.log( 10000, debugDetails, unnamed.F.c("") + tid + unnamed.F.c("") + localFile.getAbsolutePath() + unnamed.F.c("")
						+ CommonUtil.formatDuration( (T2-T1) ) );
			}
		}catch ( IOException ie ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + ie.getMessage() );
		}catch ( Throwable th ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage(), th );
		}
	}
	
	/**
	 * The object of this method is to receive a batch of files from the remote system. Each file in the batch
	 * is sent along with its length and modification time and is stored locally.
	 * 
	 * <p>Protocol:
	 * <ul>
	 * 	<li>Transfer ID - 4 bytes
	 *  <li>Batch ID - 4 bytes represents the total number of files in the batch
	 *  <li>Length of raw data - 4 bytes
	 * 	<li>Data - the encoded directory path
	 *  <li>One entry per file
	 * </ul></p>
	 * <p>One result byte per file is written back.</p>
	 * 
	 * @param bufis Input stream
	 * @param bufos Output stream
	 */
	private void handleBatchCheck( BufferedInputStream bufis, BufferedOutputStream bufos ) {
		try {
			// Three 4-byte integers come first: transfer ID, number of entries, and length of the
			// encoded directory path.
			int tid = new DeltaMerger().readInt( bufis );
			int batchId = new DeltaMerger().readInt( bufis );
			
			int totalLen = new DeltaMerger().readInt( bufis );
			// Payloads above 1048576 bytes (1 MiB) are refused before allocation; the
			// VelroniaException is caught below, so no result bytes are sent.
			if ( totalLen > 1048576 ){
				throw new VelroniaException( unnamed.F.c("") + totalLen + unnamed.F.c("") );
			}
			byte[] payload = new byte[ totalLen ];
			bufis.read( payload );
			// The bytes returned by CodecHelper.encode are read as a UTF-8 string and passed to
			// every entry as its directory path.
			byte[] uncompressed = new CodecHelper().encode( payload );
			String payloadTxt = new String( uncompressed, StandardCharsets.UTF_8 );
			
			LoggingFW.log( 10000, debugDetails, unnamed.F.c("") + tid + unnamed.F.c("") + batchId + unnamed.F.c("") + payloadTxt );
			
			// One status byte per entry, sized by batchId; entries never reached keep the default
			// 0.
			byte[] result = new byte[ batchId ];
			
			for ( int t=0; t< batchId; t++  ) {
				byte response = 0;
				try {
					// Entries are read strictly in order from the same stream, so each call must
					// consume its whole entry before the next one starts; batchIndex is 1-based.
					boolean updated = transferFile( tid, payloadTxt, bufis, batchId, t+1 );
					if ( updated ) {
						response = 1;
					}else {
						response = 2;
					}
				}catch ( IOException ie ) {
					LoggingFW.log( 40000, this, unnamed.F.c("") + ie.getMessage() );
					// An IOException stops the batch, and the remaining entries stay unread in the
					// stream. For example, with 3 entries and a failure on the second, result is
					// {1,0,0}.
					break;
				}
				result[ t ] = response;
			}
			
			int notModifiedCount=0;
			int saved=0;
			int badCount=0;
			
			StringBuffer buff = new StringBuffer();
			// Tallies the codes: 0 counts as not modified, 1 as saved and 2 as failed. For {1,0,0}
			// this gives saved 1 and not modified 2.
			for ( byte rc : result ) {
				if ( rc == 0 ) {
					notModifiedCount++;
					buff.append( "" );
				}else if ( rc == 1 ) {
					saved++;
					buff.append( "" );
				}else if ( rc == 2 ) {
					badCount++;
					buff.append( unnamed.F.c("") );
				}else {
					buff.append( unnamed.F.c("") );
					LoggingFW.log( 20000, this, unnamed.F.c("") );
				}
			}
			
			LoggingFW.log( 10000, debugDetails, unnamed.F.c("") + tid + unnamed.F.c("") + notModifiedCount + unnamed.F.c("") + saved + unnamed.F.c("") + badCount );
			// The reply is exactly batchId bytes, in entry order.
			bufos.write( result );
			bufos.flush();
			
		} catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + se.getMessage() );
		}catch ( IOException ie ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + ie.getMessage() );
		
		}catch ( Throwable th ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage(), th );
		}
	}
	private void handleQuerySize( BufferedInputStream bufis, BufferedOutputStream bufos ) throws IOException {
		try {
			// packetLength (2 or 4) is passed on so TransferFile can read the request that goes
			// with that command.
			TransferFile tfd = new TransferFile( bufis, packetLength );
			int pid = FileTransferMonitor.getInstance().beginSend( tfd );
			// The ID from beginSend is sent as a 2-byte short, so values above 32767 wrap when
			// cast.
			bufos.write( ByteConverter.shortToBytes( (short)pid) );
		}catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + se.getMessage() );
			// On a VelroniaException the reply is the short -1 in place of an ID.
			bufos.write( ByteConverter.shortToBytes( (short)-1) );
		}
	}

	
	
	/**
	 * <p>This method replies with the transfer ID, last modified time and length of the requested local file.</p> 
	 * 
	 * <p>No processing will be done unless the expected system property is set.</p> 
	 * 
	 * @param bufis The input stream
	 * @param bufos The output stream
	 * @throws IOException
	 */
	private void handleFileInfo( BufferedInputStream bufis, BufferedOutputStream bufos ) throws IOException {
		
		TransferFile tfd = null;
		try {
			
			short rc = -2; // -2 means the request was not processed because the system property check failed.
			
			// The request is processed only when the system property holds the expected value;
			// otherwise rc stays -2 and the request body is not read.
			if ( System.getProperty( unnamed.F.c(""), unnamed.F.c("") ).equals( unnamed.F.c("") ) ) {
				tfd = new TransferFile( bufis, packetLength );
				rc = (short)FileTransferMonitor.getInstance().beginReceive( tfd );
			}
			
			// Format: id then last modified time and length of the file. The total packet length is 18
			bufos.write( ByteConverter.shortToBytes( (short) rc ) );  // short: 2 bytes
			// A negative rc comes either from the property check or from beginReceive; both cases
			// send -1 for both longs, keeping the 18-byte reply shape.
			if ( rc < 0 ) {
				bufos.write( ByteConverter.longToBytes( -1 ) ); // long: 8 bytes
				bufos.write( ByteConverter.longToBytes( -1 ) ); // long: 8 bytes
			} else {
				bufos.write( ByteConverter.longToBytes( tfd.file.lastModified() ) ); // long: 8 bytes
				bufos.write( ByteConverter.longToBytes( tfd.file.length() ) );       // long: 8 bytes
			}
			bufos.flush();
		}catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + se.getMessage() );
			// In this path only the 2-byte -1 is written and no longs follow.
			bufos.write( ByteConverter.shortToBytes( (short)-1) );
		}
	}

	/**
	 * <p>Reads one file entry of a batch from the stream and stores it under the directory resolved for the transfer.</p>
	 *  
	 * @param tid Transfer ID
	 * @param listOfPaths Directory path sent with the batch
	 * @param bufis Input stream
	 * @param batchId Number of files in the batch
	 * @param batchIndex Position of this file in the batch, starting at 1
	 * @return true if the file was saved
	 * 
	 * @throws IOException
	 */
	private boolean transferFile( int tid, String listOfPaths, InputStream bufis, int batchId, int batchIndex ) throws IOException {
		boolean updated = false;
		// DataInputStream adds no buffering of its own, so reading the data bytes from bufis
		// directly after the header stays in step with the stream.
		DataInputStream dis = new DataInputStream( bufis );
		boolean isCompressed = dis.readBoolean();
		String fileName = dis.readUTF();
		long modTime = dis.readLong();
		
		long fileLength = dis.readLong();
		// Lengths are capped at 1073741824 (1 GiB), so the int cast below fits within
		// Integer.MAX_VALUE (2147483647).
		if ( fileLength > 1073741824L ) {
			throw new IOException( unnamed.F.c("") );
		}
		
		byte[] fileData = new byte[ (int)fileLength ];
		// A short read is only logged, and the entry is still stored with the bytes that arrived.
		int bytesRead = CommonUtil.readFully( bufis, fileData , fileData.length );
		if ( bytesRead != fileData.length ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") + bytesRead );
		}

		if ( isCompressed ) {
			fileData = new CodecHelper().encode( fileData );
		}
		// A null result from CodecHelper.encode on the compressed path makes the entry count as
		// failed (status 2).
		if ( fileData == null ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + fileLength );
			return updated;
		}
		// Batch entries always resolve with root ID 0 and the shared path string from the batch
		// header.
		File localPath = FileTransferMonitor.getInstance().resolveFile( tid, 0, listOfPaths );
		if ( localPath == null ) {
			return updated;
		}

		// A file name equal to the reserved value is skipped with a warning and counts as failed.
		if ( fileName.equals( unnamed.F.c("") ) ) {
			LoggingFW.log( 20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") );
			return updated;
		}
		
		if ( !localPath.exists() ){
			localPath.mkdirs();
		}

		File targetFile = new File( localPath, fileName );
		// Same containment rule as in receiveFile; any failure from here returns false, which the
		// caller records as 2.
		if ( !isInsideDirectory( localPath, targetFile ) ) {
			LoggingFW.log( 20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") );
			return updated;
		}
		boolean saved = CommonUtil.writeBytes( targetFile, fileData );
		
		if ( !saved ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + targetFile );
		} else {
			// The sender's modification time is applied only after a successful write.
			targetFile.setLastModified( modTime );
			updated = true;
			LoggingFW.log( 10000, debugDetails, unnamed.F.c("") + tid + unnamed.F.c("") 
					+ batchIndex + unnamed.F.c("") + batchId + unnamed.F.c("") + targetFile.getAbsolutePath() + unnamed.F.c("")
					+ fileData.length + unnamed.F.c("") 
					+ CommonUtil.formatTimestamp( modTime ) ); 
			
		}
		return updated;
	}
	
	private void handleDownload( BufferedInputStream bufis, BufferedOutputStream bufos ) {
		// Request: compression flag byte, payload length, encoded payload with three fields.
		// Response: last modified time, length, then the gzipped file content.
		try {
			// Only the byte 'Y' turns compression on; any other value, including -1 at end of
			// stream, leaves it off.
			int tmpByte = bufis.read();
			int compressed = (tmpByte == 'Y')? 1 : 0;
			int totalLen = new DeltaMerger().readInt( bufis );
			// Same 1 MiB cap as the batch path; on rejection the catch below only logs, so no
			// reply bytes are written.
			if ( totalLen > 1048576 ){
				throw new VelroniaException( unnamed.F.c("") + totalLen + unnamed.F.c("") );
			}
			byte[] payload = new byte[ totalLen ];
			bufis.read( payload );
			byte[] uncompressed = new CodecHelper().encode( payload );
			String decompressedPayload = new String( uncompressed, StandardCharsets.UTF_8 );
			
			// The decoded payload must split into exactly three tokens, which are passed in order
			// to lookupFile.
			TokenHolder df = new TokenHolder( decompressedPayload, "" );
			if ( df.getTokenCount() != 3 ) {
				throw new VelroniaException( unnamed.F.c("") + decompressedPayload );
			}
			
			File fileRequested = FileTransferMonitor.getInstance().lookupFile( df.getTokenAt( 0 ), df.getTokenAt( 1 ), df.getTokenAt( 2 ) );
			
			if ( fileRequested == null || !fileRequested.exists() ) {
				throw new VelroniaException( unnamed.F.c("") + df.getTokenAt( 2 ) + unnamed.F.c("") + df.getTokenAt( 0 ) );
			}
			
			// The 16 header bytes, modification time then length, are flushed before the body so
			// the peer can read them first.
			bufos.write( ByteConverter.longToBytes( fileRequested.lastModified() ) ); // long: 8 bytes
			bufos.write( ByteConverter.longToBytes( fileRequested.length() ) );       // long: 8 bytes

			bufos.flush();
			
			BufferedInputStream bufis2 = new BufferedInputStream( new FileInputStream( fileRequested ) );
			InputStream source = bufis2;
			// When compression was requested, the file is read through CodecHelper.encodeStream
			// before gzip.
			if ( compressed != 0 ) {
				source = new CodecHelper().encodeStream( bufis2 );
			}
			
			// The reply body is always gzipped, whether or not the flag was set.
			GZIPOutputStream gzipos = new GZIPOutputStream( bufos );
			CommonUtil.copyStream( source, gzipos );
			// finish() is used instead of close() because closing the gzip stream would also close
			// bufos and with it the session's output.
			gzipos.finish();
			bufos.flush();
			return;
		}catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + se.getMessage() );
		}catch ( IOException ie ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + ie.getMessage() );
		}
	}

	
	private void handleUpload( BufferedInputStream bufis, BufferedOutputStream bufos ) {
		try {
			// Length of payload (integer), followed by the encoded payload with three fields
			int totalLen = new DeltaMerger().readInt( bufis );
			// Same 1 MiB cap and three-token payload as handleDownload; the tokens go to
			// resolveFileByName.
			if ( totalLen > 1048576 ){
				throw new VelroniaException( unnamed.F.c("") + totalLen + unnamed.F.c("") );
			}
			byte[] payload = new byte[ totalLen ];
			bufis.read( payload );
			byte[] uncompressed = new CodecHelper().encode( payload );
			String decompressedPayload = new String( uncompressed, StandardCharsets.UTF_8 );
			
			TokenHolder df = new TokenHolder( decompressedPayload, "" );
			if ( df.getTokenCount() != 3 ) {
				throw new VelroniaException( unnamed.F.c("") + decompressedPayload );
			}
			
			File uploadedFile = FileTransferMonitor.getInstance().resolveFileByName( df.getTokenAt( 0 ), df.getTokenAt( 1 ), df.getTokenAt( 2 ) );
			
			// An existing target is deleted before the upload is written over it.
			if ( uploadedFile.exists() ) {
				uploadedFile.delete();
			}
			
			// After the path come two 64-bit values, length then modification time, and one raw
			// byte that the stream-based transferFile compares with 'Y'.
			long len = new DeltaMerger().readLong64( bufis );
			long modTime = new DeltaMerger().readLong64( bufis );
			int compressed = bufis.read();
			
			// The row value 0 turns off progress reporting in transferFile, which reports only
			// when row is above 0.
			int tmp = 0;
			transferFile( tmp, bufis, bufos, uploadedFile, len, modTime, compressed );
			return;
		}catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + se.getMessage() );
		}catch ( IOException ie ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + ie.getMessage() );
		}catch ( Throwable th ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage(), th );
		}
	}
	
	private static boolean isInsideDirectory( File dir, File file ) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// A trailing separator is added so that "/data/in" does not accept "/data/inbox/x"; the
		// directory itself also fails, because "/data/in" does not start with "/data/in/".
		String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
		// Canonical paths resolve "..", so "/data/in/../etc/x" becomes "/data/etc/x" and is
		// rejected.
		return target.startsWith( prefix );
	}
	
	// Copies the gzipped stream into the target file until the expected length has been read.
	private void transferFile( int row, BufferedInputStream bufis, BufferedOutputStream bufos, File targetFile, long length, long modTime, int compressed ) throws FileNotFoundException, IOException {
		FileOutputStream fout = new FileOutputStream( targetFile );
		BufferedOutputStream bfout = new BufferedOutputStream( fout );
		OutputStream destination = bfout;
		// Only the value 'Y' wraps the file output with CodecHelper.encodeOutput; receiveFile
		// passes 'Y' or 'N', and handleUpload passes the raw byte.
		if ( compressed == 'Y' ) {
			destination = new CodecHelper().encodeOutput( bfout );
		}

		// The incoming bytes are always treated as a gzip stream, decompressed in 8192-byte reads.
		GZIPInputStream gzipis = new GZIPInputStream( bufis );
		
		long bytesRead = 0;
		long totalBytesRead = 0;
		byte[] buffer = new byte[ 8192 ];
		// The first read is counted in totalBytesRead but not in the progress counters.
		bytesRead = gzipis.read( buffer );
		if ( bytesRead > 0 ) {
			totalBytesRead += bytesRead;
		}
		// counter counts reads after the first; testValue gathers their bytes and is sent to
		// reportProgress every 100 reads, then reset.
		long counter = 0;
		long testValue = 0;
		while ( bytesRead != -1 ) {
			destination.write( buffer, 0, (int)bytesRead );
			try {
				bytesRead = gzipis.read( buffer );
				if ( bytesRead > 0 ) {
					totalBytesRead += bytesRead;
					counter++;
					testValue += bytesRead;
					
					if ( row > 0 ) {
						if ( counter % 100 == 0 ) {
							FileTransferMonitor.getInstance().reportProgress( row, (int) testValue );
							testValue = 0;
						}
					}
					// Once the expected length is reached, the last chunk is written here and
					// bytesRead is set to -1, so the loop ends without writing it twice. For
					// example, with length 20000 and reads of 8192, 8192 and 3616, the total
					// reaches 20000 on the third read.
					if ( totalBytesRead >= length ) {
						destination.write( buffer, 0, (int)bytesRead );
						bytesRead = -1;
					}
				}
			}catch ( SocketTimeoutException ste ) {
				// A socket timeout ends the copy early, and the partial file is kept.
				LoggingFW.log( 30000, this, unnamed.F.c("") + counter + unnamed.F.c("") + CommonUtil.formatSize( totalBytesRead ) );
				break;
			}
		}
		destination.close();
		// A file shorter than expected is logged and keeps its current modification time; a longer
		// file is logged and still gets modTime; an exact match only gets modTime.
		if ( targetFile.length() < length ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") + row + unnamed.F.c("") + CommonUtil.formatSize( length ) + unnamed.F.c("")
				+ CommonUtil.formatSize( targetFile.length() ) + unnamed.F.c("") + targetFile.getName() );
		}else if ( targetFile.length() > length ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") + row + unnamed.F.c("") + CommonUtil.formatSize( length ) + unnamed.F.c("")
					+ CommonUtil.formatSize( targetFile.length() ) + unnamed.F.c("") + targetFile.getName() );
			targetFile.setLastModified( modTime );
		} else {
			targetFile.setLastModified( modTime );
		}
		bufos.write( "".getBytes() );
	}

	
}
