package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.BackupReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Type 26: a client sends the log of a run of one of its profiles, zipped like a {@link FileTransferMessage}; the
 * server files it in the backup reports under the profile's folder and owner, with the run's elapsed time. Written
 * from its caller, the response factory of {@link SyncResponse}.
 */
public class RetryResponse extends FileTransferMessage {

	private String folderName;
	private String ownerName;
	private long elapsedTime;

	public RetryResponse(int sessionId, long length) {
		super(sessionId, length);
	}

	@Override
	public int getCode() {
		return 26;
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		readString(is, 1048576);
		folderName = readString(is, 4096);
		ownerName = readString(is, 4096);
		elapsedTime = readLong(is);
		super.readBody(is);
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeString(os, "");
		writeString(os, folderName);
		writeString(os, ownerName);
		writeLong(os, elapsedTime);
		super.writeBody(os);
	}

	@Override
	protected void processFiles(List<String> files) {
		if (files.size() != 1) {
			LoggingFW.log(30000, this, "" + files.size());
		}
		for (int i = 0; i < files.size(); i++) {
			File log = new File(files.get(i));
			BackupReporter.getInstance().archiveBackupLog(log, folderName, ownerName, elapsedTime);
			log.delete();
		}
	}
}
