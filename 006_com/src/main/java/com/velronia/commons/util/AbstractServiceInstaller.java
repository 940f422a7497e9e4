/*
 * Builds an argument list for a service wrapper executable from values that subclasses supply,
 * runs it to install or uninstall a service, and reports the outcome as a return code.
 * installService and uninstallService each fill a StringBuffer through the matching
 * buildCommandLineFor method. They pass that text and the separator to HttpNotifier, and its
 * toArray result goes to executeInstallerExe, which runs it through CommandRunner and logs the
 * combined output. executeDryRun builds the same text without running anything. Each build starts
 * with getAbsolutePathForServiceExe, so a missing exe stops it before any field is appended.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This class provides some generic routines that any service installer can use
 * to install itself.
 *
 */
public abstract class AbstractServiceInstaller {
	
	public static final int RETCODE_SUCCESS = 2;

	public static final int RETCODE_UNEXPECTED_ERROR = 4;
	
	/**
	 * Cannot find file specified to the loader
	 */
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	
	/**
	 * Given name of the wrapper exe cannot be found
	 */
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	protected static final String LOG_STR = "";
	
	
	protected abstract String getServiceName();
	protected abstract String getServiceDescription();
	
	/**
	 * Returns name of the service executable file.
	 */
	protected abstract String getServiceExeFileName();
	
	/**
	 * Names of the start and stop classes.
	 */
	protected abstract String getStartClass();
	protected abstract String getStopClass();
	
	/**
	 * Returns the class path passed to the service loader.
	 */
	protected abstract String getClassPathForLoader() throws VelroniaException;

	protected abstract void ensureJARFileExists();
	
	/**
	 * Returns the relative directory where LOG file will be placed
	 * @return
	 */
	protected abstract String getLogPath();
	
	protected abstract String buildOptionsString(String olr);
	
	
	/**
	 * Runs ensureJARFileExists, builds the command, runs the installer and then optionally starts
	 * the service. A VelroniaException with a positive code, such as RETCODE_EXE_NOT_FOUND (1),
	 * becomes the return value. Any other Throwable yields RETCODE_UNEXPECTED_ERROR (4).
	 */
	public int installService(boolean startAfterInstall) {
		int retCode = RETCODE_SUCCESS;
		
		try {
			ensureJARFileExists();

			StringBuffer cmdLine = new StringBuffer();
			String semiColon = "";
			buildCommandLineForInstall(cmdLine, semiColon);
			
			HttpNotifier helper = new HttpNotifier(cmdLine.toString(), semiColon);
			String[] cmdOut = helper.toArray();
			executeInstallerExe(cmdOut);
			
			// The service is started only once executeInstallerExe has returned without throwing;
			// the installer's output is logged, not examined.
			if (startAfterInstall) {
				startStopService(true);
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				retCode = e.getErrorCode();
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
			retCode = RETCODE_UNEXPECTED_ERROR;
		}
		
		return retCode;
	}

	/**
	 * Appends the fields in a fixed order, each followed by the separator except the final Java
	 * home field. If a getter such as getClassPathForLoader throws, the fields appended before it
	 * stay in cmd.
	 */
	protected void buildCommandLineForInstall(
			StringBuffer cmd,
			String semiColon) throws VelroniaException {
		cmd.append(getAbsolutePathForServiceExe()).append(semiColon);

		cmd.append(StringDecoder.decode("")).append(getServiceName()).append(semiColon);
		cmd.append(getDisplayName(getServiceDescription())).append(semiColon);

		cmd.append(StringDecoder.decode("")).append(getAbsolutePathForServiceExe()).append(LOG_STR).append(semiColon);
		cmd.append(StringDecoder.decode("")).append(getJVMDllPath()).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(semiColon);
		// Class name of the main class
		cmd.append(StringDecoder.decode("")).append(getStartClass()).append(semiColon);

		// Class name of the another main class that deals with "stop" operation
		cmd.append(StringDecoder.decode("")).append(getStopClass()).append(semiColon);

		cmd.append(StringDecoder.decode("")).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(getClassPathForLoader()).append(LOG_STR).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(getLogPath()).append(LOG_STR).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(getServiceName()).append(semiColon);
		
		cmd.append(StringDecoder.decode("")).append(getLogPath()).append(getStdoutFileName()).append(semiColon);
		cmd.append(StringDecoder.decode("")).append(getLogPath()).append(getStderrFileName()).append(semiColon);

		// buildOptionsString output starts with a separator whenever it is non-empty, so the
		// options follow the pid file as separate fields.
		cmd.append(StringDecoder.decode("")).append(getPidFile()).append(buildOptionsString(semiColon)).append(semiColon);
		
		cmd.append(getJavaHome());
	}
	
	/**
	 * Keeps only keys that start with the decoded prefix, and writes each matching value as
	 * separator, prefix, value. With two matching keys the result is sep+prefix+v1+sep+prefix+v2;
	 * Properties key order is unspecified, so option order can vary between runs. No matches gives
	 * an empty string.
	 */
	protected String buildOptionsString(String semicolon, Properties props) {
		StringBuffer buff = new StringBuffer();
		Enumeration<?> en = props.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			if (!key.startsWith(StringDecoder.decode(""))) {
				continue;
			}
			
			String value = props.getProperty(key);
			if (buff.length() == 0) {
				buff.append(semicolon).append(StringDecoder.decode("")).append(value);
			} else {
				buff.append(semicolon).append(StringDecoder.decode("")).append(value);
			}
		}
		
		return buff.toString();
	}


	
	protected String getDisplayName(String serviceDescription) {
		return StringDecoder.decode("") + serviceDescription;
	}
	

