package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This is a base class that handles installation/uninstallation of other services. Only the
 * information that differs from one service to another has to be supplied by a subclass.
 */
public abstract class WindowsServiceInstaller {

	/** Healthy return code, no problem */
	public static final int RETCODE_SUCCESS = 2;

	/** Executable EXE file does not exists */
	public static final int RETCODE_EXE_NOT_FOUND = 1;

	/** Class Loader does not exist */
	public static final int RETCODE_LOADER_NOT_FOUND = 3;

	/** Unexpected error */
	public static final int RETCODE_UNEXPECTED_ERROR = 4;

	/***************************************************************************
	 * Returns the name of the service as it should be seen in Windows Service Manager
	 **************************************************************************/
	protected abstract String getServiceName();

	/***************************************************************************
	 * Returns the description of the service (This may be different from the service name).
	 **************************************************************************/
	protected abstract String getServiceDescription();

	/***************************************************************************
	 * Returns the name of the class that should be invoked when the service is started
	 **************************************************************************/
	protected abstract String getStartClass();

	/***************************************************************************
	 * Returns the name of the class that should be invoked when the service is stopped
	 **************************************************************************/
	protected abstract String getStopClass();

	/***************************************************************************
	 * Returns the service executable file name
	 **************************************************************************/
	protected abstract String getServiceExeFileName();

	/***************************************************************************
	 * Returns the class path for this service.
	 **************************************************************************/
	protected abstract String getClassPathForLoader() throws VelroniaException;

	/** Log string for this class */
	protected static final String LOG_STR = "";

	/***************************************************************************
	 * Checks and ensures that all of the required JAR files are built before attempting to install
	 * the service.
	 **************************************************************************/
	protected abstract void ensureJARFileExists();

	/***************************************************************************
	 * Returns absolute path for the log file(s) created when the .EXE program is invoked.
	 **************************************************************************/
	protected abstract String getLogPath();

	/***************************************************************************
	 * Returns any other option to pass on to the EXE (if there is any that is needed).
	 **************************************************************************/
	protected abstract String buildOptionsString(String dq);

