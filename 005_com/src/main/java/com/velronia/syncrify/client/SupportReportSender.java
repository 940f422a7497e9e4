package com.velronia.syncrify.client;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class SupportReportSender {
	public static final String EMPTY = "";

	/**
	 * This copies the log files to a separate directory. It only copies the last 512K of each log file.
	 * 
	 * @return the directory holding the copied log files, or null if it could not be prepared
	 */
	private File archiveLogFiles() {
		String dest = DataDirManager.getInstance().getDataDir() + StringDecoder.xorDecode("");
		String src = DataDirManager.getInstance().getDataDir() + StringDecoder.xorDecode("");
		PatternFileFilter ff = new PatternFileFilter();
		ff.addInclude(StringDecoder.xorDecode(""));
		File destDir = new File(dest);

		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + destDir.getAbsolutePath());
				return null;
			}
		}

		File srcDir = new File(src);
		File[] oldFiles = srcDir.listFiles(ff);
		if (oldFiles == null) {
			// No log files to send
			return null;
		}

		File temp;
		int i = 0;
		final long logLimit = 512 * 1024;
		for (i = 0; i < oldFiles.length; i++) {
			if (!oldFiles[i].getName().startsWith(StringDecoder.xorDecode(""))) {
				temp = new File(destDir, oldFiles[i].getName());
				if (temp.exists()) {
					temp.delete();
				}
				try {
					if (oldFiles[i].length() < logLimit) {
						CommonUtil.copyFile(oldFiles[i], temp);
					} else {
						try (java.io.OutputStream out = new java.io.FileOutputStream(temp)) {
							CommonUtil.copyRange(oldFiles[i], out, oldFiles[i].length() - logLimit, oldFiles[i].length(), null);
						}
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + oldFiles[i].getAbsolutePath()
							+ StringDecoder.xorDecode("") + temp.getAbsolutePath());
				}
			}
		}
		return destDir;
	}

	/**
	 * Creates a set of text based response that can be sent in the bug report. The response contains
	 * location of the temp directory, disk space and system properties.
	 * 
	 * @return a text response
	 */
	private String buildSystemInfo() {
		StringBuffer response = new StringBuffer();

		// Add information regarding the disk space

		response.append(StringDecoder.xorDecode(""))
				.append(TempFileManager.getInstance().getTempFolderLocation()).append(StringDecoder.xorDecode("")).append(
						CommonUtil.formatSize(TempFileManager.getInstance().getTotalSpace2())).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				TempFileManager.getInstance().getTempFolderLocation()).append(StringDecoder.xorDecode("")).append(
				CommonUtil.formatSize(TempFileManager.getInstance().getFreeSpace2())).append("\r\n");

		// Copy System settings

		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""), EMPTY)).append("\r\n");

		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode("")).append(
				System.getProperty(StringDecoder.xorDecode(""))).append("\r\n");
		response.append(StringDecoder.xorDecode(""));

		// Copy contents of a text file from the data directory

		try {
			response.append(
					CommonUtil.readFile(new File(DataDirManager.getInstance().getDataDir()
							+ StringDecoder.xorDecode(""))));
		} catch (IOException e) {
			response.append(
					StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode(""));
		}
		return response.toString();
	}

	/**
	 * Collects the log files and system information and sends them as an error report.
	 * 
	 * @param subject
	 *          Subject of the report
	 * @param profileName
	 *          Name of the profile the report is sent for
	 */
	public void sendErrorReport(String subject, String profileName) {
		System.setProperty("", "");
		File destZip = TempFileManager.getInstance().fileFor(StringDecoder.xorDecode(""), false);
		if (destZip.exists()) {
			destZip.delete();
		}

		PatternFileFilter ff = new PatternFileFilter();
		ff.addInclude(StringDecoder.xorDecode(""));

		File logsDir = archiveLogFiles();
		if (logsDir == null) {
			return;
		}

		try {
			ArchiveUtils.zipDirectory(logsDir.getAbsolutePath(), destZip.getAbsolutePath(), ff);
			byte bytes[] = CommonUtil.readBytes(destZip);
			String body = new String(Base64FileUtil.encodeBase64(bytes));
			String hostNameOs = CommonUtil.asChar(10) + CommonUtil.orEmpty("") + CommonUtil.asChar(10);
			String userDetail = StringDecoder.xorDecode("") + NetAddresses.getHostNameSilently() + StringDecoder.xorDecode("") + CommonUtil.getCurrentUser();

			// ------- formulating required parameters -------------

			String requestCode = hostNameOs.trim().hashCode() + "" + userDetail.trim().hashCode();

			String systemInfo = buildSystemInfo();

			profileName = new BackupExecutor().formatServerName(profileName, EMPTY);

			new BackupExecutor().sendReport(profileName, hostNameOs, requestCode, subject, userDetail, systemInfo, body, StringDecoder.xorDecode(""),
					false, false);

			FileUtils.deleteRecursively(logsDir);
			destZip.delete();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}
}
