/*
 * Serves one TCP connection of the file-transfer protocol: writeTimestamp, overriding
 * TimedSession, picks a reply by the request code held in length. Code 1 returns the server clock,
 * 2 and 4 store a send entry in the FileCache singleton and return its id, 3 registers a receive
 * entry and returns the file's time and size, 5 streams a cached file to the client
 * gzip-compressed, and 6 writes an uploaded gzip stream into a cached file. Each handler reads its
 * own request fields from the same buffered input and writes straight to the buffered output.
 */
package com.velronia.udpft;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.server.TimedSession;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileTransferSession extends TimedSession {
	final static int MODE_TIME = 1;
	final static int MODE_LENGTH = 2;
	final static int MODE_INFO = 3;
	final static int MODE_FILE_SIZE = 4;
	final static int MODE_DOWNLOAD = 5;
	final static int MODE_UPLOAD = 6;
	private static final String HEADER_SEPARATOR = "";

	public FileTransferSession(Socket s) {
		super(s);
		// maxLength is set to 6, the value of MODE_UPLOAD, the highest request code handled below.
		this.maxLength = 6;
	}

	/**
	 * Builds a CacheEntry from the remaining request bytes and the request code, stores it as a
	 * send entry and replies with its id as two bytes; a VelroniaException is logged and answered
	 * with -1, so the reply is still two bytes.
	 */
	private void replyFileSize(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		try {
			CacheEntry e = new CacheEntry(in, this.length);
			// The id is narrowed to a short, so a value past 32767 wraps: 70000 would be sent as
			// 4464.
			out.write(ByteCodec.shortToBytes((short)FileCache.getInstance().storeSendEntry(e)));
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, decode("")+e1.getMessage());
			out.write(ByteCodec.shortToBytes((short)-1));
		}
	}

	@Override
	protected void writeTimestamp(BufferedInputStream bIn, BufferedOutputStream out) throws IOException {
		LoggingFW.log(10000, "", decode(""));

		if (this.length == MODE_TIME) {
			out.write(ByteCodec.longToBytes(System.currentTimeMillis()));
		} else if (this.length == MODE_LENGTH || this.length == MODE_FILE_SIZE) {
			replyFileSize(bIn, out);
		} else if (this.length == MODE_INFO) {
			sendFileInfo(bIn, out);
		} else if (this.length == MODE_DOWNLOAD) {
			sendFile(bIn, out);
		} else if (this.length == MODE_UPLOAD) {
			receiveFile(bIn, out);
		}
	}

	/**
	 * Receives an uploaded file. The input carries the length of an encoded header, the header
	 * itself (three tokens), the file size, the last-modified time, an encoding flag and then the
	 * gzip-compressed file content.
	 * 
	 * @param in
	 * @param out
	 */
	private void receiveFile(BufferedInputStream in, BufferedOutputStream out) {

		try {
			long gap = 0;

			byte[] headerI = null;
			DeltaMerger h = new DeltaMerger();
			// The header length is read first and capped at 1048576 bytes before an array of that
			// size is allocated; a larger value goes to the VelroniaException handler.
			if ((gap = h.readInt(in)) > 1048576) {
				throw new VelroniaException(decode("") + gap + decode(""));
			}

			headerI = new byte[(int) gap];
			in.read(headerI);
			PayloadCodec dec = new PayloadCodec();
			byte[] headerO = dec.decodeBytes(headerI);
			String header = new String(headerO, StandardCharsets.UTF_8);

			Tokenizer tk = new Tokenizer(header, "");
			if (tk.countTokens() != 3) {
				throw new VelroniaException(decode("") + header);
			}

			File temp = FileCache.getInstance().getFileByKeys(tk.getToken(0), tk.getToken(1), tk.getToken(2));
			if (temp.exists()) {
				temp.delete();
			}

			// Retrieve the file size and the lastModified date
			DeltaMerger h1 = new DeltaMerger();
			long lSize = h1.readLong64(in);
			DeltaMerger h2 = new DeltaMerger();
			long lLMT = h2.readLong64(in);
			// After the header come an 8-byte size, an 8-byte last-modified time and one flag
			// byte; with flag 'Y' the content passes through PayloadCodec.encodeStream before
			// reaching disk, and any other byte stores it as received.
			int Y_FLAG = in.read();

			// Write this to a file.
			FileOutputStream fOut = new FileOutputStream(temp);
			BufferedOutputStream outZ = new BufferedOutputStream(fOut);
			OutputStream outf = outZ;

			if (Y_FLAG == 'Y') {
				PayloadCodec enc = new PayloadCodec();
				outf = enc.encodeStream(outZ);
			}

			// Receive the actual file. The file will be compressed.
			GZIPInputStream gzipIn = new GZIPInputStream(in);
			byte[] buf = new byte[8192];
			long total = 0;
			long chunkCount = 0;
			int rl = gzipIn.read(buf);
			if (rl > 0) {
				total += rl;
			}

			try {
				while (rl != -1) {
					outf.write(buf, 0, rl);
					rl = gzipIn.read(buf);
					if (rl <= 0) {
						continue;
					}
					total += rl;
					chunkCount++;

					// Stopping once total reaches lSize lets the method return without waiting for
					// end of stream; with full 8192-byte reads and lSize 20000, the third read
					// brings total to exactly 20000 and ends the loop.
					if (total >= lSize) {
						// Write the final buffer, then quit
						outf.write(buf, 0, rl);
						break;
					}
				}
			} catch (SocketTimeoutException e) {
				LoggingFW.log(30000, this,
						decode("") + chunkCount + decode("") + FileUtil.formatSize(total));
			}

			outf.close();

			// The sender's last-modified time is applied only when the stored size equals the
			// declared size; a mismatch is logged and the file is kept.
			if (temp.length() != lSize) {
				LoggingFW.log(30000, this,
						decode("") + FileUtil.formatSize(lSize)
								+ decode("") + FileUtil.formatSize(temp.length()));

			} else {
				temp.setLastModified(lLMT);
			}

			System.out.println(
					new StringBuilder()
							.append(decode(""))
							.append(temp.getAbsolutePath())
							.append(decode(""))
							.append(FileUtil.formatSize(temp.length())).toString());

			// Notify receiver the transfer has been completed
			out.write("".getBytes());

		} catch (VelroniaException f) {
			LoggingFW.log(40000, this, decode("") + f.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this,
					decode("")
							+ e.getClass().getName()
							+ "" + e.getMessage(), e);
		}
	}

	/**
	 * Serves a download: reads a flag byte and the encoded three-key header, then replies with
	 * last-modified time and length as two 8-byte values followed by the gzip-compressed content.
	 * The flag comes before the header here, whereas an upload sends it after the size and time.
	 */
	private void sendFile(BufferedInputStream in, BufferedOutputStream out) {

		try {

			// Encoding flag
			int Y_flag = in.read();

			// Retrieve the encoded header
			long gap = 0;
			DeltaMerger h = new DeltaMerger();
			if ((gap = h.readInt(in)) > 1048576) {
				throw new VelroniaException(decode("") + gap + decode(""));
			}

			byte[] cipherText = new byte[(int) gap];
			in.read(cipherText);

			PayloadCodec dec = new PayloadCodec();
			byte[] reqBuf = dec.decodeBytes(cipherText);
			String header = new String(reqBuf, StandardCharsets.UTF_8);

			Tokenizer tk = new Tokenizer(header, "");
			if (tk.countTokens() != 3) {
				throw new VelroniaException(decode("") + header);
			}

			// Here the lookup may yield null; null and a missing file both raise a
			// VelroniaException, so no reply is written.
			File temp = FileCache.getInstance().getFileByKeyOrDefault(tk.getToken(0), tk.getToken(1), tk.getToken(2));
			if (temp == null || !temp.exists()) {
				throw new VelroniaException(decode("") + tk.getToken(2) + decode("")
						+ tk.getToken(0));
			}

			// Send file information
			out.write(ByteCodec.longToBytes(temp.lastModified()));
			out.write(ByteCodec.longToBytes(temp.length()));
			out.flush();

			// Send the file
			BufferedInputStream fIn = new BufferedInputStream(new FileInputStream(temp));
			InputStream inS;
			// With flag 'Y' the stored file is read through PayloadCodec.decodeInput; otherwise
			// its raw bytes are compressed.
			if (Y_flag == 'Y') {
				inS = new PayloadCodec().decodeInput(fIn);
			} else {
				inS = fIn;
			}
			GZIPOutputStream zOut = new GZIPOutputStream(out);
			FileUtil.copyStream(inS, zOut);
			// finish writes the gzip trailer without closing the socket stream, which close would
			// also close.
			zOut.finish();
			out.flush();

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		}
	}

	/**
	 * Replies with a two-byte status and two 8-byte values, 18 bytes in all: the file's
	 * last-modified time and length when the status is non-negative, otherwise -1 twice.
	 */
	private void sendFileInfo(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		try {

			short ret = -1;
			CacheEntry e = null;

			// A receive entry is registered only when a system property matches an expected value;
			// otherwise the status is -2 and no entry is read from the input.
			if (System.getProperty("", decode("")).equals(decode(""))) {
				e = new CacheEntry(in, this.length);
				ret = (short) FileCache.getInstance().registerRecv(e);
			} else {
				ret = -2;
			}

			out.write(ByteCodec.shortToBytes(ret));
			if (ret < 0) {
				out.write(ByteCodec.longToBytes(-1L));
				out.write(ByteCodec.longToBytes(-1L));
			} else {
				out.write(ByteCodec.longToBytes(e.file.lastModified()));
				out.write(ByteCodec.longToBytes(e.file.length()));
			}
			out.flush();

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
			// On a VelroniaException only the two-byte -1 status is sent, without the two 8-byte
			// values.
			out.write(ByteCodec.shortToBytes((short) -1));
		}

	}
}
