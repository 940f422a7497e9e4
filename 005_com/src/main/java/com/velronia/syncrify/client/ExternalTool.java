/*
 * Base class for wrappers around an external executable, which run commands through ProcessRunner
 * to check installation and read a version number. Subclasses supply the executable file and the
 * marker text that identifies the version line. detectVersion runs a fixed command and parses the
 * first field of the first stdout line containing the marker. runCheck runs a command against the
 * executable's absolute path and treats any non-blank stdout as failure. The path field is only
 * read here, through getPath.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import unnamed.StringDecoder;

public abstract class ExternalTool {
	static final int FLAG_EIGHT = 8;
	static final int FLAG_64 = 64;
	static final int FLAG_TWO = 2;
	static final int FLAG_ONE = 1;
	protected static final String EMPTY = "";
	static final int FLAG_FOUR = 4;
	static final int FLAG_32 = 32;
	static final int FLAG_16 = 16;
	protected String path;

	public ExternalTool () {
		// Empty constructor
	}

	/**
	 * Returns true only when runCheck's command printed nothing but whitespace; verifyInstalledAlt
	 * works the same way with a different argument.
	 */
	public boolean verifyInstalled() {
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		return runCheck(StringDecoder.xorDecode(""));
	}

	abstract protected String getOutputMarker() ;

	public int detectVersion() {
		String[] commandLine = new String[] {StringDecoder.xorDecode(""), StringDecoder.xorDecode("")};
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
	    ProcessRunner pr = new ProcessRunner();
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    ByteArrayOutputStream berr = new ByteArrayOutputStream();
	    // A nonzero exit code is logged but does not stop parsing; stdout is still scanned below.
	    int x = pr.run2(commandLine, bout, berr, null, 0);
			// Pauses via sleepQuietly(1000) after the process returns and before the buffers are
			// read.
			CommonUtil.sleepQuietly(1000);
		if ( x != 0) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + x);
		}
		String sout = bout.toString();
		String serr = berr.toString();
		if (serr != null && serr.length() > 0) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + serr);
		}
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + sout);

		// Read the version from the first field of the line that contains the marker
	    LineNumberReader lnr = new LineNumberReader(new StringReader(sout));
	    String line = null;

		boolean hasError = false;
	    String toFind = getOutputMarker();
	    while(true) {
	    	try {
	    		// On IOException the message is logged and the loop goes on with the previous line
	    		// value.
	    		if ((line = lnr.readLine()) == null) {
	    			break;
	    		}
		    } catch (IOException e) {
		     	hasError = true;
		     	while (hasError) {
		    		LoggingFW.log(40000, this, e.getMessage());
	    			hasError = false;
	     		}
			}
			
			if ((line != null && line.indexOf(toFind) >= 0)) {
				// Tabs become spaces so the space-delimited TokenHolder also splits tab-separated
				// output; for example "12\tmarker" becomes "12 marker" and yields 12.
				line = line.replace('\t', ' ');
				TokenHolder df = new TokenHolder(line, " ");
				// A non-numeric first field is handled like a missing marker line: -1 if the
				// executable exists, else 0.
				if (!CommonUtil.isNumeric((df.getTokenAt(0)))) {
					if (getExecutableFile().exists()) {
						LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
						return -1;
					}
					LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
					return 0;
				}
				LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + df.getTokenAt(0));
				return Integer.parseInt(df.getTokenAt(0));
			}
		}
		// No marker line found: -1 if the executable exists, otherwise 0
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
		File file = getExecutableFile();
		if (file.exists()) {
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
			return -1;
		}
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
		return 0;
	}

	abstract protected File getExecutableFile();

	protected boolean runCheck(String paramToVerify) {
		// Only stdout is collected here; the command is a fixed first element, the given
		// parameter, then the executable's absolute path.
		String[] commandLine = new String[] { StringDecoder.xorDecode(""), paramToVerify, getExecutableFile().getAbsolutePath()};
	    ProcessRunner pr = new ProcessRunner();
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    pr.run2(commandLine, bout, null, null, 0);
	    String out = bout.toString();
		// Any non-whitespace output is logged with the parameter and means failure; empty output
		// means success.
		if (out != null && out.trim().length() > 0) {
			out = StringDecoder.xorDecode("") + paramToVerify + StringDecoder.xorDecode("") + out;
			LoggingFW.log(30000, this, out);
			return false;
		}
		return true;
	}

	public boolean verifyInstalledAlt() {
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		return runCheck(StringDecoder.xorDecode(""));
	}

	public String getPath() {
		return path;
	}

}
