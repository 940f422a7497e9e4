package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class provides the base class for Procrun installer. This class only
 * abstracts out the core functionality that is common to all of the
 * applications that wish to install themselves as services.
 */
public abstract class ProcrunInstaller {
	/**
	 * Return codes of installService and uninstallService, also carried as error codes in
	 * VelroniaException. Success is 2, not 0.
	 */
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	public static final int RETCODE_UNEXPECTED_ERROR = 4;

	protected static final String LOG_STR = "ProcrunInstaller";

	/**
	 * Builds the command line used to install the service.
	 * 
	 * @param commandLine
	 *            the buffer the arguments are appended to.
	 * @param paramSeparator
	 *            Provides the separator to be used to split the parameters. In
	 *            most cases, it will either be | (preferred) or space. If space
	 *            is used, then parameters that contain spaces will have to be
	 *            enclosed within quotes.
	 */
	protected void buildCommandLineForInstall(final StringBuffer commandLine, final String paramSeparator) throws VelroniaException {
		// The exe path is looked up twice, and each lookup throws if the file is missing.
		// getDisplayName already adds "--DisplayName=". The options string starts with its own
		// separator, so none is added before it. When getJavaHome returns empty, the line ends
		// with a bare separator. The log path and file name are joined directly, for example
		// "C:\logs" plus "\SrvStdOut.log" gives "C:\logs\SrvStdOut.log".
		commandLine.append(getAbsolutePathForServiceExe()).append(paramSeparator).append("//IS//")
				.append(getServiceName()).append(paramSeparator).append(getDisplayName(getServiceDescription())).append(
						paramSeparator).append("--Install=").append(getAbsolutePathForServiceExe())
				.append("").append(paramSeparator).append("--Jvm=").append(getJVMDllPath()).append(paramSeparator)
				.append("--Startup=auto").append(paramSeparator).append("--StartMode=jvm").append(paramSeparator)
				.append("--StopMode=jvm").append(paramSeparator).append("--StartClass=").append(getStartClass())
				.append(paramSeparator).append("--StopClass=").append(getStopClass()).append(paramSeparator).append(
						"--StartMethod=start").append(paramSeparator).append("--StopMethod=stop")
				.append(paramSeparator).append("--Classpath=").append(getClassPathForLoader()).append("").append(
						paramSeparator).append("--LogPath=").append(getLogPath()).append("")
				.append(paramSeparator).append("--LogPrefix=").append(getServiceName()).append(
						paramSeparator).append("--StdOutput=").append(getLogPath()).append(getStdoutFileName()).append(
						paramSeparator).append("--StdError=").append(getLogPath()).append(getStderrFileName())
				.append(paramSeparator).append("--PidFile=").append(getPidFile()).append(
						buildOptionsString(paramSeparator)).append(paramSeparator).append(getJavaHome());

	}

	/**
	 * @param commandLine
	 * @param paramSeparator
	 * @throws VelroniaException
	 */
	protected void buildCommandLineForUninstall(StringBuffer commandLine, String paramSeparator)
			throws VelroniaException {

		// Produces the exe path, "//DS//" and the service name, followed by a trailing separator.
		commandLine.append(getAbsolutePathForServiceExe()).append(paramSeparator).append("//DS//")
				.append(getServiceName()).append(paramSeparator);
	}

	/**
	 * Extract the various parameter from the properties
	 * and use them for putting together the Java options for loading the start class.
	 * 
	 * @return the options required for Java
	 */
	protected abstract String buildOptionsString(String paramSeparator);
	
