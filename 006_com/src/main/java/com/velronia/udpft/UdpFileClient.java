/*
 * Moves files between this host and a server using short TCP request/reply exchanges, a UDP block
 * protocol and a GZIP-over-TCP stream as the fallback path. Before any UDP transfer the client
 * learns a packet size from the server and keeps it in packetSize, which later UDP steps use for
 * buffer sizes and for the block payload (packetSize minus 5). An upload first gets a transfer
 * number over TCP, then sends the file in 10 or 20 MiB chunks. Each chunk is encoded, split into
 * numbered blocks, announced with a header, sent, and repaired by rounds of missing-block
 * requests. A download mirrors this per chunk: it asks for the block count and checksum, receives
 * blocks into an array, re-requests the gaps and concatenates the result. Server status -2, or
 * loss above lossThreshold (error code 5003), switches either direction to the TCP stream.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 基于 UDP 的文件传输客户端实现，负责上传、下载及协商底层协议参数。
 * <p>
 * 提供与服务端交互的高级 API（上传/下载、探测包大小、丢包重传等），并封装分块与 payload 编解码逻辑。
 */
public class UdpFileClient {
	/**
	 * 协商服务端可接收的最大包大小并返回协商结果。
	 *
	 * @param host 目标主机
	 * @param port 目标端口
	 * @return 协商的包大小（字节）
	 * @throws IOException 网络异常
	 */
	int negotiatePacketSize(final String host, final int port) throws IOException {
		// A new socket is opened on each call; the 2000 ms timeout makes receive throw
		// SocketTimeoutException, which probePacketSize catches to retry.
		DatagramSocket ds = new DatagramSocket();
		ds.setSoTimeout(2000);
		
		// The probe payload is 65488 bytes, the same value as the class constant, filled with 'A'
		// except for a final 'B'.
		int MAX_PAYLOAD_SIZE = 65488;
		byte[] bytes = new byte[MAX_PAYLOAD_SIZE];
		int count = 0;
		for( int i=0; i<MAX_PAYLOAD_SIZE; i++){
			bytes[count++] = 'A';
		}
		
		bytes[MAX_PAYLOAD_SIZE-1] = 'B';
		// Packet with message code 1 prefixes its header to the probe bytes before the datagram is
		// built.
		Packet packet = new Packet( (byte)1);
		byte[] buffer = packet.withHeader( bytes);
		
		InetAddress address = InetAddress.getByName( host);
		DatagramPacket dp = new DatagramPacket( buffer, buffer.length, address, port);

		dp.setData( buffer);
		ds.send( dp);
		
//		the server answers with the packet size it can receive
		byte[] b = new byte[256];
		dp = new DatagramPacket( b, b.length);
		ds.receive( dp);
		
		ds.close();
		// The whole 256-byte buffer is decoded; trim strips the zero bytes left after a short
		// reply, so a reply of "1400" parses to 1400.
		String msg = new String( b, StandardCharsets.UTF_8);
		try{
			packetSize = Integer.parseInt( msg.trim());
		}catch( NumberFormatException nfe){
			LoggingFW.log( 40000, this, unnamed.I.d("") + nfe.getMessage());
			// An unparsable reply falls back to 256, which passes the later packetSize < 255
			// checks and gives a payload size of 251.
			packetSize = 256;
		}
		LoggingFW.log( 20000, this, unnamed.I.d("") + packetSize);
		return packetSize;
	}

	/**
	 * Negotiates the packet size, retrying up to three times when the server does not answer.
	 */
	public int probePacketSize( final String host, final int port) throws IOException{
		// At most three attempts: the first two timeouts are swallowed and the third is rethrown,
		// while any other IOException propagates at once. negotiatePacketSize also assigns
		// packetSize itself, so callers that ignore the return value still get the field set.
		for( int attempt = 0; attempt < 3; attempt++){
			try{
				return negotiatePacketSize( host, port);
			}catch( SocketTimeoutException ste){
				if( attempt == 2)
					throw ste;
			}
		}
		return 0;
	}

	/**
	 * Discards datagrams already queued on the socket, so the next receive sees only the reply to
	 * the next request. With the timeout at 1 ms the loop reads until receive throws;
	 * SocketTimeoutException is an InterruptedIOException, so the first 1 ms gap ends the loop and
	 * the previous timeout is restored. packetSize must already be set because it sizes the
	 * discard buffer.
	 */
	public void drainSocket( DatagramSocket ds) throws IOException{
		DatagramPacket dp = new DatagramPacket( new byte[packetSize], packetSize);
		int currentTimeout = ds.getSoTimeout();
		ds.setSoTimeout( 1);
		
		try{
			while( true){
				ds.receive( dp);
			}
		}catch( SocketException | InterruptedIOException e){
			ds.setSoTimeout( currentTimeout);
		}
	}
	
	/**
	 * When true, the TCP stream paths send 'Y' instead of 'N' and pass the file data through
	 * PayloadCodec stream wrappers; the UDP block paths do not read it.
	 */
	protected boolean compress;
	public boolean isCompress(){
		return compress;
	}	
	public void setCompress( boolean compress){
		this.compress = compress;
	}
	/**
	 * Static class to hold file information that the server reports.
	 */
	private static class RemoteFileInfo{
		/**
		 * Holds either a ticket or a negative error code.
		 */
		short status = -1;
		/**
		 * -1 marks an unknown value; queryRemoteFile fills all three fields from an 18-byte reply
		 * (bytes 0-1 status, 2-9 last modified, 10-17 length), or sets all three to -1 on failure.
		 */
		long lastModified = -1;
		long length = -1;

		RemoteFileInfo( short status, long lastModified, long length){
			this.status = status;
			this.lastModified = lastModified;
			this.length = length;
		}
	}
	
	/**
	 * The target for both the TCP exchanges and the UDP datagrams; each method resolves the host
	 * again.
	 */
	protected String host;
	protected int port;
	static final String EMPTY = "";
	
	/**
	 * The percentage of missing blocks above which a chunk transfer aborts with code 5003. It is
	 * read from a system property in the constructor, with 70 passed as the fallback.
	 */
	protected int lossThreshold;

	/**
	 * The cap on repair rounds per downloaded chunk in fetchChunk; it differs from the local
	 * blockCount variables, which count blocks within one chunk.
	 */
	protected short blockCount = 300;
	
	/**
	 * Stays -1 until negotiated; the upload and download paths probe when they see -1 and reject
	 * values under 255.
	 */
	protected int packetSize = -1;
	static final int MAX_PAYLOAD_SIZE = 65488;

	public UdpFileClient( String host, int port){
		this.host = host;
		this.port = port;
		lossThreshold = FileUtil.parseIntOrDefault( System.getProperty( unnamed.I.d(""), unnamed.I.d("")), 70);
	}

	/**
	 * Returns the max payload size that can be sent across the network. This value is less than
	 * the {@link UdpFileClient UdpFileClient#packetSize}
	 * @return the max payload size that can be sent across the network. This value is less than
	 * the {@link UdpFileClient UdpFileClient#packetSize}
	 */
	int getPayloadSize(){
		// Five bytes of each packet are held back from the payload, so a negotiated 1400 leaves
		// 1395 bytes of block data.
		return packetSize - 5;
	}
	
