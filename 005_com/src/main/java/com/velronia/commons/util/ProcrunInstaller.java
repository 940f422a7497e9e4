package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Builds Procrun command lines to install or remove a Windows service; subclasses supply names,
 * paths and options.
 */
public abstract class ProcrunInstaller {
	/**
	 * Success is 2, not 0. Positive error codes carried by a VelroniaException are returned as
	 * they are.
	 */
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	public static final int RETCODE_UNEXPECTED_ERROR = 4;

	protected static final String LOG_STR = "ProcrunInstaller";

	/**
	 * The separator joins tokens. "|" is used for execution and split again by TokenHolder, so
	 * values containing spaces need no quoting. " " is used for the dry-run display.
	 */
	protected void buildCommandLineForInstall(StringBuffer commandLine, String paramSeparator) throws VelroniaException {

		commandLine.append(getAbsolutePathForServiceExe()).append(paramSeparator).append("//IS//").append(getServiceName()).append(paramSeparator)
				   .append(getDisplayName(getServiceDescription())).append(paramSeparator)
				   .append("--Install=").append(getAbsolutePathForServiceExe()).append("").append(paramSeparator)
				   .append("--Jvm=").append(getJVMDllPath()).append(paramSeparator)
				   .append("--Startup=auto").append(paramSeparator)
				   .append("--StartMode=jvm").append(paramSeparator)
				   .append("--StopMode=jvm").append(paramSeparator)
				   .append("--StartClass=").append(getStartClass()).append(paramSeparator)
				   .append("--StopClass=").append(getStopClass()).append(paramSeparator)
				   .append("--StartMethod=start").append(paramSeparator)
				   .append("--StopMethod=stop").append(paramSeparator)
				   .append("--Classpath=").append(getClassPathForLoader()).append("").append(paramSeparator)
				   .append("--LogPath=").append(getLogPath()).append("").append(paramSeparator)
				   .append("--LogPrefix=").append(getServiceName()).append(paramSeparator)
				   .append("--StdOutput=").append(getLogPath()).append(getStdoutFileName()).append(paramSeparator)
				   .append("--StdError=").append(getLogPath()).append(getStderrFileName()).append(paramSeparator);
		
		// No separator follows the PID file, because buildOptionsString puts a separator in front
		// of every option it adds.
		commandLine.append("--PidFile=").append(getPidFile());
		
		commandLine.append(buildOptionsString(paramSeparator))
				   .append(paramSeparator)
				   .append(getJavaHome());
	}

	protected void buildCommandLineForUninstall(StringBuffer commandLine, String paramSeparator) throws VelroniaException {
		// //DS// removes the service named by getServiceName; it needs neither the executable's
		// options nor a JVM.
		commandLine.append(getAbsolutePathForServiceExe()).append(paramSeparator).append("//DS//").append(getServiceName()).append(paramSeparator);
	}

	/**
	 * Returns the additional JVM options, each preceded by the given separator
	 */
	protected abstract String buildOptionsString(String paramSeparator);

	/**
	 * The first matching key becomes --JvmOptions and each later one becomes ++JvmOptions.
	 * Example: "|--JvmOptions=-Xmx512m|++JvmOptions=-Dx=y". The order follows Properties hashing,
	 * not the order in the file.
	 */
	protected String buildOptionsString(String paramSeparator, Properties p) {
		StringBuffer answer = new StringBuffer();

		Enumeration<Object> keys = p.keys();
		while (keys.hasMoreElements()) {
			String oneKey = keys.nextElement().toString();
			if ( oneKey.startsWith("additional.options.") ) {
				if ( answer.length() == 0 ) {
					answer.append(paramSeparator).append("--JvmOptions=").append(p.getProperty(oneKey));
				} else {
					answer.append(paramSeparator).append("++JvmOptions=").append(p.getProperty(oneKey));
				}
			}
		}
		return answer.toString();
	}

	/**
	 * Null gives an empty string. Quotes are added only when the path contains a space.
	 */
	protected String encloseWithQuotesIfNecessary(String path) {
		if ( path == null ) {
			return "";
		}
		if ( path.indexOf(' ') == -1 ) {
			return path;
		} else {
			return "\"" + path + "\"";
		}
	}

	protected abstract void ensureJARFileExists();

