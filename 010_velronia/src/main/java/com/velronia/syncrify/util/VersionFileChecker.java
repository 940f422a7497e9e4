package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.util.InstallLocator;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

/**
 * Runs an external tool to read the build number of a file.
 * 
 *
 */
public class VersionFileChecker {
	
	public final static int FILE_NOT_FOUND = -1;
	public final static int TOOL_NOT_FOUND = -2;
	public final static int EXEC_ERROR 	   = -3;
	public final static int PARSE_ERROR	   = -4;
	
	private String _lastError;
	
	
	/**
	 * Returns the build number of the file, read using the version tool, or one of the error codes
	 * @param f
	 * @return
	 */
	public int readBuildNumber(File f) {
		
		if (f == null || f.exists() == false) {
			return FILE_NOT_FOUND;
		}
		
		File exec = InstallLocator.findInstallDir();
		
		if (exec == null ) {
			return TOOL_NOT_FOUND;
		}
		
		int iRC = PARSE_ERROR;
		
		try {
			ProcessRunner pr = new ProcessRunner();
			String cmd[] = {
					exec.getAbsolutePath(), 
					unnamed.G.L(""),
					f.getAbsolutePath(),
					unnamed.G.L(""),
					"",
			};
			
			StringBuffer echo = new StringBuffer();
			StringBuffer error = new StringBuffer();
			
			int rc = pr.runCapture(cmd, echo, error, 30000);
			

			if (rc >= 1 && error.length() > 0) {
				_lastError = error.toString();
				return EXEC_ERROR;
			} 
				
			String sOut = echo.toString().trim();
			if (FileUtil.isNumeric(sOut)) {
				return Integer.parseInt(sOut);
			} 
			
			if (rc != 100)
				LoggingFW.log(30000, this, unnamed.G.L("") + f + unnamed.G.L("") + rc);
			// The output is not a plain number, try to parse the build number out of it
			String sNum = RegexUtils.extractGroupValue(sOut, unnamed.G.L(""), 1, 2);
			if (sNum == null || sNum.isEmpty() == true) {
				return PARSE_ERROR;
			}
			boolean b = FileUtil.isNumeric(sNum);
			if (b == false) {
				return PARSE_ERROR;
			}
			
			// At this point sNum must be a number, parse it and return
			iRC = Integer.parseInt(sNum);
			
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage());
		}
		
		return iRC;	
	}
	
	
	/**
	 * Delete the input file if it exists and its build number is less than the current version
	 * @param path
	 */
	public void deleteIfOutdated(String path) {
		File f = new File(path);
		if (f.exists() == true) {
			int iVersion = readBuildNumber(f);
			// Only build numbers above 100 are treated as valid.
			if (iVersion > 100 && iVersion < VersionManager.getInstance().getBuildNumber()) {
				if (f.delete() == true) {
					LoggingFW.log(20000, this, unnamed.G.L("") + iVersion);
				} else {
					LoggingFW.log(40000, this, unnamed.G.L("") + iVersion);
				}
			} else if (iVersion == VersionManager.getInstance().getBuildNumber()) {
				LoggingFW.log(20000, this, unnamed.G.L(""));
			} else if (iVersion > VersionManager.getInstance().getBuildNumber()) {
				LoggingFW.log(20000, this, unnamed.G.L("") + iVersion);
			}
		} else {
			LoggingFW.log(30000, this, path + unnamed.G.L(""));
		}
	}

	
	public String getLastError() {
		return _lastError;
	}

}
