/*
 * Gathers files from the application data folder, zips them and sends them to a server with a
 * short system report. uploadLogs drives the flow. It first prepares an empty zip file, then calls
 * collectLogFiles to copy the matching files into a temp folder, keeping only the tail of large
 * ones. It zips and Base64-encodes that folder and hands the result to ProfileFetcher.send along
 * with a generated user id, a signature and the text built by collectSystemInfo.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.Base64Codec;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

public class BackupLogUploader {

	public static final String EMPTY_STRING = "";

	public BackupLogUploader() {}

	/**
	 * Returns the temp folder holding the copies, or null when that folder cannot be created or
	 * the data folder cannot be listed; uploadLogs aborts on null.
	 */
	private File collectLogFiles() {
		String tempFolder 		= AppPaths.getInstance().getDataDir() + StringDecoder.decode("");
		String dataFolder		= AppPaths.getInstance().getDataDir() + StringDecoder.decode(""); 
		FileFilterRules filter 	= new FileFilterRules();
		filter.addInclude(StringDecoder.decode(""));

		// Create temp directory
		File temp = new File(tempFolder);
		if (!temp.exists()){
			if (!temp.mkdirs()){
				LoggingFW.log(40000, this,  StringDecoder.decode("") + temp.getAbsolutePath());
				return null;
			}
		}


		File[] files = new File(dataFolder).listFiles(filter);
		
		// The data folder could not be listed
		if (files == null){
			return null;
		}
		
		// Larger files are copied only from their last MAX_FILE_SIZE bytes
		final long MAX_FILE_SIZE = 1024 * 1024 / 2;
		for (int i = 0; i < files.length; i++){
			// Files whose name starts with this decoded prefix are never copied.
			if (files[i].getName().startsWith(StringDecoder.decode(""))){
				continue;
			}
			File newFile = new File(temp, files[i].getName());
			// Removes a copy left by an earlier run before copying; the result of delete is
			// ignored.
			if (newFile.exists()){
				newFile.delete();
			}
			try {
				// The test is strictly less-than, so a file of exactly 524,288 bytes takes the
				// range path with offset 0 and is still copied whole.
				if (files[i].length() < MAX_FILE_SIZE){
					FileUtil.copyFile(files[i], newFile);
				} else {
					// Worked example: a 2,000,000-byte file is copied from offset 1,475,712 for
					// 524,288 bytes, its final part.
					FileUtil.copyRange(files[i], newFile, files[i].length() - MAX_FILE_SIZE, MAX_FILE_SIZE);
				}
			} catch (IOException e) {
				// A failed copy is only logged and the loop goes on, so the archive can lack that
				// file.
				LoggingFW.log(40000, this, StringDecoder.decode("") + files[i].getAbsolutePath() + StringDecoder.decode("") + newFile.getAbsolutePath());
			}
		}

		// The folder is returned even if some copies failed.
		return temp;
	}


	
	/**
	 * Zips the collected log files and uploads them to the server together with
	 * information about the system.
	 * 
	 * @param counter
	 * @param serverURL
	 */
	public void uploadLogs(String counter, String serverURL) {
		System.setProperty("", "");

		
		// Zip the file
		File zippedFile = TempFileManager.getInstance().createNamedFile(StringDecoder.decode(""), false);
		// Deletes a zip left by an earlier run before a new one is written to the same name.
		if (zippedFile.exists()){
			zippedFile.delete();
		}
		
		FileFilterRules filterRules = new FileFilterRules();
		filterRules.addInclude(StringDecoder.decode(""));

		// A null result ends the upload silently after logging inside collectLogFiles.
		File logDir = collectLogFiles();
		if (logDir == null){
			return;
		}
		
		try {
			ZipArchiver.zipDirectory(logDir.getAbsolutePath(), zippedFile.getAbsolutePath(), filterRules);
			byte[] bytes	 = FileUtil.readBytes(zippedFile);
			String encoded 	 = new String(Base64Codec.encode(bytes));
			// Ten random characters, the formatted current time, then ten more, so the id differs
			// on every call.
			String user = FileUtil.randomString(10) + FileUtil.formatNow(EMPTY_STRING) + FileUtil.randomString(10);
			String computer = StringDecoder.decode("") + NetworkUtils.getHostName2() + StringDecoder.decode("") + FileUtil.getUserName();
			// Joins two int hash codes as decimal text, e.g. hashes 12 and -7 give "12-7".
			String signature = user.trim().hashCode() + EMPTY_STRING + computer.trim().hashCode(); 
			String content = collectSystemInfo();
			
			String verifyPage = new ProfileFetcher().resolveUrl(serverURL, EMPTY_STRING);

			ProfileFetcher fetcher = new ProfileFetcher();
			fetcher.send(verifyPage, user, signature, counter, computer, content, encoded, StringDecoder.decode(""), false, false);
			
			// Cleanup runs only when nothing above threw; after any failure the temp folder and
			// zip are left on disk.
			FileUtils.deleteRecursively(logDir);
			zippedFile.delete();
		} catch (Throwable t){
			// Catching Throwable means any error, including JVM errors, is logged here and never
			// reaches the caller.
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
		
	}

	/**
	 * Builds CRLF-terminated label/value lines: total and free space of the system temp directory,
	 * thirteen system properties, then the text of a file in the data folder.
	 */
	private String collectSystemInfo() {

		StringBuffer buffer = new StringBuffer();
		
		buffer.append(StringDecoder.decode("")).append(TempFileManager.getInstance().getSystemTempDirectory()).append(StringDecoder.decode("")).append(FileUtil.formatSize(TempFileManager.getInstance().getTotalSpace2())).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(TempFileManager.getInstance().getSystemTempDirectory()).append(StringDecoder.decode("")).append(FileUtil.formatSize(TempFileManager.getInstance().getFreeSpace2())).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		// Only this property has a default of empty text; for the others StringBuffer appends
		// "null" when the property is unset.
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""), "")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append("\r\n");
		buffer.append(StringDecoder.decode(""));
	
		try {
			buffer.append(FileUtil.readText(AppPaths.getInstance().getDataDir() + StringDecoder.decode("")));
		} catch (IOException e) {
			// On a read failure the exception message takes the file's place, so a report is still
			// returned.
			buffer.append(StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
		}
		
		return buffer.toString();
	}
}