	/**
	 * When pauseMillis is positive, sendPacket sleeps that long after every pauseInterval-th
	 * packet; pauseInterval must then be non-zero, or the modulo throws ArithmeticException.
	 */
	protected int pauseInterval = 0, pauseMillis = 0;
	
	public void setPause( int pauseMillis, int pauseInterval){
		this.pauseMillis = pauseMillis;
		this.pauseInterval = pauseInterval;
	}

	public void setBlockCount( short blockCount){
		this.blockCount = blockCount;
	}
	
	/**
	 * Returns a bit mask. Value 1 means the TCP exchange with code 1 returned 8 bytes decoding to
	 * a long above 10000; value 2 means a UDP packet size above 10 was negotiated. A failed TCP
	 * exchange returns 0 without trying UDP, but a failed UDP probe is only logged, so a reachable
	 * TCP port with blocked UDP yields 1.
	 */
	public int probeServer( final String host, final int port, boolean attemptProbe) {
		int output = 0;
		TcpClient client = new TcpClient();
		client.setTimeout( 3000);
		
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write( ByteCodec.intToBytes( 1));
			byte[] bytes = baos.toByteArray();
			
			byte[] response = new byte[ 8];
			int len = client.exchangeBytes( InetAddress.getByName( host), port, bytes, response);
			
			if( len == 8 && ByteCodec.bytesToLong( response) > 10000)
				output |= 1;
			
		}catch( IOException ioe){
			LoggingFW.log( 20000, this, unnamed.I.d("") + ioe.getMessage());
			return 0;
		}
		
