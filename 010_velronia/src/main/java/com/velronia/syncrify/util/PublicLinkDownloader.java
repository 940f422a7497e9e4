/*
 * Serves a stored package file as an HTTP download. serveDownload finds the file under the user's
 * folder in the report data store. It checks that the file lies inside the data directory and
 * exists, builds a save-as name from the timestamp prefix of the file name, and sets the response
 * headers. streamFileEntries then reads the file as CSV and writes each usable row to the response
 * as one text line, renaming the first field through mapLabel. Headers are set before any bytes
 * are written, and streaming closes the response stream when it ends.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.csv.CsvReader;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class PublicLinkDownloader {

	public void serveDownload(String fileNameWithExt, String userName, String folderIdHolder, HttpServletResponse response) throws VelroniaException {
		try {
			// The part of the name before the separator holds the creation time in milliseconds
			String withoutExt = fileNameWithExt.substring(0, fileNameWithExt.length() - 4);
			int startTimePos = withoutExt.indexOf("");
			String startTimeText = null;
			// If no separator is found, startTimeText stays null. Long.parseLong(null) then throws
			// NumberFormatException, which is wrapped below.
			if (startTimePos != -1){
				startTimeText = withoutExt.substring(0, startTimePos);
			}
		
			// folderIdHolder fills resolveStorageFile's second parameter, so the path is
			// dataDir/userName/folderIdHolder/fileNameWithExt.
			File packageFile = new File(resolveStorageFile(userName, folderIdHolder), fileNameWithExt);
			// The canonical-path test rejects names that resolve outside the data directory, for
			// example names containing "..". It runs before the existence check.
			if(!isInsideDataDirectory(packageFile) || !packageFile.exists()){
				LoggingFW.log(40000, this, StringDecoder.decode("") + packageFile.getAbsolutePath() + StringDecoder.decode(""));
				throw new VelroniaException(StringDecoder.decode(""));
			}
			
			// The prefix is read as milliseconds since the epoch, and the date formatted from it
			// becomes part of the suggested save-as name.
			Long startTime = Long.parseLong(startTimeText);
			Date date = new Date(startTime.longValue());
			DateFormat df = new SimpleDateFormat(StringDecoder.decode(""));
			String fileToSaveAs = new StringBuilder("").append(folderIdHolder).append("").append(df.format(date)).append(StringDecoder.decode("")).toString();
			
			// Headers must be set here, before streamFileEntries writes to and closes the output
			// stream, because a committed response ignores later header changes.
			response.setContentType("");
	        response.setHeader("",new StringBuilder(StringDecoder.decode("")).append(fileToSaveAs).toString());
		} catch(NumberFormatException e){
			throw new VelroniaException(StringDecoder.decode(""), e);
		}
			
		// IOExceptions from streaming are caught separately, and the cause's message is added to
		// the wrapped exception.
		try {
			streamFileEntries(userName, folderIdHolder, fileNameWithExt, response);
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		}
	}


	private File resolveStorageFile(String userName, String fileNameWithExt) {
		ReportDataStore store = ReportDataStore.getInstance();
		File userDir = store.getDataDirectory();
		return new File(userDir, new StringBuilder("").append(userName).append(FileUtil.FILE_SEPARATOR).append(fileNameWithExt).toString());		
	}


	private boolean isInsideDataDirectory(File file) {
		try {
			File userDir = ReportDataStore.getInstance().getDataDirectory();
			// Canonicalising "dataDir/." resolves ".", ".." and symbolic links, so both sides of
			// the prefix test are compared in the same form.
			String base = new File(userDir, ".").getCanonicalPath();
			// The trailing separator stops a sibling such as "/data2/x" from matching the base
			// "/data".
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside the directory.
			return false;
		}
	}


	private String streamFileEntries(String userName, String folderIdHolder, String fileNameWithExt, HttpServletResponse response) throws IOException {
		StringBuffer sb = new StringBuffer();
		File file = new File(resolveStorageFile(userName, folderIdHolder), fileNameWithExt);
		// The containment check is repeated because this method builds its own File from the raw
		// arguments.
		if(!isInsideDataDirectory(file)){
			throw new IOException(new StringBuilder(fileNameWithExt).append(StringDecoder.decode("")).toString());
		}
		if(!file.exists()){
			new IOException(new StringBuilder(fileNameWithExt).append(StringDecoder.decode("")).toString());
		}
		
		OutputStream os = response.getOutputStream();
		FileReader fr = new FileReader(file);
		// Comma is the field separator and '"' the quote. '*' is passed as the reader's third
		// character.
		CsvReader csvReader = new CsvReader(fr, ',', '"', '*');
		String label, value, extra;
		String entry;
		String[] fields;
	
		try {
			while (true) {
				fields = csvReader.readNext();
				if (fields == null) {
					break;
				}
				// Rows with fewer than three fields cannot supply label, value and extra, so they
				// are skipped.
				if(fields.length < 3){
					continue; // Skip
				}
	
				label = mapLabel(fields[0]);
				if(label.equals(StringDecoder.decode(""))){
					continue; // Do not show
				}
				value = fields[1];
				extra = fields[2];
	
				// Each line is extra, label and value joined with decoded separators and ended
				// with CRLF. It is written as UTF-8.
				entry = new StringBuilder(String.valueOf(extra)).append(StringDecoder.decode("")).append(label).append(StringDecoder.decode("")).append(value).append(StringDecoder.decode("")).append("\r\n").toString();
				os.write(entry.toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			// Runs even when reading fails, so the response stream and the reader are closed in
			// every case once the loop starts.
			os.flush();
			os.close();
			csvReader.close();
		}
		return sb.toString();
	}


	/**
	 * Compares the label with each decoded constant in order, and the first match wins. An
	 * unmatched label is returned unchanged, and some branches substitute literal text instead of
	 * decoded text.
	 */
	private String mapLabel(String label){
		if(label.equals("")){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = "";
		} else if(label.equals(StringDecoder.decode(""))){
			label = "";
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		} else if(label.equals(StringDecoder.decode(""))){
			label = StringDecoder.decode("");
		}
		return label;
	}
}