	/**
	 * Extract the various parameter from the properties
	 * and use them for putting together the Java options for loading the start class.
	 * 
	 * @return the options required for Java
	 */
	protected String buildOptionsString(String paramSeparator, Properties properties) {
		// Each property whose key starts with "additional.options." adds one JVM option; the rest
		// of the key is ignored. The first uses "--JvmOptions=" and later ones "++JvmOptions=".
		// Order follows the Properties enumeration, not the file. For example, values -Xmx512m and
		// -Dx=1 give "|--JvmOptions=-Xmx512m|++JvmOptions=-Dx=1".
		StringBuffer answer = new StringBuffer();

		Enumeration<Object> keys = properties.keys();
		while (keys.hasMoreElements()) {

			String oneKey = keys.nextElement().toString();
			if (oneKey.startsWith("additional.options.")) {
				String paramValue = properties.getProperty(oneKey);
				String finalKeyValue = paramValue;
				if (answer.length() == 0) {
					answer.append(paramSeparator).append("--JvmOptions=").append(finalKeyValue);
				} else {
					answer.append(paramSeparator).append("++JvmOptions=").append(finalKeyValue);
				}
			}
		}

		return answer.toString();
	}

	/**
	 * null gives an empty string. Only a path containing a space is wrapped, for example
	 * C:\Program Files\app becomes "C:\Program Files\app".
	 */
	protected String encloseWithQuotesIfNecessary(String path) {
		if (path == null) {
			return "";
		}
		if (path.indexOf(' ') == -1) {
			return path;
		}
		return "\"" + path + "\"";
	}

	/**
	 * Ensures things like jar file exist, etc.
	 */
	protected abstract void ensureJARFileExists();

	/**
	 * Executes the service installer. This method will not actually install the service.
	 * It will return the format in which the command line will be generated. Although,
	 * there shouldn't be any major differences, this method will be helpful for developers
	 * when trouble shooting/regression testing or other activities that can use
	 * the exact command line for anything other than actual installation and uninstallation
	 * activities.
	 * 
	 * @param install
	 *            If true, it will simulate installation, otherwise it will simulate uninstallation.
	 * @return the command line that will be passed to procrun for installation.
	 */
	public String executeDryRun(boolean install) {
		StringBuffer commandLine = new StringBuffer();
		// A space separator is used for display only. Paths with spaces are not quoted here, so
		// the text cannot be split back reliably.
		String paramSeparator = " ";

		try {
			if (install) {
				buildCommandLineForInstall(commandLine, paramSeparator);
			} else {
				buildCommandLineForUninstall(commandLine, paramSeparator);
			}
		} catch (VelroniaException e) {
			// An exception thrown partway through leaves the text built so far, which is returned
			// as is.
			LoggingFW.log(40000, this, "Unable to build command line: " + e.getMessage());
		}
		return commandLine.toString();
	}

	/**
	 * Executes the external process to install or uninstall the service.
	 * 
	 * @param cmdLine
	 */
	protected void executeInstallerExe(String[] cmdLine) {
		LoggingFW.log(20000, LOG_STR, "Executing: " + TGlob.arrayToStr(cmdLine, " "));

		ProcessStarter starter = new ProcessStarter();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// stdout and stderr go into one buffer, so their lines can interleave. The exit code is
		// not checked.
		starter.spawnChild(cmdLine, output, output, null);

		LoggingFW.log(20000, LOG_STR, "Service installer output:\r\n" + output.toString());
	}

	/**
	 * Return the full path to service installer executable file.
	 * 
	 * @return the path to the service installer EXE
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException {
		// A relative file name is resolved against the working directory.
		final File exeFile = new File(getServiceExeFileName());
		if (!exeFile.exists()) {
			throw new VelroniaException("Unable to locate " + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		}
		return exeFile.getAbsolutePath();
	}

	/**
	 * Looks for the required jar files to be loaded by the
	 * service loader.
	 * 
	 * @return the entry for the "Classpath" parameter.
	 */
	protected abstract String getClassPathForLoader() throws VelroniaException;

	protected String getDisplayName(final String serviceName) {
		return "--DisplayName=" + serviceName;
	}

	/**
	 * This method will create a string that can be used to specify javaHome. 
	 * 
	 * @return Java home starting with --JavaHome=...
	 */
	protected String getJavaHome() {

		// Only checks that the jre/bin directory exists under the working directory. An empty
		// return leaves the option out.
		File candidate = new File("jre/bin");
		if (candidate.exists()) {
			return "--JavaHome=" + candidate.getAbsolutePath();
		} else {
			LoggingFW.log(20000, LOG_STR,
					"jre/bin/java.exe not found. Skipping JavaHome parameter.");
			return "";
		}
	}
	
