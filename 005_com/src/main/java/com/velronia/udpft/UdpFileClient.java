package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

public class UdpFileClient {

	static final String EMPTY = "";

	public static final String BLANK = EMPTY;

	static final int MAX_CHUNK = 64 * 1024 - 48;

	protected int blockSize = -1;
	protected short maxRounds = 300; // Maximum number of resend rounds per chunk
	protected int pauseEvery = 0; // Pause after every n-th packet sent
	protected int pauseMillis = 0; // A pause in milliseconds
	protected String host;
	protected int port;
	protected int percentThreshold; // A threshold of packet loss rate beyond which we switch to TCP
	protected boolean compressed;

	/**
	 * Status of a file on the server as reported by a query
	 */
	static class FileStatus {
		long timestamp;
		short status;
		long size;
	}

	public UdpFileClient(String host, int port) {
		this.host = host;
		this.port = port;

		// The packet loss threshold can be overridden through a system property
		percentThreshold = CommonUtil
				.parseInt(System.getProperty(StringDecoder.xorDecode(""),
						StringDecoder.xorDecode("")), 70);
	}

	/**
	 * Downloads the file identified by the key. Returns true only if the entire
	 * file was downloaded.
	 */
	public boolean syncFile(TransferProgress progress, File file, String targetDirectory, String fileName, String key)
			throws IOException, UftException {
		FileStatus fileStatus = queryFileState(targetDirectory, fileName, key);

		if (fileStatus.status == -3) {
			throw new UftException(StringDecoder.xorDecode(""),
					5001);
		}

		if (fileStatus.status == -2) {
			return downloadTcp(progress, file, targetDirectory, fileName, key);
		}

		else if (fileStatus.status < 0) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("") + fileStatus.status);
			return false;
		}

		try {
			// the first handshake sets the block size
			if (blockSize == -1) {
				probeWithRetries(host, port);
			}

			// If the block size is really small, switch to TCP right away
			if (blockSize < 255) {
				throw new IOException(StringDecoder.xorDecode("") + blockSize
						+ StringDecoder.xorDecode(""));
			}
		}

		catch (IOException e) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			return downloadTcp(progress, file, targetDirectory, fileName, key);
		}

		long chunkSize = blockSize >= 512 ? 20971520L : 10485760L;

		ChunkLayout layout = new ChunkLayout((int) chunkSize, fileStatus.size);
		long chunks = layout.chunkCount;

		progress.setPacketSize(blockSize);
		progress.setTotalBytes(fileStatus.size);
		progress.setTimestamp(fileStatus.timestamp);
		progress.setSize(chunks);

		if (file.exists()) {
			file.delete();
		}

		try {
			receiveFile(progress, file, fileStatus, (int) chunkSize, chunks);

			progress.reset();

			if (progress.isAborted()) {
				sendCompletion(fileStatus.status, true);

				// return false so we can log that the operation was aborted
				return false;
			}

			// Come here only if we successfully downloaded the entire file
			file.setLastModified(fileStatus.timestamp);
			sendFinish(fileStatus.status);
			return true;
		}

		catch (UftException e) {

			// If it's a percent error, then download via TCP instead
			if (e.getErrorCode() == 5003) {
				return downloadTcp(progress, file, targetDirectory, fileName, key);
			}

			// pass on to the caller to deal with it
			else {
				throw e;
			}
		}
	}

	/**
	 * Used for downloading content via TCP. The server streams the file gzipped
	 * after sending its last modified date and size.
	 */
	boolean downloadTcp(TransferProgress progress, File file, String targetDirectory, String fileName, String key) {
		targetDirectory += EMPTY + fileName + EMPTY + key;

		byte[] buffer = targetDirectory.getBytes(StandardCharsets.UTF_8);
		buffer = new CodecHelper().decode(buffer);

		// request code (5), compression flag, length of the encoded path, encoded path
		buffer = ByteBuffer.allocate(9 + buffer.length).put(ByteConverter.intToBytes(5)) // 4 bytes
				.put((byte) (compressed ? 'Y' : 'N')) // 1 byte
				.put(ByteConverter.intToBytes(buffer.length)) // 4 bytes
				.put(buffer).array();

		OutputStream os = null;
		long numberOfBuffersRead = 0;
		long byteReadCount = 0;

		try {
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

			if (compressed) {
				os = new CodecHelper().encodeOutput(bos);
				System.out.println(StringDecoder.xorDecode(""));
			} else {
				os = bos;
				System.out.println(StringDecoder.xorDecode(""));
			}

			Socket socket = new Socket();

			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(host, port), 10000);

			OutputStream os2 = socket.getOutputStream();
			os2.write(buffer);
			os2.flush();

			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());

			byte[] sizeBytes = new byte[8];
			byte[] dateBytes = new byte[8];

			// Read last modified date and size from the input stream
			bis.read(dateBytes);
			bis.read(sizeBytes);

			long size = ByteConverter.bytesToLong(sizeBytes);

			long timestamp = ByteConverter.bytesToLong(dateBytes);

			progress.setPacketSize(0);
			progress.setTotalBytes(size);
			progress.setTimestamp(timestamp);
			progress.setSize(1);

			GZIPInputStream gis = new GZIPInputStream(bis);

			buffer = new byte[8192];
			int bytesRead = gis.read(buffer);

			if (bytesRead > 0) {
				byteReadCount += (long) bytesRead;
			}

			// bytes not yet reported to the progress
			long bytesToWrite = byteReadCount;

			while (bytesRead != -1) {
				// check if we need to abort
				if (progress != null) {
					if (progress.isAborted()) {
						break;
					}
				}

				os.write(buffer, 0, bytesRead);
				bytesRead = gis.read(buffer);

				if (bytesRead > 0) {
					byteReadCount += (long) bytesRead;
				}

				numberOfBuffersRead++;
				bytesToWrite += bytesRead;

				if (progress != null && numberOfBuffersRead % 100 == 0) {
					progress.addBytes(bytesToWrite);
					bytesToWrite = 0;
				}
			}

			os2.close();
			bis.close();
			socket.close();
			os.close();

			progress.setBytesSent(file.length());
			progress.reset();

			if (file.length() != size) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + CommonUtil.formatSize(size)
						+ StringDecoder.xorDecode("") + CommonUtil.formatSize(file.length()));
			} else {
				file.setLastModified(timestamp);
			}

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")
					+ ioe.getClass().getName() + StringDecoder.xorDecode("")
					+ ioe.getMessage() + StringDecoder.xorDecode("")
					+ byteReadCount + StringDecoder.xorDecode("")
					+ numberOfBuffersRead, ioe);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("")
							+ file);
				}
			}
		}

		return true;
	}

	public byte[] readFileBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Tests the connectivity to the server.
	 * 
	 * @return a set of flags: 1 if the TCP reply reports a value above 10000, 2 if
	 *         a UDP block size could be negotiated; 0 upon an IO Exception
	 */
	public int testServer(String host, int port, boolean allowUdp) {
		int status = 0;
		SocketClient sc = new SocketClient();
		sc.setTimeout(3000);

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(ByteConverter.intToBytes(1));

			byte[] buffer = os.toByteArray();
			buffer = new byte[8];

			int read = sc.exchange(InetAddress.getByName(host), port, os.toByteArray(), buffer);

			if (read == 8) {
				long sum = ByteConverter.bytesToLong(buffer);

				if (sum > 10000) {
					status = 1;
				}
			}

		}

		catch (IOException ioe) {
			LoggingFW.log(20000, this,
					StringDecoder.xorDecode("") + ioe.getMessage());
			return 0;
		}

		if (allowUdp) {
			try {
				blockSize = probeWithRetries(host, port);

				if (blockSize > 10) {
					status = status | 2;
				}
			} catch (IOException ioe) {
				LoggingFW.log(20000, this,
						StringDecoder.xorDecode("")
								+ port + StringDecoder.xorDecode("") + ioe.getMessage());
			}
		}

		return status;
	}

	public boolean sendFile(TransferProgress progress, File file, int fid, long offset, String subdir)
			throws IOException, UftException {
		return uploadFile(progress, file, fid, offset, subdir, null);
	}

	public byte[] sendBatch(TransferProgress progress, File[] list, int fileDescription, String password,
			String targetDirectory) throws IOException, VelroniaException {
		long startTime = System.currentTimeMillis();
		int filesSent = 0;
		boolean transferCompleted = false;
		long totalBytesSent = 0;
		byte[] ack = null;

		try {
			SocketClient sc = new SocketClient(InetAddress.getByName(host), port);

			// We explicitly call flush later on.
			BufferedOutputStream os = new BufferedOutputStream(sc.openOutputStream());

			writeBatchHeader(os, fileDescription, list.length, targetDirectory);

			// Write each file in the list and then flush the stream
			for (File f : list) {
				filesSent++;
				writeFileEntry(progress, os, f, password);
				totalBytesSent += f.length();
				progress.addBytes(f.length());
			}

			os.flush();

			// read one acknowledgement byte per file from the server
			InputStream is = sc.getInputStream();
			ack = new byte[list.length];
			int read = CommonUtil.readFully(is, ack, list.length);

			if (read != list.length) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("")
						+ list.length + StringDecoder.xorDecode("") + read);
			}

			transferCompleted = true;
		} finally {
			if (LoggingFW.isDebugEnabled(BLANK)) {
				String message = (transferCompleted ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")) + StringDecoder.xorDecode("")
						+ list.length + StringDecoder.xorDecode("") + filesSent
						+ StringDecoder.xorDecode("") + CommonUtil.formatBytes(totalBytesSent)
						+ StringDecoder.xorDecode("")
						+ CommonUtil.formatTime(System.currentTimeMillis() - startTime);
				LoggingFW.log(10000, BLANK, message);
			}
		}

		return ack;
	}

	/**
	 * Uploads the file to the server. Returns true only if the upload was
	 * successful.
	 */
	public boolean storeFile(TransferProgress progress, File file, String targetDirectory, String fileName, String key)
			throws IOException, UftException {
		if (!file.exists()) {
			throw new UftException(file.getAbsoluteFile() + StringDecoder.xorDecode(""), 1000002);
		}

		key += file.getName();

		short status = checkFileStatus(file, targetDirectory, fileName, key);

		if (status == -3) {
			throw new UftException(StringDecoder.xorDecode(""),
					5001);
		}

		if (status == -2) {
			return uploadCompressed(progress, file, targetDirectory, fileName, key);
		}

		if (status == -1) {
			throw new UftException(StringDecoder.xorDecode(""),
					5002);
		}

		try {
			boolean sent = uploadChunks(progress, file, status);

			if (progress.isAborted()) {
				sendCompletion(status, true);
			}

			return sent;
		} catch (UftException e) {
			// On heavy packet loss, upload via TCP instead
			if (e.getErrorCode() == 5003) {
				sendCompletion(status, true);
				return uploadCompressed(progress, file, targetDirectory, fileName, key);
			}

			throw e;
		}
	}

	/**
	 * Sends the file over UDP in chunks. Each chunk is encoded and uploaded
	 * separately.
	 */
	private boolean uploadChunks(TransferProgress progress, File file, short code)
			throws IOException, FileNotFoundException, UftException {
		if (code < 0) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")
					+ code);
			return false;
		}

		LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
				+ code);

		// the first handshake sets the block size
		if (blockSize == -1) {
			probeWithRetries(host, port);
		}

		// If the block size is really small, then there's no use trying UDP
		if (blockSize < 255) {
			throw new IOException(StringDecoder.xorDecode("") + blockSize
					+ StringDecoder.xorDecode(""));
		}

		long chunkSize = blockSize >= 512 ? 20971520L : 10485760L;

		ChunkedFileReader cfr = new ChunkedFileReader(file, (int) chunkSize);
		long chunks = cfr.getChunkCount();

		progress.setPacketSize(blockSize);
		progress.setTotalBytes(file.length());
		progress.setTimestamp(file.lastModified());
		progress.setSize(chunks);

		for (long i = 0; i < chunks; i++) {
			// See if the user has asked us to abort the transmission
			if (progress.isAborted()) {
				return false;
			}

			progress.setElapsedTime(i + 1);

			byte[] buffer = cfr.readChunk();

			byte[] ecb = new CodecHelper().decode(buffer);

			uploadChunked(progress, ecb, code, 1);

			// This is the data that was sent after encoding
			progress.addBytes(ecb.length);
		}

		// Send a flag indicating we are done
		sendModeFlag(code, true);

		progress.reset();

		return true;
	}

	private void sendModeFlag(short code, boolean mode) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		socket.setSendBufferSize(blockSize);
		socket.setSoTimeout(2000);
		InetAddress ia = InetAddress.getByName(host);

		byte[] modeFlag = new byte[1];
		modeFlag[0] = (byte) (mode ? 1 : 2);

		byte[] ack = exchange(socket, ia, modeFlag, (byte) 6, code);
		String response = new String(ack, StandardCharsets.UTF_8).trim();

		if (!response.equals(EMPTY)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
		}

		socket.close();

	}

	/**
	 * Sends the header which includes the payload size, the number of packets and
	 * the checksum. Returns true if the server accepted it.
	 */
	private boolean sendHeader(DatagramSocket socket, InetAddress ia, ChunkLayout cl, short code, byte[] crcBytes)
			throws IOException {

		byte[] aobah = buildHeader(cl, crcBytes);

		byte[] ack = exchange(socket, ia, aobah, (byte) 3, code);
		String response = new String(ack, StandardCharsets.UTF_8).trim();

		return response.equals(EMPTY);
	}

	public void setPause(int pauseMillis, int pauseEvery) {
		this.pauseMillis = pauseMillis;
		this.pauseEvery = pauseEvery;
	}

	/**
	 * the maximum number of rounds in which missing packets are requested again
	 */
	public void setMaxRounds(short maxRounds) {
		this.maxRounds = maxRounds;
	}

	/**
	 * Downloads a single chunk of the file over UDP.
	 * 
	 * @return the bytes of the chunk, or null if the manifest could not be read,
	 *         the transfer was aborted before any packet was read or the content
	 *         was invalid
	 */
	private byte[] receiveFileChunks(TransferProgress progress, short fid, int chunkSize, long chunkId, int iteration)
			throws IOException, UftException {
		DatagramSocket socket = new DatagramSocket();

		socket.setSoTimeout(5000);
		InetAddress ia = InetAddress.getByName(host);

		// receives the checksum used to verify the downloaded chunk
		TransferFile stf = new TransferFile();

		int packetCount;
		// packet numbers are shorts, so a chunk holds at most 65536 packets
		if ((packetCount = fetchManifest(socket, ia, fid, stf, chunkId)) < 0
				|| packetCount > Short.MAX_VALUE - Short.MIN_VALUE + 1) {
			LoggingFW.log(30000, this,
					StringDecoder.xorDecode(""));
			return null;
		}

		if (progress.isAborted()) {
			return null;
		}

		byte[][] buffers = new byte[packetCount][];

		transferChunks(socket, ia, fid, packetCount, buffers, null);

		int x = 0;

		try {
			for (x = 0; x < maxRounds; x++) {
				if (progress.isAborted()) {
					break; // fall through and return what content was downloaded
				}

				// check how many packets didn't come through
				byte[] missingChunks = buildMissingList(buffers, getPayloadSize(), x);

				// If the buffer is null, then all packets were downloaded
				if (missingChunks == null || missingChunks.length == 0) {
					break;
				}

				int threshold = (int) (100 * (missingChunks.length / 2) / packetCount);

				// Only a download starting at the first chunk switches to TCP on heavy packet loss
				if (chunkId == 0 && threshold > percentThreshold) {
					String message = StringDecoder.xorDecode("")
							+ (x + 1) + StringDecoder.xorDecode("") + missingChunks.length
							+ StringDecoder.xorDecode("")
							+ (threshold) + StringDecoder.xorDecode("")
							+ StringDecoder.xorDecode("") + getPayloadSize();
					LoggingFW.log(20000, this, message);

					throw new UftException(StringDecoder.xorDecode("") + threshold,
							5003);
				}

				// Otherwise, request the missing packets again
				transferChunks(socket, ia, fid, packetCount, buffers, missingChunks);

				progress.onPacket();

				if (x == maxRounds - 1) {
					System.out.println(StringDecoder.xorDecode(""));
				}
			}

			byte[] fullBytes = ByteArrayUtil.concat(buffers);
			byte[] checksum = new CodecHelper().wrapBytes(fullBytes);

			// compare the checksum of the downloaded content with the one in the header
			if (Arrays.hashCode(stf.spare) != Arrays.hashCode(checksum)) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			}

			return fullBytes;
		}

		catch (InvalidInputException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ ioe.getMessage());
		}

		finally {
			socket.close();
		}

		return null;
	}

	/**
	 * Writes the file, encrypted when a password is given, along with its name,
	 * last modified date and length to the stream
	 */
	private void writeFileEntry(TransferProgress progress, OutputStream os, File fileRef, String password)
			throws IOException, VelroniaException {
		byte[] targetBuffer;

		boolean isClearText = true;

		if (password == null || password.length() <= 0) {
			byte[] file = CommonUtil.readAllBytes(fileRef);
			targetBuffer = new CodecHelper().decode(file);
		} else {
			isClearText = false;
			AesFileCipher fc = new AesFileCipher();
			InputStream is = new BufferedInputStream(new FileInputStream(fileRef));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			fc.processStream(fileRef.getName(), fileRef.length(), password, true, is, baos);
			is.close();
			targetBuffer = baos.toByteArray();
		}

		DataOutputStream dos = new DataOutputStream(os);
		dos.writeBoolean(isClearText);
		dos.writeUTF(fileRef.getName());
		dos.writeLong(fileRef.lastModified());
		dos.writeLong(targetBuffer.length);

		os.write(targetBuffer);
	}

	/**
	 * Returns the number of packets the chunk was split into and also as a side
	 * effect sets the 16 byte checksum of the chunk
	 */
	private int fetchManifest(DatagramSocket socket, InetAddress ia, short fid, TransferFile stf, long chunk)
			throws IOException {
		byte[] chunkIndex = ByteConverter.longToBytes(chunk);
		byte[] blockSizeIndex = ByteConverter.intToBytes(blockSize);
		byte[] requestCode = CommonUtil.concat(chunkIndex, blockSizeIndex);

		byte[] response = exchange(socket, ia, requestCode, (byte) 7, fid);

		if (response.length < 20) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ response.length);
			return -1;
		}

		int actual = ByteConverter.bytesToInt(Arrays.copyOfRange(response, 0, 4));

		stf.spare = Arrays.copyOfRange(response, 4, 16 + 4);

		return actual;
	}

	/**
	 * Requests packets from the server and stores them in the buffers until the
	 * socket times out. Returns the number of packets received.
	 * 
	 * If one of the packets falls outside the expected range, it is logged once
	 * and ignored
	 */
	private int transferChunks(DatagramSocket socket, InetAddress ia, short fid, int packetCount, byte[][] buffers,
			byte[] missingChunks) throws IOException {
		int actualChunks = 0;
		// Since this socket is reused, we drain it of all stray packets
		drainSocket(socket);
		CommonUtil.sleep(50);

		int currentTimeout = socket.getSoTimeout();

		socket.setSoTimeout(2000);

		int sendCommand = missingChunks == null ? 8 : 9;
		Packet content = new Packet((byte) sendCommand, (short) 1, fid);
		byte[] response = missingChunks == null ? content.withHeader(ByteConverter.intToBytes(blockSize))
				: content.withHeader(missingChunks);

		DatagramPacket send = new DatagramPacket(response, response.length, ia, port);
		send.setData(response);
		socket.send(send);

		int count = 0;
		boolean failed = false;
		boolean first = true;

		try {
			// Packet numbers range from -32768 to 32767; they are mapped to buffer indexes
			while (true) {
				byte[] chunk = new byte[blockSize];
				DatagramPacket recv = new DatagramPacket(chunk, chunk.length);

				socket.receive(recv);
				chunk = recv.getData();

				short datagramNumber = ByteConverter.bytesToShort(Arrays.copyOfRange(chunk, 0, 2));

				// after the first packet, wait only briefly for the rest
				if (first) {
					socket.setSoTimeout(100);
					first = false;
				}

				if (datagramNumber == 0) {
					continue;
				}

				int logicalDatagramNumber = datagramNumber == Short.MAX_VALUE ? 32768 : datagramNumber + 32768;

				if (logicalDatagramNumber < 0 || logicalDatagramNumber >= buffers.length) {
					if (!failed) {
						LoggingFW.log(40000, this, StringDecoder.xorDecode("")
								+ logicalDatagramNumber + StringDecoder.xorDecode("")
								+ count + StringDecoder.xorDecode("") + buffers.length
								+ StringDecoder.xorDecode("") + datagramNumber);
						failed = true;
					}
				} else {

					byte[] raw = Arrays.copyOfRange(chunk, 2, recv.getLength());

					actualChunks++;

					buffers[logicalDatagramNumber] = raw;
				}

				count++;
			}
		} catch (SocketTimeoutException ioe) {
			socket.setSoTimeout(currentTimeout);
		}

		return actualChunks;
	}

	/**
	 * Reads and discards all packets queued up on the socket
	 */
	public void drainSocket(DatagramSocket socket) throws IOException {
		byte[] chunk = new byte[blockSize];
		DatagramPacket recv = new DatagramPacket(chunk, chunk.length);

		// reduce the timeout to get out fast
		int currentTimeout = socket.getSoTimeout();
		socket.setSoTimeout(1);

		while (true) {
			try {
				socket.receive(recv);
			}

			// In either case, we break and restore the timeout to what it was earlier
			catch (SocketException | InterruptedIOException se) {
				break;
			}
		}

		socket.setSoTimeout(currentTimeout);
	}

	/**
	 * Tests the configured server over TCP and UDP
	 */
	public int detectBlockSize() {
		return testServer(host, port, true);
	}

	/**
	 * Probes up to three times and if it times out every time, then throws the
	 * exception
	 */
	public int probeWithRetries(String host, int port) throws IOException {
		int maxRetries = 3;
		int in = 0;
		int ex = 0;

		for (int i = 0; i < maxRetries; i++) {
			try {
				blockSize = probeBlockSize(host, port);
				return blockSize;
			} catch (SocketTimeoutException set) {
				if (ex == maxRetries - 1) {
					throw set;
				}

				ex = ++in;
			}
		}

		return 0;
	}

	/**
	 * Identifies the block size to be exchanged between client and server. The
	 * method is also a probe on whether or not a UDP connection can be
	 * established.
	 */
	int probeBlockSize(String host, int port) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		final int localMax = MAX_CHUNK;

		socket.setSoTimeout(2000);

		byte[] out = new byte[localMax];

		for (int i = 0; i < localMax; i++) {
			out[i] = 'A';
		}

		out[localMax - 1] = 'B';

		Packet pkt = new Packet((byte) 1);
		out = pkt.withHeader(out);

		InetAddress ia = InetAddress.getByName(host);

		DatagramPacket send = new DatagramPacket(out, out.length, ia, port);
		send.setData(out);
		socket.send(send);

		byte[] ack = new byte[256];
		DatagramPacket received = new DatagramPacket(ack, ack.length);
		socket.receive(received);
		socket.close();

		// the server replies with the block size as text
		String message = new String(ack, StandardCharsets.UTF_8);

		try {
			blockSize = Integer.parseInt(message.trim());
		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + nfe.getMessage());
			blockSize = 256;
		}

		LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
				+ blockSize);
		return blockSize;
	}

	private void sendCompletion(short fid, boolean normalCompletion) {
		try {
			DatagramSocket socket = new DatagramSocket();
			InetAddress ia = InetAddress.getByName(host);

			byte[] aobah = new byte[20];
			for (int i = 0; i < aobah.length; i++)
				aobah[i] = 'A';

			byte cmd = normalCompletion ? (byte) 11 : (byte) 12;
			exchange(socket, ia, aobah, cmd, fid);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ioe.getMessage());
		}
	}

	private void sendFinish(short fid) throws IOException {
		byte[] cc = new byte[1];
		cc[0] = 1;

		DatagramSocket socket = new DatagramSocket();
		socket.setSendBufferSize(blockSize);
		socket.setSoTimeout(3000);
		InetAddress ia = InetAddress.getByName(host);

		byte[] ack = exchange(socket, ia, cc, (byte) 10, fid);
		String response = new String(ack, StandardCharsets.UTF_8).trim();

		if (!response.equals(EMPTY)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
		}

		socket.close();
	}

	/**
	 * Builds the list of packet numbers that are still missing, two bytes each.
	 * At most half the given size plus one entries are listed. Returns null if no
	 * packet is missing.
	 */
	private byte[] buildMissingList(byte[][] buffers, int blockSize, int pass) {
		int attempts = 0;
		blockSize = blockSize / 2;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			for (int i = 0; i < buffers.length; i++) {
				short value = (short) (i - 32768);
				if (buffers[i] == null) {
					short converted = (short) (i - 32768);

					// packet number zero is sent as Short.MAX_VALUE
					if (converted == 0) {
						converted = Short.MAX_VALUE;
					}

					attempts++;
					baos.write(ByteConverter.shortToBytes(converted));

					if (attempts > blockSize) {
						break;
					}
				}
			}

		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ ioe.getMessage());
			return null;
		}

		if (attempts == 0) {
			return null;
		}

		return baos.toByteArray();
	}

	/**
	 * Sends the request header followed by the gzipped file content over TCP.
	 * 
	 * @param buffer
	 *            request header to write to the output stream
	 */
	private boolean streamGzipFile(TransferProgress progress, File file, byte[] buffer) {
		try {
			Socket server = new Socket();
			server.setSoTimeout(100000);
			server.connect(new InetSocketAddress(host, port), 10000);

			OutputStream oos = server.getOutputStream();
			oos.write(buffer);
			oos.flush();

			long startTime = System.currentTimeMillis();

			InputStream fis = new BufferedInputStream(new FileInputStream(file));

			InputStream ins;

			if (compressed) {
				ins = new CodecHelper().encodeStream(fis);
			} else {
				ins = fis;
			}

			// The output is always GZIP
			GZIPOutputStream gos = new GZIPOutputStream(oos);

			if (LoggingFW.isDebugEnabled(BLANK)) {
				LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("") + file.getName());
			}

			long bytesWritten = 0;
			long totalBytes = 0;

			byte[] data = new byte[8192]; // 8K
			int bytesRead = ins.read(data);

			if (bytesRead > 0) {
				totalBytes += bytesRead;
			}

			int tempBytes = bytesRead;

			while (bytesRead != -1) {
				gos.write(data, 0, bytesRead);
				bytesRead = ins.read(data);

				if (bytesRead > 0) {
					totalBytes += bytesRead;
				}

				bytesWritten++;
				tempBytes += bytesRead;

				// Report progress and check for an abort every 100 buffers
				if (bytesWritten % 100 == 0) {
					progress.addBytes(tempBytes);
					tempBytes = 0;

					if (progress.isAborted()) {
						break;
					}
				}
			}

			gos.finish();
			oos.flush();

			progress.setBytesSent(file.length());
			progress.reset();

			if (LoggingFW.isDebugEnabled(BLANK)) {
				LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
						+ file.getName()
						+ StringDecoder.xorDecode("")
						+ CommonUtil.formatSize(totalBytes)
						+ StringDecoder.xorDecode("")
						+ CommonUtil.formatTime(System.currentTimeMillis() - startTime));
			}

			if (progress.isAborted()) {
				ins.close();
				server.close();
				return false;
			}

			// read the two byte status code back
			InputStream is = server.getInputStream();
			byte[] result = new byte[2];
			is.read(result);

			String message = new String(result);

			ins.close();
			server.close();

			if (message.equals(EMPTY)) {
				return true;
			} else {
				LoggingFW.log(30000, this,
						StringDecoder.xorDecode("")
								+ file.getAbsolutePath() + StringDecoder.xorDecode("") + message);
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("") + file.getName()
							+ StringDecoder.xorDecode("")
							+ ioe.getMessage(),
					ioe);
		}
		return false;
	}

	private void writeBatchHeader(BufferedOutputStream gos, int fileDescription, int size, String pathname) throws IOException {
		byte[] pathnameBytes = pathname.getBytes(StandardCharsets.UTF_8);
		pathnameBytes = new CodecHelper().decode(pathnameBytes);

		gos.write(ByteConverter.intToBytes(7));
		gos.write(ByteConverter.intToBytes(fileDescription));
		gos.write(ByteConverter.intToBytes(size));
		gos.write(ByteConverter.intToBytes(pathnameBytes.length));
		gos.write(pathnameBytes);
	}

	/**
	 * Requests the server for the status, size and last modified date of a given
	 * file. The status is -1 if the request failed.
	 */
	FileStatus queryFileState(String targetDirectory, String fileName, String key) {
		targetDirectory += EMPTY + fileName + EMPTY + key;

		byte[] fileNameBytes = targetDirectory.getBytes(StandardCharsets.UTF_8);
		fileNameBytes = new CodecHelper().decode(fileNameBytes);

		byte[] request = ByteBuffer.allocate(8 + fileNameBytes.length)
				.put(ByteConverter.intToBytes(3))
				.put(ByteConverter.intToBytes(fileNameBytes.length)) // 4 bytes
				.put(fileNameBytes)
				.array();

		SocketClient sc = new SocketClient();

		sc.setTimeout(10000);

		try {
			InetAddress address = InetAddress.getByName(host);
			byte[] reply = new byte[18];
			int read = sc.exchange(address, port, request, reply);

			if (read < 2) {
				return new FileStatus() {
					{
						timestamp = status = -1;
						size = -1;
					}
				};
			}

			short code = ByteConverter.bytesToShort(Arrays.copyOfRange(reply, 0, 2));
			long size = ByteConverter.bytesToLong(Arrays.copyOfRange(reply, 2, 10));
			long timestamp = ByteConverter.bytesToLong(Arrays.copyOfRange(reply, 10, 18));

			return new FileStatus() {
				{
					status = code;
					this.size = size;
					this.timestamp = timestamp;
				}
			};
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ ioe.getClass().getName() + StringDecoder.xorDecode("")
							+ ioe.getMessage());
			return new FileStatus() {
				{
					timestamp = status = -1;
					size = -1;
				}
			};
		}
	}

	/**
	 * Asks the server whether it is ready to accept the file at the given position.
	 * Returns -1 if the request failed.
	 */
	protected short queryUploadStatus(File file, int fileId, long position) {
		String targetDirectory = file.getAbsolutePath();
		byte[] fileNameBytes = targetDirectory.getBytes(StandardCharsets.UTF_8);
		byte[] fileNameEb = new CodecHelper().decode(fileNameBytes);

		SocketClient sc = new SocketClient();
		sc.setTimeout(10000);

		try {
			ByteBuffer bb = ByteBuffer.allocate(36 + fileNameEb.length)
					.put(ByteConverter.intToBytes(2))
					.put(ByteConverter.intToBytes(fileId))
					.put(ByteConverter.longToBytes(position))
					.put(ByteConverter.longToBytes(file.length()))
					.put(ByteConverter.longToBytes(file.lastModified()))
					.put(ByteConverter.intToBytes(fileNameEb.length))
					.put(fileNameEb);

			byte[] reply = new byte[2];
			int read = sc.exchange(InetAddress.getByName(host), port, bb.array(), reply);

			if (read < 2) {
				return -1;
			}

			return ByteConverter.bytesToShort(reply);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ ioe.getClass().getName() + StringDecoder.xorDecode("")
							+ ioe.getMessage());
			return -1;
		}
	}

	protected short checkFileStatus(File file, String targetDirectory, String fileName, String key) {
		targetDirectory += EMPTY + fileName;

		byte[] fileNameBytes = targetDirectory.getBytes(StandardCharsets.UTF_8);
		fileNameBytes = new CodecHelper().decode(fileNameBytes);

		byte[] fileKeyBytes = key.getBytes(StandardCharsets.UTF_8);
		fileKeyBytes = new CodecHelper().decode(fileKeyBytes);

		int fileCommandTimeout = CommonUtil.parseInt(System.getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode("")), 10000);
		SocketClient sc = new SocketClient();
		sc.setTimeout(fileCommandTimeout);

		try {

			long length = file.length();
			long timestamp = file.lastModified();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(ByteConverter.intToBytes(4));
			baos.write(ByteConverter.intToBytes(fileNameBytes.length));
			baos.write(fileNameBytes);
			baos.write(ByteConverter.longToBytes(length));
			baos.write(ByteConverter.longToBytes(timestamp));
			baos.write(ByteConverter.intToBytes(fileKeyBytes.length));
			baos.write(fileKeyBytes);

			byte[] request = baos.toByteArray();

			byte[] reply = new byte[2];
			int read = sc.exchange(InetAddress.getByName(host), port, request, reply);

			if (read < 2) {
				return -1;
			}

			return ByteConverter.bytesToShort(reply);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ ioe.getClass().getName() + StringDecoder.xorDecode("")
							+ ioe.getMessage());
			return -1;
		}
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	byte[] buildHeader(ChunkLayout cl, byte[] crcBytes) {
		byte[] aobah = new byte[4 + 4 + 20];

		ByteBuffer bb = ByteBuffer.wrap(aobah);
		bb.put(ByteConverter.intToBytes(getPayloadSize()));
		bb.put(ByteConverter.longToBytes(cl.chunkCount));
		bb.put(crcBytes);

		return aobah;
	}

	// Number of payload bytes carried by each datagram
	int getPayloadSize() {
		return this.blockSize - 5;
	}

	private void sendAllChunks(byte[] compressedFile, DatagramSocket socket, InetAddress ia, ChunkLayout cl, short fid)
			throws IOException {
		// Packet numbers start at Short.MIN_VALUE
		short startingPacketId = Short.MIN_VALUE;
		int counter = 0;

		int payloadSize = getPayloadSize();
		counter = 0;

		for (int i = 0; i < cl.chunkCount; i++) {
			byte[] chunk = ByteArrayUtil.copyChunk(compressedFile, counter, payloadSize);
			sendPacket(socket, ia, startingPacketId, counter, chunk, fid);

			startingPacketId++;
			counter++;
		}
	}

	private void sendChunkList(byte[] compressedFile, DatagramSocket socket, InetAddress ia, ChunkLayout cl,
			List<Short> validResends, short fid) throws IOException {
		int packetCounter = 0;
		int payloadSize = getPayloadSize();

		for (short packetId : validResends) {
			byte[] chunk = ByteArrayUtil.copyChunk(compressedFile, packetId + 32768, payloadSize);
			sendPacket(socket, ia, packetId, packetCounter, chunk, fid);

			packetCounter++;
		}
	}

	private void sendPacket(DatagramSocket socket, InetAddress ia, short packetId, int myCounter, byte[] chunk,
			short fid) throws IOException {
		Packet p = new Packet((byte) 2, packetId, fid);
		byte[] buffer = p.withHeader(chunk);

		DatagramPacket dp = new DatagramPacket(buffer, buffer.length, ia, port);
		dp.setData(buffer);
		socket.send(dp);

		if (pauseMillis > 0) {
			if (myCounter > 0 && myCounter % pauseEvery == 0) {
				try {
					Thread.sleep(pauseMillis);
				} catch (InterruptedException ie) {
					// Ignore
				}
			}
		}
	}

	private boolean sendFlagAck(DatagramSocket socket, InetAddress ia, boolean isReadComplete, short fid)
			throws IOException {
		byte[] modeFlag = new byte[1];
		modeFlag[0] = (byte) (isReadComplete ? 1 : 2);

		byte[] ack = exchange(socket, ia, modeFlag, (byte) 5, fid);

		String response = new String(ack, StandardCharsets.UTF_8).trim();
		boolean accepted = response.equals(EMPTY);

		if (!accepted) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode(""));
		}

		return accepted;
	}

	/**
	 * Asks the server for the packets it is still missing
	 */
	private List<Short> fetchMissingPackets(DatagramSocket socket, InetAddress ia, short fid) throws IOException {
		byte[] request = StringDecoder.xorDecode("").getBytes(StandardCharsets.UTF_8);
		byte[] response;

		try {
			response = exchange(socket, ia, request, (byte) 4, fid);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ioe.getMessage());
			throw ioe;
		}

		List<Short> missing = new ArrayList<>();
		int length = response.length;

		// ignore a trailing odd byte
		if (length % 2 == 1) {
			length--;
		}

		for (int i = 0; i < length; i += 2) {
			// two zero bytes carry no packet number
			if (response[i] != 0 || response[i + 1] != 0) {
				short packetId = ByteConverter.pairBytesToShort(response[i], response[i + 1]);

				// packet number zero is sent as Short.MAX_VALUE
				if (packetId == 32767) {
					packetId = 0;
				}

				missing.add(packetId);
			}
		}

		return missing;
	}

	/**
	 * Uploads one encoded chunk over UDP and resends missing packets for up to 50
	 * rounds. Returns the number of resend rounds, or -1 if the header was
	 * rejected.
	 */
	private int uploadChunked(TransferProgress progress, byte[] content, short fid, int attempt)
			throws IOException, UftException {
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(2000);
		InetAddress ia = InetAddress.getByName(host);
		ChunkLayout layout = new ChunkLayout(getPayloadSize(), content.length);

		if (!sendHeader(socket, ia, layout, fid, new CodecHelper().wrapBytes(content))) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			return -1;
		}

		sendAllChunks(content, socket, ia, layout, fid);

		int rounds = 0;
		boolean complete = false;

		for (int round = 0; round < 50; round++) {
			if (progress.isAborted()) {
				complete = false;
				break;
			}

			List<Short> missing = fetchMissingPackets(socket, ia, fid);

			if (missing.size() <= 0) {
				complete = true;
				break;
			}

			int packetCount = Math.max(1, content.length / getPayloadSize());
			int percent = missing.size() * 100 / packetCount;

			if (percent > percentThreshold) {
				LoggingFW.log(20000, this,
						StringDecoder.xorDecode("")
								+ (round + 1) + StringDecoder.xorDecode("") + missing.size()
								+ StringDecoder.xorDecode("") + percent + StringDecoder.xorDecode("")
								+ StringDecoder.xorDecode("") + getPayloadSize());
				throw new UftException(StringDecoder.xorDecode("") + percent, 5003);
			}

			rounds++;
			sendChunkList(content, socket, ia, layout, missing, fid);
			progress.onPacket();
		}

		if (!sendFlagAck(socket, ia, complete, fid)) {
			if (attempt <= 5) {
				socket.close();
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + (attempt + 1));
				return uploadChunked(progress, content, fid, attempt + 1);
			}

			throw new IOException(StringDecoder.xorDecode(""));
		}

		socket.close();
		return rounds;
	}

	/**
	 * Downloads all chunks of the file over UDP and writes them to the file
	 */
	private void receiveFile(TransferProgress progress, File file, FileStatus fileStatus, int chunkSize, long chunkCount)
			throws FileNotFoundException, IOException, UftException {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));

		for (long chunkId = 0; chunkId < chunkCount; chunkId++) {
			if (progress.isAborted()) {
				break;
			}

			progress.setElapsedTime(chunkId + 1);

			byte[] chunk = receiveFileChunks(progress, fileStatus.status, chunkSize, chunkId, 1);

			if (chunk == null) {
				if (progress.isAborted()) {
					LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
				} else {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + chunkId);
				}

				os.close();
			}

			byte[] data = new CodecHelper().encode(chunk);
			os.write(data);
			progress.addBytes(data.length);
		}

		os.close();
	}

	private byte[] exchange(DatagramSocket socket, InetAddress ia, byte[] content, byte command, short fid)
			throws IOException {
		return exchangeWithRetry(socket, ia, content, command, fid, 1);
	}

	/**
	 * Sends the command and waits for the reply, retrying on a timeout up to 10
	 * attempts
	 */
	private byte[] exchangeWithRetry(DatagramSocket socket, InetAddress ia, byte[] content, byte command, short fid,
			int attempts) throws IOException {
		drainSocket(socket);

		Packet p = new Packet(command, (short) 1, fid);
		byte[] fc = p.withHeader(content);

		DatagramPacket send = new DatagramPacket(fc, fc.length, ia, port);
		send.setData(fc);
		socket.send(send);

		try {
			byte[] buffer = new byte[blockSize];
			DatagramPacket received = new DatagramPacket(buffer, buffer.length);
			socket.receive(received);

			return buffer;
		} catch (SocketTimeoutException set) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("")
					+ command + StringDecoder.xorDecode("") + attempts);

			// give up if all the attempts were used up
			if (attempts >= 10) {
				throw set;
			}
		}

		return exchangeWithRetry(socket, ia, content, command, fid, attempts + 1);
	}

	/**
	 * Sends the file gzipped over TCP and returns true only if the server
	 * confirmed the upload.
	 */
	boolean uploadCompressed(TransferProgress progress, File file, String targetDirectory, String fileName,
			String key) {
		targetDirectory += EMPTY + fileName + EMPTY + key;

		byte[] buffer = targetDirectory.getBytes(StandardCharsets.UTF_8);
		buffer = new CodecHelper().decode(buffer);

		int headerLength = 4 + 4 + buffer.length + 8 + 8 + 1;

		ByteBuffer bb1 = ByteBuffer.allocate(headerLength)
				.put(ByteConverter.intToBytes(6)) // 4 bytes
				.put(ByteConverter.intToBytes(buffer.length)) // 4 bytes
				.put(buffer)
				.put(ByteConverter.longToBytes(file.length())) // size
				.put(ByteConverter.longToBytes(file.lastModified())) // timestamp
				.put((byte) (compressed ? 'Y' : 'N'));

		progress.setPacketSize(0);
		progress.setTotalBytes(file.length());
		progress.setTimestamp(file.lastModified());
		progress.setSize(1);

		return streamGzipFile(progress, file, bb1.array());
	}

	public boolean uploadFile(TransferProgress progress, File file, int fid, long offset, String subdir,
			String relPath) throws IOException, UftException {
		if (offset > 0) {
			LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
					+ file.getAbsolutePath() + StringDecoder.xorDecode("") + fid
					+ StringDecoder.xorDecode("") + subdir + StringDecoder.xorDecode("") + relPath);

			boolean status = sendFileMetadata(progress, file, (int) fid, offset, subdir, relPath);

			if (status) {
				LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
						+ relPath + StringDecoder.xorDecode(""));
			} else {
				LoggingFW.log(10000, BLANK, StringDecoder.xorDecode("")
						+ relPath + StringDecoder.xorDecode(""));
			}

			return status;
		}

		short status = queryUploadStatus(file, (int) fid, offset);

		if (status == -3) {
			throw new UftException(StringDecoder.xorDecode(""),
					5001);
		}

		else if (status == -2) {
			return sendFileMetadata(progress, file, (int) fid, offset, subdir, relPath);
		}

		else {
			return uploadChunks(progress, file, status);
		}
	}

	private boolean sendFileMetadata(TransferProgress progress, File fileName, int fid, long offset, String subdir,
			String relPath) {
		long startTime = System.currentTimeMillis();
		boolean transferCompleted = false;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				// request code, file id, offset, size, last modified, compression, relative path, subdirectory
				baos.write(ByteConverter.intToBytes(8));

				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(fid);
				dos.writeLong(offset);
				dos.writeLong(fileName.length());
				dos.writeLong(fileName.lastModified());
				dos.writeBoolean(compressed);

				if (relPath == null) {
					relPath = fileName.getName();
				}

				dos.writeUTF(relPath);
				dos.writeUTF(subdir);
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ioe.getMessage());
				return false;
			}

			progress.setPacketSize(0);
			progress.setTotalBytes(fileName.length());
			progress.setTimestamp(fileName.lastModified());
			progress.setSize(1);

			boolean status = streamGzipFile(progress, fileName, baos.toByteArray());
			transferCompleted = true;
			return status;
		} finally {
			if (LoggingFW.isDebugEnabled(BLANK)) {
				String message = (transferCompleted ? StringDecoder.xorDecode("") : StringDecoder.xorDecode(""))
						+ StringDecoder.xorDecode("")
						+ fileName.getName() + StringDecoder.xorDecode("")
						+ CommonUtil.formatBytes(fileName.length()) + StringDecoder.xorDecode("")
						+ CommonUtil.formatTime(System.currentTimeMillis() - startTime);
				LoggingFW.log(10000, BLANK, message);
			}
		}
	}
}