	/**
	 * If building fails, the error is logged and whatever text was built so far is returned.
	 */
	public String executeDryRun(boolean install) {
		StringBuffer commandLine = new StringBuffer();
		String paramSeparator = " ";
		try {
			if (install) {
				buildCommandLineForInstall(commandLine, paramSeparator);
			} else {
				buildCommandLineForUninstall(commandLine, paramSeparator);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to build command line: " + e.getMessage());
		}
		return commandLine.toString();
	}

	/**
	 * Standard output and standard error share one buffer, so the logged text interleaves both.
	 */
	protected void executeInstallerExe(String[] cmdLine) {
		LoggingFW.log(20000, LOG_STR, "Executing: " + TGlob.arrayToStr(cmdLine, " "));
		ProcessStarter starter = new ProcessStarter();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		starter.spawnChild(cmdLine, output, output, null);
		LoggingFW.log(20000, LOG_STR, "Service installer output:\r\n" + output.toString());
	}

	/**
	 * The subclass should return the name of the service exe associated with it
	 */
	protected abstract String getServiceExeFileName();

	/**
	 * @return the path of the service executable
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException {
		// A relative name is resolved against the working directory.
		File exeFile = new File(getServiceExeFileName());
		if (!exeFile.exists()) {
			throw new VelroniaException("Unable to locate " + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		}
		return exeFile.getAbsolutePath();
	}

	/**
	 * Return the class path for the loader. This method should throw a VelroniaException with return code as
	 * RETCODE_LOADER_NOT_FOUND, if the loader can not be located. Also, be sure to have a custom descriptive message to
	 * indicate the failure in same exception object.
	 *
	 * @return the valid class path that can be used to execute the loader
	 * @throws VelroniaException if the class path can not be determined successfully
	 */
	protected abstract String getClassPathForLoader() throws VelroniaException;

	protected String getDisplayName(String serviceName) {
		return "--DisplayName=" + serviceName;
	}

	/**
	 * Returns the whole "--JavaHome=..." parameter, or an empty string when jre/bin is absent
	 * under the working directory.
	 */
	protected String getJavaHome() {

		// 1. Check if jre directory exists relative to the working directory
		File candidate = new File("jre/bin");
		if (candidate.exists()) {
			return "--JavaHome=" + candidate.getAbsolutePath();
		}

		// 2. Give up
		LoggingFW.log(20000, LOG_STR, "jre/bin/java.exe not found. Skipping JavaHome parameter.");
		return "";
	}

	/**
	 * @return The absolute path to the jvm.dll. This is important for instructing Procrun about the JVM to load. @returns
	 *         'auto' if no jvm.dll is found under the local jre directory
	 */
	protected String getJVMDllPath() {

		// 1. Check the client VM under the local jre directory
		File jvmDLL = new File("jre\\bin\\client\\jvm.dll");
		if (jvmDLL.exists()) {
			return jvmDLL.getAbsolutePath();
		}

		jvmDLL = new File("jre\\bin\\server\\jvm.dll");
		if (jvmDLL.exists()) {
			return jvmDLL.getAbsolutePath();
		}

		LoggingFW.log(30000, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
		// The literal "auto" is passed as the --Jvm value.
		return "auto";
	}

	/**
	 * Get the path where logs should be generated
	 */
	protected abstract String getLogPath();

	protected String getPidFile() { return "Service.pid"; }

	protected abstract String getServiceDescription();

	/**
	 * @return the name of the service
	 */
	protected abstract String getServiceName();

	/**
	 * @return the class whose start method is invoked when the service starts
	 */
	protected abstract String getStartClass();

	protected String getStderrFileName() { return "\\SrvStdErr.log"; }

	protected String getStdoutFileName() { return "\\SrvStdOut.log"; }

	/**
	 * @return the class whose stop method is invoked when the service stops
	 */
	protected abstract String getStopClass();

	/**
	 * Install the service using Procrun
	 *
	 * @param startAfterInstall Set to true if the service should be started after installation.
	 * @return RETCODE_SUCCESS (2) if operation successful. 
	 */
	public int installService(boolean startAfterInstall) {
		try {
			// Runs before the command line is built.
			ensureJARFileExists();
			StringBuffer commandLine = new StringBuffer();
			final String paramSeparator = "|";
			buildCommandLineForInstall(commandLine, paramSeparator);
			TokenHolder tokens = new TokenHolder(commandLine.toString(), paramSeparator);
			executeInstallerExe(tokens.getAsStringArray());

			if (startAfterInstall) {
				// Starts through the Windows net command, using the same service name that was
				// installed.
				startStopService(true);
			}

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
		return RETCODE_SUCCESS;
	}

	public void startStopService(boolean start) {
		ProcessStarter starter = new ProcessStarter();
		String[] cmdLine = new String[3];

		cmdLine[0] = "net";
		cmdLine[1] = start ? "start" : "stop";
		cmdLine[2] = getServiceName();
		OutputStream stdout = new ByteArrayOutputStream(4096);

		starter.spawnChild(cmdLine, stdout, stdout, null);
		LoggingFW.log(20000, LOG_STR, "Service " + cmdLine[1] + "\r\n" + stdout.toString());
	}

	public int uninstallService() {
		StringBuffer commandLine = new StringBuffer();
		String paramSeparator = "|";
		try {
			buildCommandLineForUninstall(commandLine, paramSeparator);
			TokenHolder tokens = new TokenHolder(commandLine.toString(), paramSeparator);
			executeInstallerExe(tokens.getAsStringArray());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
		return RETCODE_SUCCESS;
	}
}