	/**
	 * If the fixed file exists, returns it as an absolute path after a prefix; otherwise logs and
	 * returns an empty string, so the command's last field is empty.
	 */
	protected String getJavaHome() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			return StringDecoder.decode("") + f.getAbsolutePath();
		}
		LoggingFW.log(20000, "", StringDecoder.decode(""));
		
		return "";
	}
	
	/**
	 * Tries two candidate paths in order and returns the first that exists. If neither exists,
	 * logs a warning and returns a fixed fallback.
	 */
	protected String getJVMDllPath() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			return f.getAbsolutePath();
		} 
		
		f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		
		return StringDecoder.decode("");
	}
	
	protected String getStdoutFileName() {
		return StringDecoder.decode("");
	}

	protected String getStderrFileName() {
		return StringDecoder.decode("");
	}
	
	protected String getPidFile() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Uses the same error-to-return-code mapping as installService; the command holds only the exe
	 * path and service name.
	 */
	public int uninstallService() {
		int retCode = RETCODE_SUCCESS;
		StringBuffer buff = new StringBuffer();
		String semiColon = "";

		try {
			buildCommandLineForUninstall(buff, semiColon);
			HttpNotifier helper = new HttpNotifier(buff.toString(), semiColon);
			String[] cmdOut = helper.toArray();
			executeInstallerExe(cmdOut);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				retCode = e.getErrorCode();
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
			retCode = RETCODE_UNEXPECTED_ERROR;
		}
		
		return retCode;
	}
	
	/**
	 * Starts or stops the service.
	 * 
	 * The code does not check whether the service is already started/stopped and simply runs 
	 * the command.
	 * 
	 * @param start
	 */
	public void startStopService(boolean start) {
		// Runs one command made of a fixed program, a start or stop verb and the service name.
		// stdout and stderr share one buffer, so their text is interleaved in the log entry, which
		// is headed by the verb from cmds[1].
		CommandRunner runner = new CommandRunner();
		String[] cmds = new String[] {
			StringDecoder.decode(""),
			start ? StringDecoder.decode("") : StringDecoder.decode(""),
			getServiceName()	// Name of the service
		};
		
		ByteArrayOutputStream outerr = new ByteArrayOutputStream(4096);

		runner.execute(cmds, outerr, outerr, null);
		
		LoggingFW.log(20000, LOG_STR, new StringBuffer(StringDecoder.decode("")).append(cmds[1]).append("\r\n").append(outerr.toString()).toString());
	}
	
	
	/**
	 * Unlike install and uninstall, uses a decoded separator so that the returned text is
	 * readable. A VelroniaException is logged, and whatever was appended before it is still
	 * returned.
	 */
	public String executeDryRun(boolean installFlag) {
		StringBuffer buff = new StringBuffer();
		String semiColon = StringDecoder.decode("");
		try {
			if (installFlag) {
				buildCommandLineForInstall(buff, semiColon);
			} else {
				buildCommandLineForUninstall(buff, semiColon);
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuffer(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
		return buff.toString();
	}
	
	protected void buildCommandLineForUninstall(StringBuffer cmd,
			String semiColon) throws VelroniaException {
		cmd.append(getAbsolutePathForServiceExe()).append(semiColon);

		cmd.append(StringDecoder.decode("")).append(getServiceName()).append(semiColon);
	}
	
	/**
	 * Logs the joined command before running it and the combined output afterwards; nothing is
	 * returned to the caller.
	 */
	protected void executeInstallerExe(String[] cmds) {
		LoggingFW.log(20000, LOG_STR, new StringBuffer(StringDecoder.decode("")).append(IoUtil.join(cmds, StringDecoder.decode(""))).toString());
		
		CommandRunner runner = new CommandRunner();

		ByteArrayOutputStream outerr = new ByteArrayOutputStream();
		runner.execute(cmds, outerr, outerr, null);
		
		LoggingFW.log(20000, LOG_STR, new StringBuffer(StringDecoder.decode("")).append(outerr.toString()).toString());
	}
	
	/**
	 * A relative file name is resolved against the working directory. A missing file throws with
	 * RETCODE_EXE_NOT_FOUND, which installService and uninstallService turn into their return
	 * code.
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException {
		File f = new File(getServiceExeFileName());
		if (!f.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + getServiceExeFileName(), 
					RETCODE_EXE_NOT_FOUND);
		}
		
		return f.getAbsolutePath();
	}
	
	/**
	 * null gives an empty string, and a name without a space is returned unchanged. A name with a
	 * space, such as "a b", gets x added at both ends.
	 */
	protected String encloseWithQuotesIfNecessary(String fileName) {
		if (fileName == null) {
			return "";
		}
		
		if (fileName.indexOf(' ') == -1) {
			return fileName;
		}
		
		String x = "";
		fileName = x + fileName + x;
		return fileName;
	}
}