		if( attemptProbe){
			try{
				packetSize = probePacketSize( host, port);
				if( packetSize > 10){
					output |= 2;
				}
			}catch( IOException ioe){
				LoggingFW.log( 20000, this, unnamed.I.d("") + port + unnamed.I.d("") + ioe.getMessage());
			}
			
		}
		return output;
	}

	/**
	 * Uploads a file. Single threaded call.
	 * 
	 * @param listener Progress monitor
	 * @param file File to upload
	 * @param identifier identifier
	 * @param userName userName
	 * @param remotePath remote path; the file name is appended to it
	 * @return false if the upload was cancelled or failed, or true if the server has successfully received the file.
	 * @throws IOException
	 */
	public boolean uploadFile( SessionListener listener, final File file, String identifier, String userName, String remotePath) throws IOException, UftException{
		// The status from checkRemoteFile picks the route: -3 raises 5001, -2 goes straight to the
		// TCP stream and -1 raises 5002. Any other value reaches uploadFileData, which rejects the
		// remaining negatives by returning false and uses non-negative values as the transfer
		// number.
		if( !file.exists())
			throw new UftException( file.getAbsoluteFile() + unnamed.I.d(""), 1000002);
		
		// The file name is appended with no separator, so remotePath must already end with one.
		remotePath += file.getName();
		
		short ticket = checkRemoteFile( file, identifier, userName, remotePath);
		
		if( ticket == -3){
			throw new UftException( unnamed.I.d(""), 5001);
		}else if( ticket == -2){
			return uploadGzipStream( listener, file, identifier, userName, remotePath);
		}else if( ticket == -1)
			throw new UftException( unnamed.I.d(""), 5002);

		try{
			boolean b = uploadFileData( listener, file, ticket);
			// Throughout the class, isRunning() returning true acts as a stop request: loops end
			// and the server receives a cancel, here with message code 11.
			if( listener.isRunning()){
				sendCancel( ticket, true);
			}
			
			return b;
		}catch( UftException uftException){
			// Code 5003 comes from uploadData when loss exceeds lossThreshold; the UDP transfer is
			// cancelled and the whole file is sent again over the TCP stream.
			if( uftException.getErrorCode() == 5003){
				sendCancel( ticket, true);
				return uploadGzipStream( listener, file, identifier, userName, remotePath);
			}else
				throw uftException;
		}

	}

	/**
	 * Announces the file with its chunk layout and uploads it with the ticket the server returns.
	 */
	public boolean uploadFileChunks( SessionListener listener, File file, int chunkSize, long chunkCount) throws IOException, UftException{
		// uploadFileData derives its own chunk size from packetSize, independent of the chunkSize
		// announced here. Negative replies other than -3 are turned into false inside
		// uploadFileData.
		short ticket = sendFileHeader( file, chunkSize, chunkCount);
		if( ticket == -3){
			throw new UftException( unnamed.I.d(""), 5001);
		}
		return uploadFileData( listener, file, ticket);
	}
	
	/**
	 * Downloads a file. Single threaded call.
	 * 
	 * @param userName userName
	 * @param remotePath remote path
	 * @return true if the file has been received
	 * @throws IOException
	*/
	public boolean downloadFile( SessionListener listener, File file, String identifier, String userName, String remotePath) throws IOException, UftException{
		// -3 raises 5001, -2 switches to the TCP stream, and other negatives are logged and return
		// false. A non-negative status serves as the transfer number for every later UDP request.
		RemoteFileInfo remoteInfo = queryRemoteFile( identifier, userName, remotePath);

		if( remoteInfo.status == -3){
			throw new UftException( unnamed.I.d(""), 5001);
		}else if( remoteInfo.status == -2){
			return downloadGzipStream( listener, file, identifier, userName, remotePath);
		}else if( remoteInfo.status < 0){
			LoggingFW.log( 40000, this, unnamed.I.d("") + remoteInfo.status);
			return false;
		}

		try{
			// probePacketSize sets packetSize as a side effect. A probe failure, or a size under
			// 255, leads to the TCP stream fallback instead of an error.
			if( packetSize == -1)
				probePacketSize( host, port);
			
			if( packetSize < 255){
				throw new IOException( unnamed.I.d("") + packetSize + unnamed.I.d(""));
			}
		}catch( IOException ioe){
			LoggingFW.log( 20000, this, unnamed.I.d(""));
			return downloadGzipStream( listener, file, identifier, userName, remotePath);
		}

		// Chunks are 20 MiB (20971520 bytes) when packetSize is at least 512, otherwise 10 MiB;
		// uploadFileData uses the same rule.
		int chunkSize = (int)( packetSize >= 512? 20*1048576: 10*1048576);

		ChunkPlan chunkPlan = new ChunkPlan( chunkSize, remoteInfo.length);

		// The listener receives packetSize, the total length, the last-modified time and the chunk
		// count in that order, as in uploadFileData.
		listener.setRetries( packetSize);
    	listener.setDeadline( remoteInfo.length);
		listener.onSessionClosed( remoteInfo.lastModified);
		listener.onPacketReceived( chunkPlan.chunkCount);
		
		// An existing local file is deleted first; receiveToFile recreates it when it opens its
		// output stream.
		if( file.exists()){
			file.delete();
		}
		
		try{
			receiveToFile( listener, file, remoteInfo, chunkSize, chunkPlan.chunkCount);
			
			listener.flushBuffer();
			
			// A stop request sends a cancel and returns false, leaving a partial file. The remote
			// timestamp is copied only on the path that reports completion with code 10.
			if( listener.isRunning()){
				sendCancel( remoteInfo.status, true);
				return false;
			}
			file.setLastModified( remoteInfo.lastModified);
			sendDone( remoteInfo.status);
			return true;
			
		}catch( UftException uftException){
			// If loss on the first chunk is above the threshold, the download restarts over the
			// TCP stream; that path opens the file with FileOutputStream, which truncates what was
			// written so far.
			if( uftException.getErrorCode() == 5003){
				return downloadGzipStream( listener, file, identifier, userName, remotePath);
			}else
				throw uftException;
		}
		
	}

	/**
	 * Queries the server for the status, last modified time and length of a remote file.
	 */
	RemoteFileInfo queryRemoteFile( String identifier, String userName, String remotePath){
		// The three strings are joined with EMPTY between them and encoded. They are sent after
		// two 4-byte ints, message code 3 and the encoded length, so a 40-byte encoded identity
		// makes a 48-byte request.
		identifier = identifier + EMPTY + userName + EMPTY + remotePath;
		byte[] bytes = new PayloadCodec().encodeBytes( identifier.getBytes( StandardCharsets.UTF_8));
		byte[] sentBytes = new byte[8 + bytes.length];
		ByteBuffer bb = ByteBuffer.wrap( sentBytes);
		bb.put( ByteCodec.intToBytes( 3));
		bb.put( ByteCodec.intToBytes( bytes.length));
		bb.put( bytes);
		
		TcpClient client = new TcpClient();
		client.setTimeout( 10000);
		
		try{
			// A reply shorter than 2 bytes counts as failure. A reply of 2 to 17 bytes still
			// parses, and its missing fields are read from the zero-filled rest of the 18-byte
			// array.
			byte[] response = new byte[ 18];
			if( client.exchangeBytes( InetAddress.getByName( host), port, sentBytes, response) < 2)
				return new RemoteFileInfo( (short)-1, -1, -1);
			
			short status = ByteCodec.bytesToShort( Arrays.copyOfRange( response, 0, 2));
			long lastModified = ByteCodec.bytesToLong( Arrays.copyOfRange( response, 2, 10));
			long length = ByteCodec.bytesToLong( Arrays.copyOfRange( response, 10, 18));
			return new RemoteFileInfo( status, lastModified, length);
		}catch( IOException ioe){
			LoggingFW.log( 40000, this, unnamed.I.d("") + ioe.getClass().getName() + unnamed.I.d("") + ioe.getMessage());
			return new RemoteFileInfo( (short)-1, -1, -1);
		}
	}

	/**
	 * Main method that uploads a file from this device to the destination.
	 * 
	 * @param ticket the ticket number the server assigned to this transfer
	 * @param listener progress listener
	 * @param file the file to upload
	 * @throws IOException
	 */
	private boolean uploadFileData( SessionListener listener, File file, short ticket) throws IOException, FileNotFoundException, UftException{
		// Negative values from the server stop here with false; these are the ones uploadFile does
		// not turn into exceptions.
		if( ticket < 0){
			LoggingFW.log( 40000, this, unnamed.I.d("") + ticket);
			return false;
		}

		LoggingFW.log( 20000, this, unnamed.I.d("") + ticket);
		
		if( packetSize == -1)
			probePacketSize( host, port);
		
		if( packetSize < 255){
			throw new IOException( unnamed.I.d("") + packetSize + unnamed.I.d(""));
		}

		// This is the same 20 MiB or 10 MiB rule as downloadFile, chosen by whether packetSize is
		// at least 512.
		long chunkSize = packetSize >= 512? 20*1048576: 10*1048576;
		
		// readChunk takes no index, so the reader keeps its own position; chunks have to be read
		// in order, once each.
		final ChunkedFileReader cfr = new ChunkedFileReader( file, (int)chunkSize);
		long chunkCount = cfr.getChunkCount();

		listener.setRetries( packetSize);
		listener.setDeadline( file.length());
		listener.onSessionClosed( file.lastModified());		
		listener.onPacketReceived( chunkCount);

		// For each chunk: check for a stop, report the 1-based chunk number, read, encode, send
		// with repair rounds, then report the encoded size as progress.
		for( long index = 0; index < chunkCount; index++){
			if( listener.isRunning()){
				return false;
			}
			listener.onTimeout( index+1);
			
			byte[] byteArray = cfr.readChunk();
			
			byte[] bytes = new PayloadCodec().encodeBytes( byteArray);
			
			uploadData( listener, bytes, ticket, 1);
			listener.setInterval( bytes.length);
		}

		// After the last chunk, message code 6 with flag 1 closes the upload on the server.
		sendVerifyFlag( ticket, true);
		listener.flushBuffer();
		return true;
	}

	/**
	 * Sends the verify flag for an upload ticket.
	 * 
	 * @param verify sent as 1 when true, otherwise as 2
	 */
	private void sendVerifyFlag( short ticket, boolean verify) throws IOException{
		// Uses its own socket; sendRequest drains it, sends the one-byte flag under code 6 and
		// retries up to 10 times on timeout. A reply that does not trim to EMPTY is only logged.
		DatagramSocket ds = new DatagramSocket();
		ds.setSendBufferSize( packetSize);
		ds.setSoTimeout( 2000);
		
		InetAddress address = InetAddress.getByName( host);
		
		byte[] bytes = new byte[1];
		bytes[0] = (byte)( verify? 1: 2);
		
		bytes = sendRequest( ds, address, bytes, (byte)6, ticket);
		String msg = new String( bytes, StandardCharsets.UTF_8);
		if( !msg.trim().equals(EMPTY)){
			LoggingFW.log( 40000, this, unnamed.I.d(""));
		}
		
		ds.close();
	}

	/**
	 * Code 10 with payload byte 1 reports a finished download; downloadFile calls it only when no
	 * stop was requested.
	 */
	private void sendDone( short ticket) throws IOException{
		byte[] bytes = new byte[1];
		bytes[0] = 1;
		DatagramSocket ds = new DatagramSocket();
		ds.setSendBufferSize( packetSize);
		ds.setSoTimeout( 3000);
		
		InetAddress address = InetAddress.getByName( host);
		byte[] buffer = sendRequest( ds, address, bytes, (byte)10, ticket);
		
		String msg = new String( buffer, StandardCharsets.UTF_8);
		if( !msg.trim().equals(EMPTY)){
			LoggingFW.log( 40000, this, unnamed.I.d(""));
		}
		ds.close();
	}
	
	/**
	 * Sends code 11 when isDownload is true and 12 otherwise, with a 20-byte payload of 'A'. Every
	 * IOException, including a timeout after sendRequest's retries, is logged and swallowed, so a
	 * cancel does not throw to its caller.
	 */
	private void sendCancel( short ticket, boolean isDownload){
		try{
			DatagramSocket ds = new DatagramSocket();
			InetAddress address = InetAddress.getByName( host);
			int MAX_PATH_SIZE = 20;

			byte[] bytes = new byte[MAX_PATH_SIZE];
			int count = 0;
			for( int i=0; i<MAX_PATH_SIZE; i++){
				bytes[count++] = 'A';
			}
			
			bytes = sendRequest( ds, address, bytes, isDownload? (byte)11: (byte)12, ticket);
		
//  			the reply to a cancellation is not checked
			return;
			
		}catch( IOException ioe){
			LoggingFW.log( 40000, this, unnamed.I.d("") + ioe.getMessage());
		}
	}
	
	/**
	 * Sends one encoded chunk over UDP. First a code 3 header carries the payload size, the block
	 * count and the checksum. Then every block goes out, followed by up to 50 rounds of asking for
	 * missing blocks and resending them. Finally a code 5 flag is sent: 1 if a round found nothing
	 * missing, 2 if the rounds ran out or a stop was requested. If that flag is not acknowledged,
	 * the whole chunk is resent on a new socket, with up to six tries in total before an
	 * IOException.
	 */
	private int uploadData( SessionListener listener, final byte[] firstBuffer, final short ticket, int attempts) throws IOException, UftException{
		DatagramSocket ds = new DatagramSocket();
		ds.setSoTimeout( 2000);
		
		InetAddress targetAddress = InetAddress.getByName( host);

		// Splits the encoded chunk into blocks of getPayloadSize() bytes; chunkPlan.chunkCount
		// here is the number of blocks, which sendEncodedBlocks uses as its loop bound.
		ChunkPlan chunkPlan = new ChunkPlan( getPayloadSize(), firstBuffer.length);
		
		if( false == sendHeader( ds, targetAddress, chunkPlan, ticket, new PayloadCodec().checksum( firstBuffer))){
			LoggingFW.log( 30000, this, unnamed.I.d(""));
			return -1;
		}
	
		sendEncodedBlocks( firstBuffer, ds, targetAddress, chunkPlan, ticket);
		
		int requests = 0;
		boolean resetBuffer = false;
		
		for( int e=0; e<50; e++){
     		if( listener.isRunning()){
     			resetBuffer = false;
    			break;
    		}
			
			List<Short> missingList = requestMissingBlocks( ds, targetAddress, ticket);
			if( missingList.size() > 0){
				// Loss is measured against length / payload size, rounded down and at least 1. For
				// a 20971520-byte buffer with 1395-byte payloads that is 15033 blocks: 10600
				// missing gives 70 percent, which does not exceed the default 70, while 10700
				// gives 71 and aborts.
				int totalBlocks = Math.max( 1, firstBuffer.length / getPayloadSize());
				int lossPercent = missingList.size() * 100 / totalBlocks;
				
				if( lossPercent > lossThreshold){
					LoggingFW.log( 20000, this, unnamed.I.d("") + (e+1) + unnamed.I.d("") + missingList.size() + unnamed.I.d("") + lossPercent + unnamed.I.d("") + unnamed.I.d("") + getPayloadSize());
					throw new UftException( unnamed.I.d("") + lossPercent, 5003);
				}
				
				requests++;
				sendMissingBlocks( firstBuffer, ds, targetAddress, chunkPlan, missingList, ticket);				
				listener.reset();
      			
				continue;
			}else{
				resetBuffer = true;
				break;
			}
		}
		
		if( sendCompressFlag( ds, targetAddress, resetBuffer, ticket) == false){
			if( attempts <= 5){
				ds.close();
				LoggingFW.log( 20000, this, unnamed.I.d("") + (attempts+1));
				return uploadData( listener, firstBuffer, ticket, attempts+1);
			}else
				throw new IOException( unnamed.I.d(""));
		}
		
		ds.close();
		
		return requests;
	}
	
	/**
	 * Block data uses message code 2 with s as the wire sequence number. index counts packets sent
	 * in the current pass and only drives the pause, so index 0 never pauses.
	 */
	private void sendPacket( DatagramSocket ds, InetAddress targetAddress, short s, int index, byte[] ru, short ticket) throws IOException{
		ru = new Packet( (byte)2, (short)s, (short)ticket).withHeader( ru);

		DatagramPacket dp = new DatagramPacket( ru, ru.length, targetAddress, port);
		dp.setData( ru);
	
		ds.send( dp);
		if( pauseMillis > 0){
			if( index > 0 && (index % pauseInterval) == 0){
				try {
					Thread.sleep( pauseMillis);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Returns the 2-byte wire numbers of the null slots, in slot order, or null when no slot is
	 * null. Slot i maps to i - 32768, so slot 0 becomes Short.MIN_VALUE and slot 32768 becomes 0,
	 * which is sent as Short.MAX_VALUE. The list stops after packetSize/2 + 1 entries; with a 1395
	 * payload that is 698 entries, or 1396 bytes.
	 */
	private byte[] buildMissingList( byte[][] targetArray, int packetSize, int attempts){
		packetSize = packetSize/2;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			int missingBlockCount = 0;
			for( int i=0; i<targetArray.length; i++){
				short si = (short)( i - Short.MAX_VALUE - 1);
				if( targetArray[i] == null){
					missingBlockCount++;
					short s1 = (short)( i - Short.MAX_VALUE - 1);
					if( s1 == 0) // sequence number 0 is sent as Short.MAX_VALUE
						s1 = (short)( Short.MAX_VALUE);
						
					baos.write( ByteCodec.shortToBytes( s1));
						
					if( missingBlockCount > packetSize) // upperbound. The message just can't be too long
						break;
				}
			}
			
			if( missingBlockCount == 0)
				return null;
			
			return baos.toByteArray();
			
		}catch( IOException e){
			LoggingFW.log( 40000, this, unnamed.I.d("") + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends the final flag of a block upload; returns true if the server acknowledged it.
	 */
	private boolean sendCompressFlag( DatagramSocket ds, InetAddress targetAddress, boolean compressFlag, short ticket) throws IOException{
		// Code 5 with 1 or 2. A reply that does not trim to EMPTY is logged and returns false,
		// which makes uploadData resend the whole chunk.
		byte[] bytes = new byte[1];
		bytes[0] = (byte)( compressFlag? 1: 2);
		
		bytes = sendRequest( ds, targetAddress, bytes, (byte)5, ticket);
		
		String msg = new String( bytes, StandardCharsets.UTF_8);
		boolean b = msg.trim().equals(EMPTY);
		if( !b)
			LoggingFW.log( 40000, this, unnamed.I.d(""));
		
		return b;
	}
	
	/**
	 * Requests blocks and stores each arriving one at the slot for its wire number until the
	 * socket goes quiet. Code 8 carrying packetSize asks for all blocks; code 9 carrying a list
	 * from buildMissingList asks only for those. The first receive waits up to 2000 ms, then the
	 * timeout drops to 100 ms, so a 100 ms gap ends the round. The return value counts stored
	 * blocks, 0 if nothing came.
	 */
	private int receiveBlocks( DatagramSocket ds, InetAddress targetAddress, short ticket, int blockCount, byte[][] receiveArray, byte[] missingList) throws IOException{
		// Datagrams left over from the previous request are drained before the new request is
		// sent.
		drainSocket( ds);
		FileUtil.sleepMillis( 50);
		
		int originalSoTimeout = ds.getSoTimeout();
		ds.setSoTimeout( 2000);
		
		int messageCode = missingList == null? 8: 9;
		Packet packet = new Packet( (byte)messageCode, (short)1, (short)ticket);

		byte[] bytes = null;
		if( missingList == null){
			bytes = packet.withHeader( ByteCodec.intToBytes( packetSize));
		}else{
			bytes = packet.withHeader( missingList);
		}
		
		DatagramPacket dp = new DatagramPacket( bytes, bytes.length, targetAddress, port);
		dp.setData( bytes);
		ds.send( dp);
		
		byte[] backbuffer = null;
		int packetsSeen = 0;
		int blocksReceived = 0;
		boolean invalidLogged = false;
		boolean firstBlock = true;
		
		try{
			while(true){
				// receive truncates any datagram longer than packetSize to fit this buffer.
				backbuffer = new byte[packetSize]; 
				
				dp = new DatagramPacket( backbuffer, backbuffer.length);
				ds.receive( dp);
				backbuffer = dp.getData();
				
				if( firstBlock){
//					once the first block has arrived, the remaining ones follow quickly
					ds.setSoTimeout( 100);
					firstBlock = false;
				}
				
				// The first two bytes of each datagram carry the wire sequence number and the rest
				// is block data.
				short blockNameSequence = ByteCodec.bytesToShort( Arrays.copyOfRange( backbuffer, 0, 2));
				if( blockNameSequence == 0){ // number 0 is not a data block
					continue;
				}
				int blockSeqNo = -1;
				// Wire number Short.MAX_VALUE means sequence 0 and goes to slot 32768. Any other
				// number n goes to slot n + 32768, so -32768 lands in slot 0 and 5 in slot 32773.
				if( blockNameSequence == Short.MAX_VALUE){
					blockSeqNo = 32768; // Short.MAX_VALUE stands in for sequence number 0
				}else
					blockSeqNo = blockNameSequence + 32768; // Short.MAX_VALUE + 1 the naming convention. The list index starts at 0
				
				// Out-of-range slots are dropped, and only the first one is logged per call. A
				// duplicate overwrites its slot and still increments blocksReceived.
				if( blockSeqNo >= 0 && blockSeqNo < receiveArray.length){
					// The block runs from byte 2 to the datagram's actual length, so a short last
					// block keeps its true size.
					byte[] bytes2 = Arrays.copyOfRange( backbuffer, 2, dp.getLength());
					blocksReceived++;
					receiveArray[blockSeqNo] = bytes2;
				}else if( !invalidLogged){
					LoggingFW.log( 40000, this, unnamed.I.d("") + blockSeqNo + unnamed.I.d("") + packetsSeen + unnamed.I.d("") + receiveArray.length + unnamed.I.d("") + blockNameSequence);
					invalidLogged = true;
				}
				packetsSeen++;
			}
		}catch( SocketTimeoutException ste){
			// A timeout is how each round ends normally; the caller's timeout is restored before
			// returning.
			ds.setSoTimeout( originalSoTimeout);
			return blocksReceived;
		}
	}

	/*
	 * Announces a file with its chunk layout to the server. Returns the server's reply as a short,
	 * or -1 when no valid reply was received.
	 */
	protected short sendFileHeader( File file, int chunkSize, long chunkCount){
		// Message code 2, then chunk size (4 bytes), chunk count (8), file length (8), last
		// modified (8), encoded path length (4) and the encoded local absolute path. That is 36
		// bytes plus the path, so a 60-byte encoded path makes a 96-byte request.
		String destFilename = file.getAbsolutePath();
		
		byte[] bytes = destFilename.getBytes( StandardCharsets.UTF_8);
		bytes = new PayloadCodec().encodeBytes( bytes);
				
		TcpClient client = new TcpClient();
		client.setTimeout( 10000);
		
		try{
			ByteBuffer bb = ByteBuffer.wrap( new byte[4+4+8+8+8+4+bytes.length]);
			bb.put( ByteCodec.intToBytes( 2)).
					put( ByteCodec.intToBytes( chunkSize)).
					put( ByteCodec.longToBytes( chunkCount)).
					put( ByteCodec.longToBytes( file.length())).
					put( ByteCodec.longToBytes( file.lastModified())).
					put( ByteCodec.intToBytes( bytes.length)).put( bytes);
			bytes = bb.array();
			
			byte[] bytes2 = new byte[2];
			int len = client.exchangeBytes( InetAddress.getByName( host), port, bytes, bytes2);
			
			// A reply shorter than 2 bytes gives -1, as does any IOException.
			if( len < 2)
				return -1;
			
			return ByteCodec.bytesToShort( bytes2);
	
		}catch( IOException ioe){
			LoggingFW.log( 40000, this, unnamed.I.d("") + ioe.getClass().getName() + unnamed.I.d("") + ioe.getMessage());
			return -1;
		}		
	}
	
	/**
	 * Uploads the file as a GZIP stream over TCP.
	 * 
	 * @param listener the progress monitor
	 * @param file the file object to send
	 * @param identifier identifier
	 * @param userName the username
	 * @param remotePath remote path
	 */
	boolean uploadGzipStream( SessionListener listener, File file, String identifier, String userName, String remotePath){
		Socket socket = null;
		OutputStream os = null;

		identifier = identifier + EMPTY + userName + EMPTY + remotePath;
		
		byte[] bytes = identifier.getBytes( StandardCharsets.UTF_8);
		bytes = new PayloadCodec().encodeBytes( bytes);
		
		// Code 6, identity length, identity, file length, last modified and 'Y' or 'N', which adds
		// up to identity length plus 25 bytes.
		byte[] sentBytes = new byte[8 + bytes.length + 8 + 8 + 1];

		ByteBuffer bb = ByteBuffer.wrap( sentBytes);
		
		bb.put( ByteCodec.intToBytes( 6)).
				put( ByteCodec.intToBytes( bytes.length)).put( bytes).
				put( ByteCodec.longToBytes( file.length())).
				put( ByteCodec.longToBytes( file.lastModified())).
				put( (byte)(compress? 'Y': 'N'));
		
		listener.setRetries( 0);
		listener.setDeadline( file.length());
		listener.onSessionClosed( file.lastModified());
		listener.onPacketReceived( 1);
		
		try {
			socket = new Socket();
			socket.setSoTimeout( 100000);
			InetSocketAddress socketAddress = new InetSocketAddress( host, port);
			socket.connect( socketAddress, 10000);

			os = socket.getOutputStream();
			os.write( sentBytes);
			os.flush();
			
			long now = System.currentTimeMillis();
			
			InputStream fileIs = new BufferedInputStream( new FileInputStream( file));
			InputStream payloadStream = fileIs;
			// With compress set, the bytes read from the file pass through
			// PayloadCodec.decodeInput before GZIP, so total counts the transformed bytes.
			if( compress){
				PayloadCodec decoder = new PayloadCodec();
				payloadStream = decoder.decodeInput( fileIs);
			}
			GZIPOutputStream gzipOs = new GZIPOutputStream( os);
			
			LoggingFW.log( 20000, this, unnamed.I.d("") + file.getName());
			byte[] buffer = new byte[ 8192];
			
			int i = payloadStream.read( buffer);
			
			long total = 0;
			if( i > 0) total += i;
			
			int subTotal = i;
			long intervalCtr = 0;
			
			while( i != -1){
				gzipOs.write( buffer, 0, i);

				i = payloadStream.read( buffer);
				if( i > 0) total += i;
				subTotal += i;
				
				intervalCtr++;
				// Progress is reported and the stop flag checked only every 100 reads, which is up
				// to 800 KiB with the 8 KiB buffer.
				if( 0 == intervalCtr % 100){
					listener.setInterval( subTotal);
					subTotal = 0;
					
					if( listener.isRunning()){
						break;
					}
				}

			}

			// finish writes the GZIP trailer without closing the socket, so the server's reply can
			// still be read afterwards.
			gzipOs.finish();		
			os.flush();
			
			listener.setTimestamp( file.length());
			listener.flushBuffer();
			
			if( file.length() != total){
				LoggingFW.log( 30000, this, unnamed.I.d("") + file.length() + unnamed.I.d("") + total);
			}
			LoggingFW.log( 20000, this, unnamed.I.d("") + file.getName() + unnamed.I.d("") + FileUtil.formatSize( total) + unnamed.I.d("") + FileUtil.formatDuration( System.currentTimeMillis() - now));

			// After a stop request the socket is closed without reading the reply, and the method
			// returns false.
			if( listener.isRunning()){
				payloadStream.close(); // close the file
				socket.close(); // closing socket would close all streams nested within
				return false;
			}
			
			InputStream is = socket.getInputStream();
			byte[] buffer2 = new byte[ 2];
			
			// The 2-byte reply is read with one read call and decoded in the platform default
			// charset.
			is.read( buffer2);
			String s = new String( buffer2);
			payloadStream.close(); // close the file
			socket.close(); // closing socket would close all streams nested within
			
			if( s.equals(EMPTY))
				return true; 
			else
				return false;
				
		} catch (IOException e) {
			LoggingFW.log( 40000, this, unnamed.I.d(""), e);
			return false;
			
		}
	}

	/**
	 * Downloads the file as a GZIP stream over TCP.
	 */
	boolean downloadGzipStream( SessionListener listener, File file, String identifier, String userName, String remotePath){
		// Code 5, 'Y' or 'N', identity length and identity, which makes 9 bytes plus the identity.
		// The server answers with an 8-byte last-modified time and an 8-byte length, followed by a
		// GZIP stream that is inflated into the file, through PayloadCodec.decodeStream when
		// compress is set.
		identifier = identifier + EMPTY + userName + EMPTY + remotePath;
		byte[] bytes = new PayloadCodec().encodeBytes( identifier.getBytes( StandardCharsets.UTF_8));
		byte[] sentBytes = new byte[9 + bytes.length];
		ByteBuffer bb = ByteBuffer.wrap( sentBytes);
		bb.put( ByteCodec.intToBytes( 5));
		bb.put( (byte)(compress? 'Y': 'N'));
		bb.put( ByteCodec.intToBytes( bytes.length));
		bb.put( bytes);
		
		OutputStream targetStream = null;
		long total = 0;
		long intervalCtr = 0;
		try{
			// The file is opened, and so truncated, before the socket connects; a failed
			// connection leaves an empty file.
			OutputStream fileOs = new BufferedOutputStream( new FileOutputStream( file));
			if( compress){
				targetStream = new PayloadCodec().decodeStream( fileOs);
				System.out.println( unnamed.I.d(""));
			}else{
				targetStream = fileOs;
				System.out.println( unnamed.I.d(""));
			}
			
			Socket socket = new Socket();
			socket.setSoTimeout( 10000);
			socket.connect( new InetSocketAddress( host, port), 10000);
			OutputStream os = socket.getOutputStream();
			os.write( sentBytes);
			os.flush();
			
			InputStream is = new BufferedInputStream( socket.getInputStream());
			byte[] lastModifiedBytes = new byte[ 8];
			byte[] lengthBytes = new byte[ 8];
			is.read( lastModifiedBytes);
			is.read( lengthBytes);
			long length = ByteCodec.bytesToLong( lengthBytes);
			long lastModified = ByteCodec.bytesToLong( lastModifiedBytes);
			
			listener.setRetries( 0);
			listener.setDeadline( length);
			listener.onSessionClosed( lastModified);
			listener.onPacketReceived( 1);
			
			GZIPInputStream gzipIs = new GZIPInputStream( is);
			byte[] buffer = new byte[ 8192];
			int i = gzipIs.read( buffer);
			if( i > 0) total += i;
			long subTotal = total;
			
			while( i != -1){
				// Here the stop flag is checked before every write, unlike the upload loop, so a
				// stop takes effect within one 8 KiB buffer; progress is still reported every 100
				// reads.
				if( listener != null && listener.isRunning())
					break;
				targetStream.write( buffer, 0, i);
				i = gzipIs.read( buffer);
				if( i > 0) total += i;
				intervalCtr++;
				subTotal += i;
				if( listener != null && intervalCtr % 100 == 0){
					listener.setInterval( subTotal);
					subTotal = 0;
				}
			}
			
			os.close();
			is.close();
			socket.close();
			targetStream.close();
			
			listener.setTimestamp( file.length());
			listener.flushBuffer();
			
			// The remote timestamp is copied only when the written size equals the announced
			// length.
			if( file.length() != length){
				LoggingFW.log( 30000, this, unnamed.I.d("") + FileUtil.formatSize( length) + unnamed.I.d("") + FileUtil.formatSize( file.length()));
			}else
				file.setLastModified( lastModified);
		}catch( IOException e){
			LoggingFW.log( 40000, this, unnamed.I.d("") + e.getClass().getName() + unnamed.I.d("") + e.getMessage() + unnamed.I.d("") + total + unnamed.I.d("") + intervalCtr, e);
			return false;
		}finally{
			if( targetStream != null){
				try{
					targetStream.close();
				}catch( IOException e){
					LoggingFW.log( 40000, this, unnamed.I.d("") + file);
				}
			}
		}
		// Only an IOException gives false; a stop request or a size mismatch still returns true.
		return true;
	}
	
	/**
	 * Checks with the remote server whether the file can be uploaded.
	 * 
	 * @param file
	 * @param userName
	 * @param remotePath
	 * @return the ticket, or a negative value indicating an error 
	*/
	protected short checkRemoteFile( File file, String remoteCustomerName, String userName, String remotePath){
		// Message code 4, then the length-prefixed encoded customer and user name, file length,
		// last modified, and the length-prefixed encoded remote path. The 2-byte reply is the
		// transfer number or a negative status, and -1 also stands for a short reply or an
		// IOException. The timeout comes from a system property, with 10000 ms passed as the
		// fallback.
		remoteCustomerName += EMPTY + userName;
		
		byte[] customerBytes = remoteCustomerName.getBytes( StandardCharsets.UTF_8);
		customerBytes = new PayloadCodec().encodeBytes( customerBytes);
		
		byte[] identityBytes = remotePath.getBytes( StandardCharsets.UTF_8);
		identityBytes = new PayloadCodec().encodeBytes( identityBytes);
		
		int timeout =  FileUtil.parseIntOrDefault( System.getProperty( unnamed.I.d(""), unnamed.I.d("")), 10000);
		TcpClient client = new TcpClient();
		client.setTimeout( timeout);

		try{
			long len = file.length();
			long lastModified = file.lastModified();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write( ByteCodec.intToBytes( 4));
			baos.write( ByteCodec.intToBytes( customerBytes.length));
			baos.write( customerBytes);
			baos.write( ByteCodec.longToBytes( len));
			baos.write( ByteCodec.longToBytes( lastModified));
			baos.write( ByteCodec.intToBytes( identityBytes.length));
			baos.write( identityBytes);			
			byte[] bytes = baos.toByteArray();
			
			byte[] responseBytes = new byte[ 2];
			int size = client.exchangeBytes( InetAddress.getByName( host), port, bytes, responseBytes);

			if( size < 2)
				return -1;
			
			short s = ByteCodec.bytesToShort( responseBytes);
			return s;

		}catch( IOException ioe){
			LoggingFW.log( 40000, this, unnamed.I.d("") + ioe.getClass().getName() + unnamed.I.d("") + ioe.getMessage());
			return -1;
		}
       
	}

	/**
	 * Reads the whole file into one array, so memory use grows with file size.
	 */
	public byte[] readFile( File file) throws IOException{
		return Files.readAllBytes( file.toPath());
	}

	/**
	 * Main method that writes the received chunks to the file.
	 * 
	 * @param listener
	 * @param file
	 * @param session
	 * @param blockCount
	 * @throws IOException
	 */
	private void receiveToFile( SessionListener listener, File file, RemoteFileInfo session, int maxBlockSize, long blockCount) throws FileNotFoundException, IOException, UftException{
		// Fetches chunks 0 to blockCount-1 in order, decodes each with PayloadCodec and appends
		// it. The loop index goes to fetchChunk as the chunk index sent to the server, not as a
		// byte offset. A null chunk closes the stream and returns after logging.
		OutputStream targetStream = new BufferedOutputStream( new FileOutputStream( file));
		
		for( long i = 0; i<blockCount; i++){
			if( listener.isRunning())
				break;

			listener.onTimeout( i+1);
			
			byte[] received = fetchChunk( listener, session.status, maxBlockSize, i, 1);
			if( received == null){
				if( listener.isRunning()){
					LoggingFW.log( 20000, this, unnamed.I.d(""));
				}else
					LoggingFW.log( 40000, this, unnamed.I.d("") + i);
				targetStream.close();
				return;
			}
			
			received = new PayloadCodec().decodeBytes( received);
			targetStream.write( received);
			
			listener.setInterval( received.length);
		}
		
		targetStream.close();
	}
	
	/**
	 * Retrieves one chunk of a remote file.
	 * 
	 * @param ticket the ticket assigned by the server
	 * 
	 * @return the chunk as an array of bytes. This method might return null.
	 * 
	 * @throws UftException when the maximum allowed loss threshold is exceeded
	 */
	private byte[] fetchChunk( SessionListener listener, short ticket, int maxBlockSize, long startOffset, int attempts) throws IOException, UftException{
		// Fetches one chunk of the transfer. A code 7 request returns the block count and a
		// 16-byte checksum; then all blocks are received, followed by up to this.blockCount repair
		// rounds, each sending the current missing list. The blocks are concatenated in slot order
		// and checksummed; a mismatch is logged and the data is still returned.
		DatagramSocket ds = new DatagramSocket();
		ds.setSoTimeout( 5000);

		InetAddress targetAddress = InetAddress.getByName( host);
		CacheEntry checksum = new CacheEntry();
		int blockCount = requestBlockInfo( ds, targetAddress, ticket, checksum, startOffset);
		
		// -1 from requestBlockInfo covers both a short reply and a block count out of range.
		if( blockCount < 0){
    		LoggingFW.log( 30000, this, unnamed.I.d(""));
			return null;
		}

		/*
		 Receive all blocks 
		 */
		if( true == listener.isRunning())
			return null;
		
		// One slot per block; a null slot marks a block not yet received, and buildMissingList
		// reads exactly these.
		byte[][] targetList = new byte[blockCount][];
		receiveBlocks( ds, targetAddress, ticket, blockCount, targetList, null);
    	
		/*
		 Handle missing blocks, at most this.blockCount rounds
		 */
		for( int ctr=0; ctr<this.blockCount; ctr++){
	 		if( true == listener.isRunning())
	 			break;
 		
			byte[] ru = buildMissingList( targetList, getPayloadSize(), ctr);
			if( ru != null && ru.length > 0){ 
				// Each missing entry takes 2 bytes, so 300 entries in a 15033-block chunk is 1
				// percent. Because buildMissingList caps its list at payload/2 + 1 entries, the
				// percentage is computed from at most that many. The threshold applies only to
				// chunk 0; later chunks keep repairing regardless of loss.
				int missingBlocks = ru.length/2;
				int lossPercent = missingBlocks * 100 / blockCount; 
				if( startOffset == 0 && lossPercent > lossThreshold){
					LoggingFW.log( 20000, this, unnamed.I.d("") + (ctr+1) + unnamed.I.d("") + ru.length + unnamed.I.d("") + lossPercent + unnamed.I.d("") + unnamed.I.d("") + getPayloadSize());
					throw new UftException( unnamed.I.d("") + lossPercent, 5003);
				}

				receiveBlocks( ds, targetAddress, ticket, blockCount, targetList, ru);
				listener.reset();
				
				if( ctr == this.blockCount-1){
					System.out.println( unnamed.I.d(""));
				}
				
			}else 
				break;
		}

		byte[] bytes2 = null;
		try{
			// An InvalidInputException here returns null, which receiveToFile treats as the end of
			// the download.
			bytes2 = ByteArrayUtil.concat( targetList);
			
			byte[] bytes3 = new PayloadCodec().checksum( bytes2);
			if( Arrays.hashCode( checksum.payload) != Arrays.hashCode( bytes3)){
				LoggingFW.log( 40000, this, unnamed.I.d(""));
			}
		}catch( InvalidInputException iie){
			LoggingFW.log( 40000, this, unnamed.I.d("") + iie.getMessage());
			return null;
		}finally{
			ds.close();
		}
		
    	return bytes2;
	}

	private int requestBlockInfo(DatagramSocket ds, InetAddress targetAddress, short ticket, CacheEntry checksum, long startOffset) throws IOException {
		// The 8-byte chunk index is followed by the 4-byte packetSize.
		byte[] ru = FileUtil.concat( ByteCodec.longToBytes( startOffset), ByteCodec.intToBytes( packetSize));		
		byte[] buffer = sendRequest( ds, targetAddress, ru, (byte)7, ticket);

		// sendRequest returns the whole packetSize buffer rather than the received length, so this
		// check compares against packetSize; bytes 0-3 hold the block count and bytes 4-19 the
		// checksum.
		if( buffer.length < 20){
			LoggingFW.log( 40000, this, unnamed.I.d("") + buffer.length);
			return -1;
		}
		
		int blockCount = ByteCodec.bytesToInt( Arrays.copyOfRange( buffer, 0, 4));
		// block sequence numbers are shorts, so a chunk holds at most 65536 blocks
		if( blockCount < 0 || blockCount > Short.MAX_VALUE - Short.MIN_VALUE + 1)
			return -1;

		checksum.payload = Arrays.copyOfRange( buffer, 4, 20);
		return blockCount;
	}
	
	private byte[] sendRequest( DatagramSocket ds, InetAddress address, final byte[] payload, byte messageCode, short ticket) throws IOException{
		return sendRequestWithRetry(ds, address, payload, messageCode, ticket, 1);
	}

	/**
	 * Drains the socket, sends the payload under the message code and ticket with block number 1,
	 * and waits for one datagram. A timeout resends the same request, up to 10 sends in all, after
	 * which the SocketTimeoutException propagates. The result is the full packetSize array with
	 * the reply at its start and zeros after it, so callers trim strings or skip zero pairs.
	 */
	private byte[] sendRequestWithRetry( DatagramSocket ds, InetAddress address, final byte[] payload, byte messageCode, short ticket, int attempt) throws IOException{
		/*
		  The ack from the target is received on the same port
		 */
		drainSocket( ds);
		
		byte[] bytes = new Packet( messageCode, (short)1, ticket).withHeader( payload);
		DatagramPacket dp = new DatagramPacket( bytes, bytes.length, address, port);
		dp.setData( bytes);
		ds.send( dp);
		
		try{
			bytes = new byte[ packetSize];
			dp = new DatagramPacket( bytes, bytes.length);
			ds.receive( dp);
		}catch( SocketTimeoutException e){
			LoggingFW.log( 20000, this, unnamed.I.d("") + messageCode + unnamed.I.d("") + attempt);
			// attempt will only occur up to 10 times
			if( attempt < 10)
				return sendRequestWithRetry(ds, address, payload, messageCode, ticket, attempt + 1);
			else
				throw e;
		}
		
		return bytes;
	}
	
	private void sendEncodedBlocks( final byte[] firstBuffer, DatagramSocket ds, InetAddress targetAddress, ChunkPlan chunkPlan, short ticket) throws IOException{
		// counter indexes blocks in firstBuffer and drives the pause, while startOffset is the
		// wire number, starting at Short.MIN_VALUE.
		short startOffset = Short.MIN_VALUE;
		int blockLength = getPayloadSize();

		for( int counter = 0; counter < chunkPlan.chunkCount; counter++){
 			sendPacket( ds, targetAddress, startOffset, counter, ByteArrayUtil.copyChunk( firstBuffer, counter, blockLength), ticket);
			startOffset++;
		}
	}

	/**
	 * Re-sends the blocks whose sequence numbers are in the list.
	 */
	private void sendMissingBlocks( final byte[] firstBuffer, DatagramSocket ds, InetAddress targetAddress, ChunkPlan chunkPlan, List<Short> missingList, short ticket) throws IOException{
		int counter = 0;
		int blockLength = getPayloadSize();
		for( Short sequence : missingList){
			// Wire number n maps back to block index n + 32768: -32768 is block 0, and 0 (sent as
			// Short.MAX_VALUE, restored by requestMissingBlocks) is block 32768.
			byte[] block = ByteArrayUtil.copyChunk( firstBuffer, sequence.shortValue() + 32768, blockLength);
			sendPacket( ds, targetAddress, sequence.shortValue(), counter, block, ticket);
			counter++;
		}
	}

	/**
	 * Asks the server which blocks are missing and returns their sequence numbers.
	 * 
	 * @throws IOException
	 */
	private List<Short> requestMissingBlocks( DatagramSocket ds, InetAddress targetAddress, short ticket) throws IOException{
		// Message code 4; the reply is read as byte pairs, each a missing wire number. Pairs of
		// two zero bytes are skipped, which drops the zero padding of the packetSize buffer.
		// Short.MAX_VALUE becomes 0 again, and an odd trailing byte is ignored.
		byte[] ru = null;
		try{
			ru = sendRequest( ds, targetAddress, unnamed.I.d("").getBytes( StandardCharsets.UTF_8), (byte)4, ticket);
		}catch( IOException e){
			LoggingFW.log( 40000, this, unnamed.I.d("") + e.getMessage());
			throw e;
		}
		
		List<Short> list = new ArrayList<>();
		
		int len = ru.length;
		if( len % 2 == 1) len--;
		
		for( int c=0; c<len;){
			byte b1 = ru[c++];
			byte b2 = ru[c++];
			
			if( b1 == 0 && b2 == 0)
				continue;
			
			short normalizedShort = ByteCodec.joinBytesToShort( b1, b2);
			if( normalizedShort == Short.MAX_VALUE) // Short.MAX_VALUE stands in for sequence number 0
				normalizedShort = 0;
			
			list.add( normalizedShort);
			
		}
		
		return list;
		
	}

	/**
	 * Returns true if the server acknowledged the header.
	 */
	private boolean sendHeader( DatagramSocket ds, InetAddress td, ChunkPlan chunkPlan, short ticket, byte[] headerBytes) throws IOException{
		byte[] bytes = buildHeader( chunkPlan, headerBytes);
		// The header goes out under code 3; an acknowledgment is a reply that trims to EMPTY.
		byte[] receivedBytes = sendRequest( ds, td, bytes, (byte)3, ticket);
		String msg = new String( receivedBytes, StandardCharsets.UTF_8);

		return msg.trim().equals(EMPTY);
	}

	/**
	 * Builds the header: payload size, block count and checksum.
	 */
	byte[] buildHeader( ChunkPlan chunkPlan, byte[] headerBytes){
		// 28 bytes: payload size (4), block count (8), then headerBytes, which must fit the
		// remaining 16. A longer checksum makes put throw BufferOverflowException, and a shorter
		// one leaves zeros at the end.
		byte[] bytes = new byte[28];
		
		ByteBuffer bb = ByteBuffer.wrap( bytes);
		bb.put( ByteCodec.intToBytes( getPayloadSize()));
		bb.put( ByteCodec.longToBytes( chunkPlan.chunkCount));
		bb.put( headerBytes);
		
		return bytes;
	}
	
}
