package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

/**
 * <p>
 * Writes selected configuration values into a file in the config folder.
 * </p>
 */
public class ReportWriter {

	private static final String EMPTY_TEXT = "";
	
	private static final String separator = CommonUtil.LINE_SEPARATOR ;

	/**
	 * Writes selected entries from AppConfig into a text file in the config folder
	 * and runs the external process once the file is written.
	 * 
	 * @return True if the file exists, false if not or on error
	 */
	public boolean writeReport() {
		
		try {
			File file = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
			if (!file.exists())  {
				return false;
			}

			// Write it out 
			StringBuffer sb = new StringBuffer();
			
			if (AppConfig.getInstance().getIntValue("", -1) > 0) {
				sb.append(buildSection(unnamed.G.L(""), unnamed.G.L(""), AppConfig.getInstance().getIntValue("", -1))) ;
			}

			if (AppConfig.getInstance().getIntValue("", -1) > 0) {
				sb.append(buildSection(unnamed.G.L(""), unnamed.G.L(""), AppConfig.getInstance().getIntValue("", -1))) ;
				
			}
				
			if (AppConfig.getInstance().getIntValue("", -1) > 0) {
				sb.append(buildSection(unnamed.G.L(""), unnamed.G.L(""), AppConfig.getInstance().getIntValue("", -1))) ;

			}
				
			// Write it to file
			if (FileUtil.writeText(file, sb.toString())){
				runDiagnostics() ;
			}
			return true;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, 
				new StringBuilder(unnamed.G.L("")).append(t.getMessage()).toString());
			return false;
		}
	}

	/**
	 * <p>Runs an external process and logs its output, error output and exit code.
	 */
	private void runDiagnostics() {
		
		ProcessRunner processRunner = new ProcessRunner() ;
		StringBuffer out = new StringBuffer() ;
		StringBuffer err = new StringBuffer() ;
		
		// Make sure the file exists
		String programPath = unnamed.G.L("") ;
		if (!new File(programPath).exists()) {
			LoggingFW.log(30000, this, new StringBuilder(unnamed.G.L("")).append(programPath).append(unnamed.G.L("")).toString()) ;
			return ;
		}
		
		int exitCode = processRunner.runCapture(new String[] { programPath, unnamed.G.L(""), "", unnamed.G.L("") }, out, err) ;
		
		LoggingFW.log(20000, this, new StringBuilder(unnamed.G.L("")).append(out).toString()) ;
		LoggingFW.log(20000, this, new StringBuilder(unnamed.G.L("")).append(err).toString()) ;
		LoggingFW.log(20000, this, new StringBuilder(unnamed.G.L("")).append(exitCode).toString()) ;
	}
		
	/**
	 * <p>Builds one section of the report from the given values, each line ending with
	 * the line separator and the section followed by an empty line.
	 * 
	 * @param sectionName name of the section
	 * @param value text value written into the section
	 * @param count numeric value written into the section
	 * @return String containing the section and values
	 */
	private String buildSection(String sectionName, String value, int count) {
		
		StringBuffer sb = new StringBuffer() ;
		sb.append(unnamed.G.L("")).append(sectionName).append(unnamed.G.L("")).append(separator) ;
		sb.append(unnamed.G.L("")).append(value).append(EMPTY_TEXT).append(separator) ;
		sb.append(unnamed.G.L("")).append(value).append(unnamed.G.L("")).append(separator) ;
		sb.append(unnamed.G.L("")).append(separator) ;
		sb.append(unnamed.G.L("")).append(count).append(unnamed.G.L("")).append(separator) ;
		sb.append(unnamed.G.L("")).append(count).append(unnamed.G.L("")).append(separator) ;
		sb.append(separator) ;		
		
		return sb.toString() ;
	}
}
