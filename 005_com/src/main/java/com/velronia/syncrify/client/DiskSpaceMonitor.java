package com.velronia.syncrify.client;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Monitor and alert the user when the disk is running low on space
 */

public class DiskSpaceMonitor {

	private static DiskSpaceMonitor instance = null;

	private long lastAlertTime = 0;

	public void alertLowDiskSpaceAsync(final BackupProfile profile) {

		if (lastAlertTime > System.currentTimeMillis() - 3600000L) {
			return; // Sent alert within last hour, so return
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				checkDiskSpace(profile);
			}
		};
		// Let it run in separate thread
		new Thread(r).start();

	}

	private DiskSpaceMonitor() {
		// Empty constructor
	}

	// Returns true if an alert is sent
	public boolean checkDiskSpace(BackupProfile profile) {

		if (lastAlertTime > System.currentTimeMillis() - 3600000L) {
			return false; // Sent alert within last hour, so ignore
		}

		// If there are several partitions, it will consider only one attached to temp dir
		File tempDir = TempFileManager.getInstance().createDefaultTempFile();

		int mb = CommonUtil.parseOrDefault(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), 100);
		long minAllowedFreeSpace = 1024L * 1024 * mb;
		long currentFreeSpace = tempDir.getFreeSpace();
		if (currentFreeSpace < 10) {
			// less than 10 bytes, do nothing
			return false;
		}

		if (currentFreeSpace < minAllowedFreeSpace) {
			LoggingFW.log(40000, this,  StringDecoder.xorDecode("") + tempDir.getAbsolutePath() + StringDecoder.xorDecode("") + currentFreeSpace + StringDecoder.xorDecode(""));
			String eol = "\r\n";
			String subject = StringDecoder.xorDecode("") + NetAddresses.getHostNameSilently();

			StringBuilder buffer = new StringBuilder(2000);
			buffer.append(StringDecoder.xorDecode(""));
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode(""));
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode(""));
			buffer.append(eol);
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode(""));
			buffer.append(eol);
			buffer.append(eol);

			buffer.append(StringDecoder.xorDecode(""));
			buffer.append(NetAddresses.getHostNameSilently());
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode("")).append(profile.getName());
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode("")).append(profile.getBackupPath());
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode("")).append(tempDir.getParentFile().getAbsolutePath());
			buffer.append(eol);
			buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatBytes(currentFreeSpace)).append(StringDecoder.xorDecode("") + CommonUtil.formatSpace(currentFreeSpace)).append(StringDecoder.xorDecode(""));

			BackupExecutor b = new BackupExecutor();
			b.send(profile.getId(), profile.getName(), profile.getEmail(), StringDecoder.xorDecode(""), subject, buffer.toString(), false, false );
			lastAlertTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public static DiskSpaceMonitor getInstance() {
		if (instance == null) {
			instance = new DiskSpaceMonitor();
		}
		return instance;
	}

}