	protected String getJVMDllPath() {

		// The client VM is preferred over the server VM. "auto" is passed when neither is found.
		File jvmDLL = new File("jre\\bin\\client\\jvm.dll");
		if (jvmDLL.exists()) {
			return jvmDLL.getAbsolutePath();
		}
		jvmDLL = new File("jre\\bin\\server\\jvm.dll");
		if (jvmDLL.exists()) {
			return jvmDLL.getAbsolutePath();
		}
		LoggingFW.log(30000, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
		return "auto";
	}

	/**
	 * Returns the path to the service log files.
	 * 
	 * @return
	 */
	protected abstract String getLogPath();

	protected String getPidFile() {
		return "Service.pid";
	}

	protected abstract String getServiceDescription();

	/**
	 * Different services can have different file names. So keeping this as an
	 * abstract method.
	 * 
	 * @return
	 */
	protected abstract String getServiceExeFileName();

	protected abstract String getServiceName();

	/**
	 * Return the single method classname that should be invoked as a service.
	 * 
	 * @return the entry for the "StartClass" parameter.
	 */
	protected abstract String getStartClass();

	protected String getStderrFileName() {
		// The leading backslash is needed because this is appended directly to getLogPath.
		return "\\SrvStdErr.log";
	}

	protected String getStdoutFileName() {
		return "\\SrvStdOut.log";
	}

	/**
	 * Return the single method classname that should be invoked when a service
	 * is stopped.
	 * 
	 * @return the entry for the "StopClass" parameter.
	 */
	protected abstract String getStopClass();

	/**
	 * Installs the service on current machine.
	 * 
	 * The command line will be composed like this:
	 * 
	 * serviceEXE //IS//service_name
	 */
	public int installService(boolean startAfterInstallation) {

		try {
			ensureJARFileExists();

			StringBuffer commandLine = new StringBuffer();
			// "|" is used because it does not occur in paths, so paths with spaces stay as one
			// token after the split.
			String paramSeparator = "|";
			buildCommandLineForInstall(commandLine, paramSeparator);

			TokenHolder tokens = new TokenHolder(commandLine.toString(), paramSeparator);

			executeInstallerExe(tokens.getAsStringArray());
			
			if (startAfterInstallation) {
				// Only runs if installation did not throw.
				startStopService(true);
			}

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// A positive error code, such as RETCODE_EXE_NOT_FOUND, is returned unchanged.
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
			// Any other failure, including runtime errors from subclasses, maps to
			// RETCODE_UNEXPECTED_ERROR.
			return ProcrunInstaller.RETCODE_UNEXPECTED_ERROR;
		}

		return ProcrunInstaller.RETCODE_SUCCESS;
	}
	
	/**
	 * Starts or stops the service using "net start" or "net stop".
	 */
	public void startStopService(boolean start) {
		ProcessStarter starter = new ProcessStarter();
		// The service name is its own argument, so a name with spaces reaches net as one value.
		String[] cmdLine = new String[] { "net", ((start) ? "start" : "stop"), getServiceName()  };
		OutputStream stdout = new ByteArrayOutputStream(4096);
		starter.spawnChild(cmdLine, stdout, stdout, null);
		
		LoggingFW.log(20000, LOG_STR, "Service " + cmdLine[1] + "\r\n" + stdout.toString());
	}

	/**
	 * Uninstalls the service.
	 * 
	 * The command line will be composed like this:
	 * 
	 * serviceEXE //DS//service_name
	 */
	public int uninstallService() {
		final StringBuffer commandLine = new StringBuffer();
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
			return ProcrunInstaller.RETCODE_UNEXPECTED_ERROR;
		}

		return ProcrunInstaller.RETCODE_SUCCESS;
	}
}
