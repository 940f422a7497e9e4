package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * The {@code ChecksumSyncHandler} class handles the request to sync a file
 * between the client and the server. The server responds with a
 * {@link FileEntry2} describing the referenced file.
 */
public class ChecksumSyncHandler extends FileEntry {

	private int blockSize;

	/**
	 * Computes the block checksums of a file and sends them to the {@code outstream}
	 * 
	 * @param outstream
	 *            , the {@code OutputStream} to send the checksums to
	 * @param file
	 *            , the file to compute the checksum for
	 * @param dse
	 *            , the {@code DeltaSyncEngine} that will compute the checksum
	 * @param readChunkSize
	 *            , the blockSize
	 * @return the {@code ChecksumBlock} array that was computed, or null if an
	 *         I/O error occurred
	 */
	public ChecksumBlock[] computeChecksumBlocks(OutputStream outstream, File file, DeltaSyncEngine dse, int readChunkSize) {
		ChecksumBlock[] echecksumBlocks;
		try {
			echecksumBlocks = dse.computeBlockChecksums(outstream, file, readChunkSize);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			echecksumBlocks = null;
		}
		return echecksumBlocks;
	}

	@Override
	protected void readBody(InputStream instream) throws VelroniaException, IOException {
		this.remotePath = readString(instream, 1048576);
		this.alias = readString(instream, 1048576);
		this.relativePath = readString(instream, 1048576);
		this.key = readString(instream, 1048576);
		this.rootPath = readString(instream, 1048576);
		this.lastModified = readContentLength(instream);
		this.size = readContentLength(instream);
		this.md5 = readString(instream, 1048576);
		this.blockSize = readVersion(instream);

		String jobUUID = JobRegistry.getInstance().getJobName(clientId);
		if (!FileUtil.FILE_SEPARATOR.equals(jobUUID)) {
			this.relativePath = convertSeparators(this.relativePath, 1);
		}
	}

	@Override
	public int getRevision() {
		return 13;
	}

	@Override
	protected void setDetail(String detail) {
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream instream, OutputStream outstream) throws IOException {
		File file;
		SyncManager.SMFileType storageType = SyncManager.SMFileType.regular;
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(clientId);
		if (task != null) {
			if (task.isDryRun()) {
				storageType = SyncManager.SMFileType.dynamic;
			} else {
				storageType = SyncManager.SMFileType.regular;
			}
		}
		SyncManager sm = SyncManagerFactory.createSyncManager();
		StringBuffer msg = new StringBuffer();
		if (!sm.isAcceptable(remotePath, alias, rootPath, key, relativePath, msg)) {
			TextResponse2 ar = new TextResponse2(clientId, timestamp);
			ar.setResult(3, msg.toString());
			ar.send(outstream);
			return;
		}
		file = sm.getAbsoluteFile(remotePath, rootPath, key, relativePath, storageType);

		FileEntry2 m2 = new FileEntry2(clientId, timestamp);
		boolean sendFile = true;
		String fileMd5 = "";
		try {
			if (this.size == 0) {
				fileMd5 = StringDecoder.decode("");
			} else {
				fileMd5 = HashUtil.hashFileWithLog(file);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		if (!file.exists()) {
			m2.setType(1);
			sendFile = false;
			m2.setTimestamp3(0);
		} else {
			if (md5.equalsIgnoreCase(fileMd5)) {
				m2.setType(3);
				sendFile = false;
				m2.setTimestamp3(file.lastModified());
			}
		}
		if (!sendFile) {
			m2.send(outstream);
			return;
		}
		// setting this only matters when file exist
		m2.setType(2);
		m2.setTimestamp3(file.lastModified());

		// this is where we determine which blocks is actually changed by
		// comparing the checksums
		DeltaSyncEngine dse = new DeltaSyncEngine();
		ChecksumBlock[] blocksFromClient = dse.readChecksumBlocks(instream);
		if (blocksFromClient == null) {
			TextResponse2 ar = new TextResponse2(clientId, timestamp);
			ar.setResult(2, StringDecoder.decode(""));
			ar.send(outstream);
			return;
		}
		Map blockMap = dse.indexBlocksByChecksum(blocksFromClient);

		// since the remote file is a 0 byte file, just send the entire file.
		// There is no point running the DeltaSyncEngine because it
		// would just result in the same file being transmitted
		if (task != null && task.getMode() >= 435 && this.size == 0) {
			m2.setFile(file);
			m2.send(outstream);
			return;
		}

		File compositeFile = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
		List listMatched = dse.collectBlocks(blockMap, (byte) 3);
		dse.scanFile(file, blockMap, blockSize, null, blocksFromClient.length, false, true);
		dse.writeNewFile(file, compositeFile, blockMap, listMatched, blockSize, null);

		m2.setFile(compositeFile);
		m2.send(outstream);
		compositeFile.delete();
		return;
	}

	@Override
	public void writeEntry(OutputStream os, int mode, String param) {
	}

	@Override
	protected void writeBody(OutputStream outstream) throws IOException {
		this.writeString(outstream, this.remotePath);
		this.writeString(outstream, this.alias);
		this.writeString(outstream, this.relativePath);
		this.writeString(outstream, this.key);
		this.writeString(outstream, this.rootPath);
		this.writeLong(outstream, this.lastModified);
		this.writeLong(outstream, this.size);
		this.writeString(outstream, this.md5);
		this.writeInt(outstream, blockSize);
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public ChecksumSyncHandler(int clientId, long timestamp) {
		this.clientId = clientId;
		this.timestamp = timestamp;
	}

}
