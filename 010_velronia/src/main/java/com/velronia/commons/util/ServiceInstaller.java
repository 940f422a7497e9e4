/*
 * Builds command lines for an external service-wrapper executable and runs them to install,
 * uninstall, start or stop the application as a service. Subclasses supply the executable name,
 * service name, description, start and stop classes, log path, loader classpath and options, and
 * the base class joins them in a fixed order. installService and uninstallService split the built
 * string with CommandLine, pass the arguments to executeInstallerExe, and map any
 * VelroniaException error code to the returned result. executeDryRun builds the same string with a
 * space separator and returns it without running anything.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

public abstract class ServiceInstaller {

	/**
	 * Results of installService and uninstallService; a VelroniaException carrying a positive
	 * error code has that code returned as-is, so helpers signal these values through the
	 * exception.
	 */
	public final static int RETCODE_EXE_NOT_FOUND = 1;
	public final static int RETCODE_SUCCESS = 2;
	public final static int RETCODE_LOADER_NOT_FOUND = 3;
	public final static int RETCODE_UNEXPECTED_ERROR = 4;

	protected final static String LOG_STR = "";

	protected abstract String getServiceExeFileName();

	protected String getDisplayName(String str) {
		return new StringBuilder(StringDecoder.decode("")).append(str).toString();
	}

	/**
	 * A null input yields LOG_STR, a value with no space is returned unchanged (for example a
	 * folder name with no spaces), and only values containing a space get wrapped.
	 */
	protected String encloseWithQuotesIfNecessary(String str) {
		if (str == null)
			return LOG_STR;
		if (str.indexOf(' ') == -1)
			return str;
		else
			return new StringBuilder(LOG_STR).append(str).append("").toString();
	}

	protected abstract String getStartClass();

	protected abstract void ensureJARFileExists();

	/**
	 * Runs a three-part command whose middle argument is chosen by the start flag and whose last
	 * is the service name; standard output and error both go into one buffer, which is logged
	 * after the verb.
	 */
	public void startStopService(boolean start) {

		ProcessRunner pr = new ProcessRunner();
		String[] cmd = new String[3];
		cmd[0] = StringDecoder.decode("");
		cmd[1] = (start ? StringDecoder.decode("") : StringDecoder.decode(""));
		cmd[2] = getServiceName();

		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 4);
		pr.runWithInput(cmd, baos, baos, null);

		LoggingFW.log(20000, LOG_STR,
				new StringBuilder(StringDecoder.decode("")).append(cmd[1]).append("\r\n")
						.append(baos.toString()).toString());

	}

	/**
	 * Because the executable path is appended first, a missing executable leaves the result empty,
	 * while an exception from a later getter such as getClassPathForLoader returns whatever was
	 * appended before it.
	 */
	public String executeDryRun(boolean install) {
		StringBuffer sb = new StringBuffer();
		String of = " ";
		try {
			if (install) {
				buildCommandLineForInstall(sb, of);
			} else {
				buildCommandLineForUninstall(sb, of);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return sb.toString();
	}

	/**
	 * Only keys with the decoded prefix are used, and only their values are written, each preceded
	 * by the separator. Order follows the Properties key enumeration rather than insertion order.
	 * Empty or non-matching properties give an empty string.
	 */
	protected String buildOptionsString(final String of, Properties props) {
		StringBuffer sb = new StringBuffer();
		Enumeration en = props.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			if (key.startsWith(StringDecoder.decode(""))) {
				String value = props.getProperty(key);
				if (sb.length() == 0) {
					sb.append(of).append(StringDecoder.decode(""))
							.append(value);
				} else {
					sb.append(of).append(StringDecoder.decode(""))
							.append(value);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Throws with RETCODE_EXE_NOT_FOUND before anything is appended if the executable is missing.
	 */
	protected void buildCommandLineForUninstall(StringBuffer sb, final String of)
			throws VelroniaException {
		sb.append(getAbsolutePathForServiceExe())
				.append(of)
				.append(StringDecoder.decode(""))
				.append(getServiceName())
				.append(of);
	}

	protected abstract String getStopClass();

	/**
	 * This method encapsulates operations required to uninstall the application
	 * as a service<br>
	 * Note that is is a blocking call.
	 * 
	 * @return a retCode for the outcome. Could be one of the following:
	 *         <UL>
	 *         <LI>RETCODE_EXE_NOT_FOUND
	 *         <LI>RETCODE_SUCCESS
	 *         <LI>RETCODE_LOADER_NOT_FOUND
	 *         <LI>RETCODE_UNEXPECTED_ERROR
	 */
	public int uninstallService() {
		// Starts as success, so the result reflects only exceptions raised while building or
		// launching; executeInstallerExe returns nothing about the executable's own outcome.
		int retCode = RETCODE_SUCCESS;
		StringBuffer sb = new StringBuffer();
		String of = LOG_STR;
		try {
			buildCommandLineForUninstall(sb, of);
			CommandLine cl = new CommandLine(sb.toString(), of);
			executeInstallerExe(cl.toArgs());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// Only a positive error code replaces the default result.
			if (e.getErrorCode() > 0) {
				retCode = e.getErrorCode();
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, t.getMessage());
			retCode = RETCODE_UNEXPECTED_ERROR;
		}
		return retCode;
	}

	/**
	 * This method encapsulates operations required to install the application
	 * as a service<br>
	 * Note that is is a blocking call.
	 * 
	 * @return a retCode for the outcome. Could be one of the following:
	 *         <UL>
	 *         <LI>RETCODE_EXE_NOT_FOUND
	 *         <LI>RETCODE_SUCCESS
	 *         <LI>RETCODE_LOADER_NOT_FOUND
	 *         <LI>RETCODE_UNEXPECTED_ERROR
	 */
	public int installService(boolean start) {
		int retCode = RETCODE_SUCCESS;
		try {
			// Runs before the command is built, so a failure here stops the install before the
			// executable runs.
			ensureJARFileExists();
			StringBuffer sb = new StringBuffer();
			String of = LOG_STR;
			buildCommandLineForInstall(sb, of);
			CommandLine cl = new CommandLine(sb.toString(), of);
			executeInstallerExe(cl.toArgs());
			// The service is started only after executeInstallerExe has returned.
			if (start) {
				startStopService(true);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				retCode = e.getErrorCode();
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, t.getMessage());
			retCode = RETCODE_UNEXPECTED_ERROR;
		}

		return retCode;
	}

	/**
	 * Argument order follows the sequence of appends below. The log path is joined directly to the
	 * stdout and stderr file names, and the options string follows the pid file with no separator
	 * of its own.
	 */
	protected void buildCommandLineForInstall(StringBuffer sb, final String of)
			throws VelroniaException {
		sb.append(getAbsolutePathForServiceExe()).append(of)
				.append(StringDecoder.decode(""))

				.append(getServiceName())
				.append(of)

				// Display name
				.append(getDisplayName(getServiceDescription()))
				.append(of)

				.append(StringDecoder.decode("")).append(
						getAbsolutePathForServiceExe()).append(LOG_STR).append(
						of)
				.append(StringDecoder.decode("")).append(
						getJVMDllPath()).append(of) // JVMDLL File
				.append(StringDecoder.decode("")).append(of)
				.append(StringDecoder.decode("")).append(of)
				.append(StringDecoder.decode("")).append(of)
				.append(StringDecoder.decode(""))
				.append(getStartClass())
				.append(of)
				.append(StringDecoder.decode(""))
				.append(getStopClass())
				.append(of)
				.append(StringDecoder.decode(""))
				.append(of)
				.append(StringDecoder.decode(""))
				.append(of)
				.append(StringDecoder.decode(""))
				.append(
						getClassPathForLoader())
				.append(LOG_STR)
				.append(of)
				.append(StringDecoder.decode("")).append(
						getLogPath()).append(LOG_STR).append(of)
				.append(StringDecoder.decode("")).append(
						getServiceName()).append(of)
				.append(StringDecoder.decode("")).append(
						getLogPath())
				.append(this.getStdoutFileName()).append(of)
				.append(StringDecoder.decode("")).append(
						getLogPath())
				.append(this.getStderrFileName()).append(of)
				.append(StringDecoder.decode("")).append(
						getPidFile())
				.append(buildOptionsString(of)).append(of)
				.append(getJavaHome());

	}

	protected String getStdoutFileName() {
		return StringDecoder.decode("");
	}

	/**
	 * A relative name resolves against the process working directory; a missing file becomes
	 * RETCODE_EXE_NOT_FOUND in the install and uninstall results.
	 */
	protected String getAbsolutePathForServiceExe()
			throws VelroniaException {
		File exe = new File(getServiceExeFileName());
		if (!exe.exists()) {
			throw new VelroniaException(
					new StringBuilder(
							StringDecoder
									.decode(""))
							.append(getServiceExeFileName()).toString(),
					RETCODE_EXE_NOT_FOUND);
		}
		return exe.getAbsolutePath();
	}

	protected String getPidFile() {
		return StringDecoder.decode("");
	}

	protected abstract String buildOptionsString(final String of);

	protected abstract String getServiceName();

	/**
	 * Two candidate locations are tried in order, and the first that exists wins. If neither
	 * exists, a warning is logged and a decoded fallback is returned instead.
	 */
	protected String getJVMDllPath() {
		File f;

		f = new File(StringDecoder.decode(""));

		if (!f.exists()) {
			f = new File(StringDecoder.decode(""));
		}

		if (f.exists()) {
			return f.getAbsolutePath();
		} else {
			LoggingFW
					.log(30000, this,
							StringDecoder
									.decode(""));
		}
		return StringDecoder.decode("");
	}

	protected abstract String getServiceDescription();

	/**
	 * Logs the arguments joined by spaces, runs them, then logs the combined output and error text
	 * from one shared buffer.
	 */
	protected void executeInstallerExe(String[] cmd) {
		LoggingFW.log(20000, LOG_STR,
				new StringBuilder(StringDecoder.decode("")).append(FileUtil.join(cmd, " ")).toString());
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pr.runWithInput(cmd, baos, baos, null);

		LoggingFW.log(20000, LOG_STR,
				new StringBuilder(StringDecoder.decode("")).append(baos.toString()).toString());
	}

	/**
	 * If the location is missing, an info message is logged and LOG_STR is returned as the final
	 * install argument.
	 */
	protected String getJavaHome() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			return new StringBuilder(StringDecoder.decode(""))
					.append(f.getAbsolutePath()).toString();
		} else {
			LoggingFW
					.log(20000, LOG_STR,
							StringDecoder.decode(""));
		}
		return LOG_STR;
	}

	protected abstract String getLogPath();

	/**
	 * A positive error code on the thrown exception becomes the installService result.
	 */
	protected abstract String getClassPathForLoader() throws VelroniaException;

	protected String getStderrFileName() {
		return StringDecoder.decode("");
	}

}
