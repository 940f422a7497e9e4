package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.csv.RowReader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.client.SignatureDbConverter;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BackupReporter {
	private static final String LOG_NAME = "BackupReporter";
	private static final String REPORT_EXTENSION = ".srep";
	private static BackupReporter instance = null;

	public String readReportField(String dateFolder, String reportName, String fieldName) {
		
		StringBuffer sb = new StringBuffer();
		
		// Read the file and collect the third column of every row whose first column matches.
		File reportFile = resolveReportFile(dateFolder, reportName);
		File fldFile = new File(reportFile, fieldName);
		if (!isWithin(reportFile, fldFile) || !fldFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fldFile.getAbsolutePath() + StringDecoder.xorDecode(""));
			return StringDecoder.xorDecode("");
		}

		try {
			FileReader fr = new FileReader(fldFile);
			RowReader rt = new RowReader(fr, ',');
			String[] dat;
			while ((dat = rt.readRow()) != null) {
				if (dat.length < 3) {
					continue;
				}
				if (!dat[0].equals(StringDecoder.xorDecode(""))) {
					continue;
				}
				sb.append(dat[2]).append(StringDecoder.xorDecode(""));
			}
			rt.close();
			
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fldFile.getAbsolutePath() + StringDecoder.xorDecode("") + ex.getMessage());
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the base reporting directory
	 */
	public File getBaseDir ( ) {
		
		String dataFolder = StaticConfig.getInstance().getDataFolder();
		String dir = dataFolder.length() == 0? StringDecoder.xorDecode("") : dataFolder + CommonUtil.PATH_SEPARATOR + StringDecoder.xorDecode("");
		File bau = new File(System.getProperty(StringDecoder.xorDecode(""),dir));
		if ( !bau.exists() ){
			bau.mkdirs();
		}
		return bau;
	}
	
	/**
	 * Copies the backup log (signature database) into the report folder and converts it in the background.
	 * Returns the name of the converted log file, or null when saving is disabled.
	 */
	public String archiveBackupLog(File md5DbFile, String dateFolder, String reportName, long elapsedTimeMillis) {
		if ( AppConfig.getInstance().getStringValue("saveClientBackupLog","false").equals("false") ){
			return null;
		}
		File backupLogFile = new File(resolveReportFile(dateFolder, reportName),System.currentTimeMillis() + "" + elapsedTimeMillis );
		backupLogFile.getParentFile().mkdirs();

		FileSystemProbe.createOperations().copyFile(md5DbFile, backupLogFile);

		Runnable r = new Runnable() {

			public void run() {
				
				SignatureDbConverter conv = new SignatureDbConverter( );
				try {
					conv.convert(backupLogFile, new File ( backupLogFile.getParentFile(), backupLogFile.getName() + StringDecoder.xorDecode("") ) );
					backupLogFile.delete();
				} catch (IOException ex ){
					LoggingFW.log(40000, this,
							StringDecoder.xorDecode("") + ex.getMessage() );
				}
			}
		};

		new Thread(r).start();

		return backupLogFile.getName() + StringDecoder.xorDecode("");
	}
	
	/**
	 * Returns a <code>File</code> object representing today's report file
	 */
	public File getTodayReportFile() {

		File f = new File(getBaseDir(), CommonUtil.formatDateOffsetDays(0) + REPORT_EXTENSION);
		LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + f.getAbsolutePath());
		return f;
	}

	public File getReportDir() {
		String dataFolder = StaticConfig.getInstance().getDataFolder();
		String dir = dataFolder.length() == 0? StringDecoder.xorDecode("") : dataFolder + CommonUtil.PATH_SEPARATOR + StringDecoder.xorDecode("");
		File bau = new File(System.getProperty(StringDecoder.xorDecode(""),dir));
		if ( !bau.exists() ){
			bau.mkdirs();
		}
		return bau;
	}
	
	/**
	 * Starts a background purge of old reports when a retention period is configured.
	 */
	public void schedulePurge () {
		
		final int days = AppConfig.getInstance().getIntValue("reportRetentionDays", -1);
		if ( days <= 0 ){
			return;
		}
		
		Runnable r = new Runnable() {

			public void run() {
				purgeOlderThan(days);
			}
		};
		
		new Thread(r).start();		
	}

	/**
	 * Adds <code>msg</code> to today's report file
	 * @param msg
	 */
	public synchronized void appendLine(String msg) {
		try {			
			FileWriter fw = new FileWriter(getTodayReportFile(), true);
			PrintWriter pw = new PrintWriter(fw);
			pw.println(msg);
			pw.close();
			fw.close();

		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_NAME, ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes files older than the given number of days from both report directories.
	 * @param days
	 * @return number of deleted files
	 */
	int purgeOlderThan(final int days) {
		if ( days <= 0 ) {
			return 0;
		}
		

		final long cutOf = System.currentTimeMillis() - ( 86400000L * days  );
		
		FileFilter filter = new FileFilter( ){
			public boolean accept(File file) {
				if  ( file.lastModified() < cutOf ){
					return true;
				}
				return false;
			}		
		};
		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(cutOf) );
		FlaggedValue fv = FileUtils.deleteFiltered(getBaseDir(), filter);
		FlaggedValue fv2 = FileUtils.deleteFiltered(getReportDir(), filter);		
		return fv.getTotalFiles() + fv2.getTotalFiles();
	}

	/**
	 * @param dateFolder
	 * @param sessionId
	 */
	public File resolveReportFile(String dateFolder, String sessionId) {
		File reportDir = getReportDir();
		File f = new File(reportDir, dateFolder + CommonUtil.PATH_SEPARATOR + sessionId);
		if (!isWithin(reportDir, f)) {
			throw new IllegalArgumentException("Report path is outside the report folder: " + dateFolder + CommonUtil.PATH_SEPARATOR + sessionId);
		}
		return f;
	}

	private static boolean isWithin(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}
	
	/**
	 * Resolve date from file name. File name points to the folder that contains the report.
	 * @param backupReport
	 */
	public String getReportDate(File backupReport ) {
		
		String fileName = backupReport.getName();
		if ( fileName.length() != 13 ) {
			return "Unknown";
		}
		
		String dateString = fileName.substring(0,8);
		try {
			return CommonUtil.formatDate(CommonUtil.parseCompactDate(dateString).getTime() );
		} catch (InvalidInputException e) {
			return StringDecoder.xorDecode("");
		}
	}

	public static BackupReporter getInstance( ){
		
		if (instance == null ){
			instance = new BackupReporter(); 
		}
		return instance;
	}
	
	/**
	 * Private to force the reporter to be called from BackupReporter.getInstance()
	 */
	private BackupReporter( ){}

	/**
	 * Returns the existing report files of today and the previous days.
	 * @param count number of days to look at
	 */
	public List<File> listRecentReports( int count ){
		ArrayList<File> list = new ArrayList<File>( count);		
		File baseDir = getBaseDir();

		for (int i=0; i<count; i++){
			File f = new File(baseDir, CommonUtil.formatDateOffsetDays(i * -1) + REPORT_EXTENSION);
			
			if ( f.exists() ){
				list.add(f);
			}
		}
		return list;
	}
}