	/***************************************************************************
	 * Builds an option string from every property whose key starts with the expected prefix. Each
	 * option is preceded by the given separator.
	 **************************************************************************/
	protected String buildOptionsString(String dq, Properties props) {
		StringBuffer sb = new StringBuffer();
		Enumeration<Object> keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (key.startsWith(StringDecoder.decode(""))) {
				String value = props.getProperty(key);
				if (sb.length() == 0) {
					sb.append(dq).append(StringDecoder.decode("")).append(value);
				} else {
					sb.append(dq).append(StringDecoder.decode("")).append(value);
				}
			}
		}
		return sb.toString();
	}

	/***************************************************************************
	 * This method checks whether a string has a space in it. If it does, it encloses the entire
	 * string so that the system picks it alone as a single argument when parsing the parameters
	 * from command line.
	 **************************************************************************/
	protected String encloseWithQuotesIfNecessary(String s) {
		if (s == null) return "";
		if (s.indexOf(' ') == -1) return s;
		return "" + s + "";
	}

	/***************************************************************************
	 * Builds the command line that is needed to send a request to the Windows Service control
	 * manager to install the service. If the method encounters an error, it throws an exception
	 * with detail of the error. The method does not install the service. It only builds the command
	 * line that would be passed to Windows Service Control Manager later.
	 **************************************************************************/
	protected void buildCommandLineForInstall(StringBuffer sb, String dq) throws VelroniaException {

		sb.append(getAbsolutePathForServiceExe()).append(dq);

		/*********************************************************************
		 * The name of the service (the one that appears within Windows Service Manager.
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getServiceName()).append(dq);

		/*********************************************************************
		 * The name of the service in a more descriptive form.
		 ********************************************************************/
		sb.append(getDisplayName(getServiceDescription())).append(dq);

		/*********************************************************************
		 * Absolute path of the service executable
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getAbsolutePathForServiceExe() + "").append(dq);

		/*********************************************************************
		 * The full path to the jvm.dll
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getJVMDllPath()).append(dq);

		sb.append(StringDecoder.decode("")).append(dq);

		sb.append(StringDecoder.decode("")).append(dq);

		sb.append(StringDecoder.decode("")).append(dq);

		/*********************************************************************
		 * The name of main class that must be run by the JVM.
		 **********************************************************************/
		sb.append(StringDecoder.decode("") + getStartClass()).append(dq);

		/*********************************************************************
		 * Uninstall class that must be run by the JVM.
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getStopClass()).append(dq);

		sb.append(StringDecoder.decode("")).append(dq);

		sb.append(StringDecoder.decode("")).append(dq);

		/*********************************************************************
		 * The class path for all of the class files of the service.
		 ********************************************************************/
		sb.append(StringDecoder.decode("")).append(getClassPathForLoader()).append("").append(dq);

		/*********************************************************************
		 * Directory for the log files
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getLogPath() + "").append(dq);

		sb.append(StringDecoder.decode("") + getServiceName()).append(dq);

		/*********************************************************************
		 * Name of the log file for standard output
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getLogPath() + getStdoutFileName()).append(dq);

		/*********************************************************************
		 * Name of the log file for standard error
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getLogPath() + getStderrFileName()).append(dq);

		/*********************************************************************
		 * Name for PID file
		 ********************************************************************/
		sb.append(StringDecoder.decode("") + getPidFile()).append(buildOptionsString(dq)).append(dq);

		/*********************************************************************
		 * JAVA_HOME directory
		 ********************************************************************/
		sb.append(getJavaHome());
	}

	/**
	 * Returns the JAVA_HOME directory 
	 */
	protected String getJavaHome() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			return StringDecoder.decode("") + f.getAbsolutePath();
		}

		LoggingFW.log(20000, LOG_STR, StringDecoder.decode(""));
		return "";
	}

	/**
	 * Returns the absolute path for the service executable after ensuring that the file exists on
	 * the file system. 
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException {

		// Let's make sure the EXE file exists
		File f = new File(getServiceExeFileName());
		if (!f.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Returns the absolute path of the JVM. The returned value will include the name of the DLL
	 * file.
	 */
	protected String getJVMDllPath() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists()) return f.getAbsolutePath();

		f = new File(StringDecoder.decode(""));
		if (f.exists()) return f.getAbsolutePath();

		LoggingFW.log(30000, this, StringDecoder.decode(""));
		return StringDecoder.decode("");
	}

	/**
	 * Returns the name of the stdout file to be used by the install process. 
	 */
	protected String getStdoutFileName() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns the name of the stderr file to be used by the install process. 
	 */
	protected String getStderrFileName() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns name of pid file to be used by the install process. 
	 */
	protected String getPidFile() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Runs the installer EXE that would install the service with the needed parameters. 
	 */
	protected void executeInstallerExe(String[] args) {

		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + FileUtil.join(args, StringDecoder.decode("")));
		MultiCommandRunner mcr = new MultiCommandRunner();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		mcr.execute(args, os, os, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + os.toString());
	}

	/**
	 * Installs the service according to the needs of this particular service and the environment
	 * it's supposed to be running on. <B>IF</B> startAfterInstall is true, the service will be
	 * started immediately after the installation.
	 */
	public int installService(boolean startAfterInstall) {
		try {

			ensureJARFileExists();

			StringBuffer sb = new StringBuffer();
			String dq = "";

			this.buildCommandLineForInstall(sb, dq);

			TokenHolder ap = new TokenHolder(sb.toString(), dq);
			executeInstallerExe(ap.getTokens());
			if (startAfterInstall) {
				this.startStopService(true);
			}

		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			if (ex.getErrorCode() > 0) {
				return ex.getErrorCode();
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this, th.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}

		return RETCODE_SUCCESS;
	}

	/**
	 * Uninstalls the service from this workstation. 
	 */
	public int uninstallService() {
		try {

			StringBuffer sb = new StringBuffer();
			String dq = "";

			this.buildCommandLineForUninstall(sb, dq);

			TokenHolder ap = new TokenHolder(sb.toString(), dq);
			executeInstallerExe(ap.getTokens());

		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			if (ex.getErrorCode() > 0) {
				return ex.getErrorCode();
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this, th.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}

		return RETCODE_SUCCESS;
	}

	/**
	 * Stops or starts the service
	 * @param start true to start the service, false to stop it
	 */
	public void startStopService(boolean start) {

		MultiCommandRunner mcr = new MultiCommandRunner();
		String[] cmd = new String[3];

		cmd[0] = StringDecoder.decode("");
		cmd[1] = start ? StringDecoder.decode("") : StringDecoder.decode("");
		cmd[2] = getServiceName();

		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		mcr.execute(cmd, os, os, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + cmd[1] + "\r\n" + os.toString());
	}

	/***************************************************************************
	 * Builds the command line that is needed to send a request to the Windows Service control
	 * manager to uninstall the service. If the method encounters an error, it throws an exception
	 * with detail of the error. The method does not uninstall the service. It only builds the
	 * command line that would be passed to Windows Service Control Manager later.
	 **************************************************************************/
	protected void buildCommandLineForUninstall(StringBuffer sb, String dq) throws VelroniaException {

		sb.append(getAbsolutePathForServiceExe()).append(dq);
		sb.append(StringDecoder.decode("") + getServiceName()).append(dq);
	}

	/***************************************************************************
	 * Gets a name to be used as a display name of the service.
	 * 
	 * @param s Service description
	 * 
	 * @return A more readable service name.
	 **************************************************************************/
	protected String getDisplayName(String s) {
		return StringDecoder.decode("") + s;
	}

	/***************************************************************************
	 * Executes the installer with the dry run which means it does not install, but it creates the
	 * commands needed to install the service.
	 **************************************************************************/
	public String executeDryRun(boolean installOperation) {

		StringBuffer sb = new StringBuffer();
		String dq = StringDecoder.decode("");

		try {

			if (installOperation) {
				buildCommandLineForInstall(sb, dq);
			} else {
				buildCommandLineForUninstall(sb, dq);
			}

		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}

		return sb.toString();
	}
}
