package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncMode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Type 8: one block of a file that a client sends in parts. The block is appended to the part file of the transfer
 * that the session registry holds for the file's key; a zipped block (a positive zipped length) is unzipped first.
 * When the last block arrives the request of the given type finishes the file; before that the client gets the
 * number of the block that arrived. Written from its callers, the response factory of {@link SyncResponse} and the
 * disaster-recovery runner (which sizes its blocks by {@link #defaultBlockSize} and {@link #ceilDiv}).
 */
public class FileBlockTransfer extends SyncResponse {

	/** The configured size of a block */
	public static int defaultBlockSize = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).trim());

	private int requestType;
	private int blockNumber;
	private int blockCount;
	private int expectedLength;
	private int zippedLength;
	private boolean complete;
	private boolean verified;
	private boolean notFound;
	private String headerText;

	public FileBlockTransfer(int sessionId, long contentLength) {
		super(sessionId, contentLength);
	}

	@Override
	public int getCode() {
		return 8;
	}

	/** @return total divided by divisor, rounded up */
	public int ceilDiv(long total, int divisor) {
		if (total % divisor == 0) {
			return (int) (total / divisor);
		}
		return (int) (total / divisor) + 1;
	}

	private String fileKey() {
		return getSettingOrDefault(0, "");
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeInt(os, requestType);
		writeInt(os, blockNumber);
		writeInt(os, blockCount);
		writeInt(os, expectedLength);
		writeInt(os, zippedLength);
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		requestType = readInt(is);
		blockNumber = readInt(is);
		blockCount = readInt(is);
		expectedLength = readInt(is);
		zippedLength = readInt(is);

		FileTransferState fts = SessionRegistry.getInstance().findFileEntry(sessionId, fileKey(), contentLength, true);
		if (fts == null) {
			notFound = true;
			readAndCopy(is, zippedLength > 0 ? zippedLength : expectedLength);
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + contentLength + StringDecoder.xorDecode("") + sessionId);
			return;
		}

		fts.ensureParentDirectory();
		checkDiskSpace(fts.getFile(), true);

		ByteArrayOutputStream block = new ByteArrayOutputStream();
		if (zippedLength <= 0) {
			copyStream(is, block, expectedLength, sessionId);
		} else {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			copyStream(is, zipped, zippedLength, sessionId);
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()));
			if (zis.getNextEntry() != null) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = zis.read(buffer)) != -1) {
					block.write(buffer, 0, read);
				}
			}
			zis.close();
		}

		OutputStream out = new BufferedOutputStream(new FileOutputStream(fts.getBlockFile(contentLength, requestType), true));
		try {
			block.writeTo(out);
		} finally {
			out.close();
		}

		if (block.size() != expectedLength) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + block.size() + StringDecoder.xorDecode("") + expectedLength);
			return;
		}
		verified = true;
		complete = blockNumber == blockCount;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) throws IOException {
		if (complete) {
			// The request of the given type finishes the file
			createResponse(requestType, contentLength, sessionId).writeStatus(out, blockCount, fileKey());
			return;
		}
		if (notFound || !verified) {
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			status.setStatusMessage(notFound ? StatusResponse.ERROR : StatusResponse.NOT_FOUND, "");
			status.writeTo(out);
			return;
		}
		TextAction reply = new TextAction(sessionId, contentLength);
		reply.setContent("" + blockNumber);
		reply.writeTo(out);
	}

	@Override
	protected void parseBody(String body) {
		headerText = body;
	}

	@Override
	protected String getHeaderText() {
		if (SyncMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		}
		return headerText == null ? "" : headerText;
	}

	@Override
	public void writeStatus(OutputStream os, int status, String message) {
		throw new RuntimeException(StringDecoder.xorDecode(""));
	}
}
