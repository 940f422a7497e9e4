/*
 * Ends a client's sync job. readBody reads version, start offset, base path and user name in the
 * order writeBody writes them. service replies at once with a TextResponse and only then runs the
 * delete-retention cleanup, ends the job in JobRegistry, starts the folder meta update, starts a
 * profile backup thread when the license is valid, and forwards the event for the base path and
 * user.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.EventForwarder;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class SyncFinalizeHandler extends ProtocolResponse {

	private String basePath;
	private int version;
	public static final int STATUS_OK = 1;
	public static final int STATUS_PENDING = 2;
	/**
	 * Passed to JobRegistry.endJob along with the base path and user name.
	 */
	private long startOffset = 0;
	private String userName;

	@Override
	protected void readBody(InputStream instream) throws VelroniaException, IOException {
		this.version = readVersion(instream);
		this.startOffset = readContentLength(instream);
		this.basePath = readString(instream, 1048576);
		this.userName = readString(instream, 1048576);
	}

	@Override
	public int getRevision() {
		return 12;
	}

	@Override
	protected void setDetail(String detail) {
	}

	@Override
	public void writeEntry(OutputStream os, int mode, String param) {
	}

	@Override
	protected void writeBody(OutputStream outstream) throws IOException {
		this.writeInt(outstream, version);
		this.writeLong(outstream, startOffset);
		this.writeString(outstream, basePath);
		this.writeString(outstream, userName);
	}

	/**
	 * Returns without action when the license is not valid; otherwise backupProfile runs on a new
	 * thread and service does not wait for it.
	 */
	private void checkQuota() {
		BackupScheduler m = BackupScheduler.getInstance();
		if (!m.isLicenseValid()) {
			return;
		}
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				BackupScheduler m = BackupScheduler.getInstance();
				m.backupProfile(basePath, userName);
			}
		};
		Thread t = new Thread(runner);
		t.start();
		return;
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream instream, OutputStream outstream) throws IOException {
		// Replying before the work below means the client's acknowledgment does not wait on
		// cleanup, job end or the meta update.
		TextResponse tr = new TextResponse(clientId, 0);
		tr.setMessage(StringDecoder.decode(""));
		tr.send(outstream);

		DeleteRetentionCleaner deleteCleaner = new DeleteRetentionCleaner(clientId);
		deleteCleaner.cleanup(true);

		// The job is ended only after the delete-retention cleanup has run.
		SyncTaskStatus tasks = JobRegistry.getInstance().endJob(clientId, startOffset, basePath, this.userName);
		startSync(tasks);

		checkQuota();

		EventForwarder.getInstance().forward(basePath, this.userName);
	}

	// Runs the folder meta update inline when the configured flag is set, otherwise in a new thread
	private void startSync(final SyncTaskStatus tasks) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				DiskUsageMetaUpdater dum = new DiskUsageMetaUpdater();
				dum.updateFolderMetaForLogin(basePath, userName, true, false);
			}
		};

		// When this runs inline, service waits for the meta update before checkQuota and the event
		// forward.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			r.run();
		} else {
			Thread t = new Thread(r);
			t.start();
		}
	}

	public long getStartOffset() {
		return startOffset;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	/**
	 * Returns basePath.
	 */
	public String getBuildVersion() {
		return this.basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * The timestamp argument is not used; the superclass always receives 0.
	 */
	public SyncFinalizeHandler(int clientId, long timestamp) {
		super(clientId, 0);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
