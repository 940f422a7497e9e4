package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Base class for verifiers that check whether an external tool and its support
 * files are available
 */
public abstract class ToolVerifier {

   protected String name;   


  /**
   * Check if the tool is available. This method runs the tool via <code>runAndReport</code> method
   * The <code>runAndReport</code> method checks the output stream. When the tool
   * writes any output, it is considered that the tool is not available for use
   * @return
   */
	public boolean isAvailable(){
		LoggingFW.log(10000, unnamed.G.L(""), unnamed.G.L(""));
		return runAndReport(unnamed.G.L(""));
	}

	public String getName() {
		return name;
	}

	/**
	 * For a given tool, this method checks if the tool is installed. This is done by running
	 * the tool via <code>runAndReport</code>
	 * @return
	 */
	public boolean isInstalled(){
		LoggingFW.log(10000, unnamed.G.L(""), unnamed.G.L(""));
		return runAndReport(unnamed.G.L(""));
	}
	
	
	/**
	 * Subclasses must override this method.
	 * @return file object. Note: The file may or may not exist
	 */
	protected abstract File getTargetFile();
	
	
	/**
	 * Subclasses must override this method.
	 * @return text that marks the output line to parse
	 */
	protected abstract String getOutputFilter();


	final protected static  String DEFAULT_VALUE = "";
	/**
	 * Runs the tool and parses the first field of the first output line that contains
	 * the output filter.
	 * @return the parsed number; otherwise -1 if the target file exists, else 0
	 */
	public int checkStatus() {

		final String[] cmd = { unnamed.G.L(""), unnamed.G.L("") };

		LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L("") );

		ProcessRunner pr = new ProcessRunner();

		ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
		ByteArrayOutputStream baosErr = new ByteArrayOutputStream();

		int exitValue = pr.run4(cmd, baosOut, baosErr, null);
		
		FileUtil.sleep(1000); // A bit of patience

		if (exitValue != 0 ) {
				LoggingFW.log(30000, this,  unnamed.G.L("") + exitValue);
		}
		
		String sOut = baosOut.toString();
		
		String sErr ;
		if ( (sErr = baosErr.toString()) != null && sErr.length() > 0 )
			LoggingFW.log(30000, this, unnamed.G.L("") + sErr);
		
		LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L("") + sOut );

		LineNumberReader reader = new LineNumberReader(new StringReader(sOut));
	
		String sLine = null;
		int filesystemFound = 0;
		CommandLine clCurr ;
		
		String sTag = getOutputFilter();
		
		boolean needToSeeIfIamEvenHear ;

		while ( true ) {
			
			needToSeeIfIamEvenHear = true;
			
			 IOException ioE = null;
			 
			try {
				sLine = reader.readLine();
				
				needToSeeIfIamEvenHear = false;
			} catch (IOException e1) {
				ioE = e1;
			} 
			
			if ( needToSeeIfIamEvenHear ) {
				LoggingFW.log(40000, this, ioE.getMessage());
				continue;
			}
			
			
			if (sLine != null) {
	
				filesystemFound = sLine.indexOf(sTag);
	
				if (filesystemFound >= 0) { // Found the filter
					
					sLine = sLine.replace('\t', ' ');
	
					clCurr = new CommandLine(sLine, " ");
					if 	( FileUtil.isNumeric(clCurr.get(0)) ) {
 						LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L("") + clCurr.get(0));
 						return Integer.parseInt(clCurr.get(0));
					} else {
						File targetFile = getTargetFile();
						if ( targetFile.exists() ) { 
							LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L(""));
							return -1;
						}
						// We cannot verify it
						LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L(""));
						return 0;
					}
				}
			} else {
				break;
			}
		}

		// If the target file exists, return -1
		// else return 0

		LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L(""));
		File targetFile = getTargetFile();
		if (targetFile.exists()) {
			LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L(""));
			return -1;
		}

		LoggingFW.log(10000, DEFAULT_VALUE , unnamed.G.L(""));
		return 0;
	}
	
	final static int FLAG_4 = 4;
	final static int FLAG_16 = 16;
	final static int FLAG_8 = 8;
	final static int FLAG_32 = 32;
	final static int FLAG_1 = 1;
	final static int FLAG_64 = 64;
	final static int FLAG_2 = 2;
	

	/**
	 * This method is mostly used to tests whether the executable is present 
	 * and whether it can execute or not.
	 * @param args argument passed to the tool
	 * @return <code>false</code> when the tool writes any output, otherwise <code>true</code>
	 * 
	 */
	protected boolean runAndReport(String args)  {
		
		final String[] cmd = { unnamed.G.L(""), args,  getTargetFile().getAbsolutePath()
		 };

		
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baosErr2 = new ByteArrayOutputStream();
	
		pr.run4(cmd, baosErr2, null, null);
		
		String sErr = baosErr2.toString();
		
		if ( sErr != null && sErr.trim().length() > 0 ) {
			
			args = unnamed.G.L("") + args + unnamed.G.L("") + sErr;
			
			LoggingFW.log(30000, this, args);
			
			return false;
		
		}	
		
		return true;
	}


}
