package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Class for compressing files using RAR.
 * 
 * This class will ONLY work on Windows.
 * 
 *
 */
public class WinRar {
	public static final String LOG_STR = "WinRAR";
	
	File rarFile = null;
	
	public WinRar () {
		if ( OSInfo.isWindows() ) {
			searchRar();
		}
	}
	
	/** 
	 * Compress a file and add .rar extension to the end. Delete the original file only if the flag (deleteOriginal) is set
	 * @throws VelroniaException
	 */	
	public File compressFile(File source, boolean deleteOriginal) throws VelroniaException {
		File target = new File (source.getParentFile(), source.getName() + ".rar");
		String stdout = compressFile (source, target);
		if ( deleteOriginal ) {
			source.delete();
		}
		
		LoggingFW.log(10000, WinRar.LOG_STR, stdout);
		return target;
	}
	
	/**
	 * Compress a file and save it as target. Throws an exception on fatal RAR errors.

	 * @param source
	 * @param target
	 * @throws VelroniaException
	 */
	public String compressFile (File source, File target) throws VelroniaException {
		if ( !this.rarFound() ) {
			throw new VelroniaException ("WinRar not found");
		}
		
		if ( target.exists() ) {
			target.delete();
		}
		
		ProcessStarter ps = new ProcessStarter ();
		
		String []pathWithParams = new String[] { this.rarFile.getAbsolutePath(), "a",  target.getAbsolutePath(), source.getAbsolutePath() };
		
		StringBuffer stdoutString = new StringBuffer ();
		StringBuffer stderrString = new StringBuffer ();
		int retCode = ps.quickCommand(	pathWithParams, stdoutString, stderrString, 0);
		if ( retCode == 0 ) return stdoutString.toString();		
		LoggingFW.log(30000, this, "Unable to compress file using RAR. Exit code: " + retCode  + ". Message: " + stdoutString.toString() + ". " + stderrString.toString());
				
		if ( retCode > 1  ) {
			throw new VelroniaException ("Error using WinRar. Exit code: " + retCode + " - " + getExitCodeDescription(retCode));
		}
		
		return stdoutString.toString();
	}
	
	/**
	 * Returns brief description of each exit code
	 * @param code
	 * @return
	 */
	public String getExitCodeDescription (int code) {
		if ( code == 1 ) return "Warning. Non fatal error(s) occurred.";
		if ( code == 2 ) return "A fatal error occurred.";
		if ( code == 3 ) return "Invalid checksum. Data is damaged";
		if ( code == 4 ) return "Attempt to modify a locked archive";
		if ( code == 5 ) return "Write error.";
		if ( code == 6 ) return "File open error.";
		if ( code == 7 ) return "Wrong command line option.";
		if ( code == 8 ) return "Not enough memory.";
		if ( code == 9 ) return "File create error.";
		if ( code == 10 ) return "No files matching the specified mask and options were found.";
		if ( code == 11 ) return "Wrong password";
		if ( code == 255 ) return "User break.";
		
		return "";
	}
	
	public boolean rarFound () {
		if ( rarFile != null && rarFile.exists() ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Searches for WinRar.
	 */
	void searchRar () {
		File winRar = new File (System.getenv("ProgramFiles"), "WinRAR\\rar.exe");
		if ( !winRar.exists() ) {
			winRar = new File (System.getenv("ProgramFiles(x86)"), "WinRAR\\rar.exe");
		}
		
		if ( winRar.exists() ) {
			this.rarFile = winRar;
		} else {
			String rarPath = System.getProperty("installation.path.for.winrar");
			if ( rarPath != null && new File(rarPath).exists() ) {
				this.rarFile = new File(rarPath);
			}
		}
	}
}
