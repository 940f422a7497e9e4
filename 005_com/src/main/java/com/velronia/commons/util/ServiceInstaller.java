package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Installs, uninstalls, starts and stops a service through an external service EXE.
 */
public abstract class ServiceInstaller {

	/**
	 * Defines the instance id under which all the logs from this class will fall.
	 */
	protected static final String LOG_STR = "";
	

	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_LOADER_NOT_FOUND = 3;	
	public static final int RETCODE_UNEXPECTED_ERROR = 4;
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	
	/**
	 * Executes the service installer process for the given command line
	 * @param commandLine
	 */
	protected void executeInstallerExe(String[] commandLine) {		
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + CommonUtil.joinArray(commandLine, " "));
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pr.run4(commandLine, out, out, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + out.toString());
	}
	
	public void startStopService(boolean start) {
		
		ProcessRunner pr = new ProcessRunner();
		String params[] = {StringDecoder.decode(""), start ? StringDecoder.decode("") : StringDecoder.decode(""), getServiceName()};
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		pr.run4(params, out, out, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("") + params[1] + "\r\n" + out.toString());
		
	}
	
	/**
	 * Returns the name of the class that will be executed to stop the service
	 * @return
	 */
	abstract protected String getStopClass();

	/**
	 * Returns the name of the service
	 * @return
	 */
	abstract protected String getServiceName();
	
	/**
	 * Returns the absolute path to the service EXE.
	 * @return
	 * @throws VelroniaException if the EXE file does not exist
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException {
		File file = new File(getServiceExeFileName());
		
		if (file.exists() == false) {
			throw new VelroniaException(StringDecoder.decode("") + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * Returns the path to the stdout file name where all output from the service will be written
	 * @return
	 */
	protected String getStdoutFileName() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Returns the absolute path to the JVM .dll file.
	 * @return
	 */
	protected String getJVMDllPath() {

		File f = new File(StringDecoder.decode(""));
		if (f.exists() == true) {
			return f.getAbsolutePath();
		}
		
		f = new File(StringDecoder.decode(""));
		if (f.exists() == true) {
			return f.getAbsolutePath();
		}
		
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		return StringDecoder.decode("");
	}

	/**
	 * Ensures that the JAR file exists before any other action.
	 */
	abstract protected void ensureJARFileExists();
	
	protected String encloseWithQuotesIfNecessary(String path) {
		if (path == null) {
			return "";
		}
		if (path.indexOf(' ') == -1) {
			return path;
		}
		return "" + path + "";
	}
	
	/**
	 * Returns the path to the logs folder where all the output files will be written
	 * @return
	 */
	abstract protected String getLogPath();
	
	/**
	 * Returns the startup class from how this service is installed
	 * @return
	 */
	abstract protected String getStartClass();

	/**
	 * Returns the path/name of the stderr file
	 * @return
	 */
	protected String getStderrFileName() {
		return StringDecoder.decode("");
	}

	/**
	 * Appends the install command line to the buffer, separating the arguments with the delimiter.
	 * @param commandLine
	 * @param delim
	 */
	protected void buildCommandLineForInstall(StringBuffer commandLine, String delim) throws VelroniaException {
		
		commandLine.append(getAbsolutePathForServiceExe())
			.append(delim).append(StringDecoder.decode(""))
			.append(getServiceName())
			.append(delim).append(getDisplayName(getServiceDescription()))
			.append(delim).append(StringDecoder.decode("")).append(getAbsolutePathForServiceExe()).append("").append(delim)
			.append(StringDecoder.decode("")).append(getJVMDllPath())
			.append(delim).append(StringDecoder.decode("")).append(delim)
			.append(StringDecoder.decode(""))
			.append(delim).append(StringDecoder.decode(""))
			.append(delim).append(StringDecoder.decode(""))
			.append(getStartClass())
			.append(delim).append(StringDecoder.decode("")).append(getStopClass())
			.append(delim).append(StringDecoder.decode("")).append(delim)
			.append(StringDecoder.decode(""))
			.append(delim).append(StringDecoder.decode("")).append(getClassPathForLoader()).append("")
			.append(delim).append(StringDecoder.decode("")).append(getLogPath()).append("")
			.append(delim).append(StringDecoder.decode("")).append(getServiceName())
			.append(delim).append(StringDecoder.decode("")).append(getLogPath()).append(getStdoutFileName())
			.append(delim).append(StringDecoder.decode("")).append(getLogPath()).append(getStderrFileName())
			.append(delim).append(StringDecoder.decode("")).append(getPidFile())		
			.append(buildOptionsString(delim))
			.append(delim).append(getJavaHome())
			;			
	
	}
	
	/**
	 * Returns the classpath to be used for the loader.
	 * @return
	 */
	abstract protected String getClassPathForLoader() throws VelroniaException;

	/**
	 * Returns the name of the EXE file that can be used to install service.
	 * @return
	 */
	abstract protected String getServiceExeFileName();
	
	/**
	 * Returns the options for the service that should be passed to the command line.
	 * @param delim
	 * @return
	 */
	abstract protected String buildOptionsString(String delim);
	
	/**
	 * Returns the options for the service that should be passed to the command line.
	 * @param delim
	 * @return
	 */
	protected String buildOptionsString(String delim, Properties props) {
		StringBuffer sb = new StringBuffer();
		Enumeration enu = props.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement().toString();
			if (key.startsWith(StringDecoder.decode("")) == true) {
				String val = props.getProperty(key);
				if (sb.length() == 0) {
					sb.append(delim).append(StringDecoder.decode("")).append(val);
				} else {
					sb.append(delim).append(StringDecoder.decode(""))
						.append(val);					
				}
			}
		}
		return sb.toString();
	}

	
	/**
	 * Returns the path/name of the PID file
	 * @return
	 */
	protected String getPidFile() {
		return StringDecoder.decode("");
	}
	
	
	/**
	 * Installs the service and returns the following codes
	 * <ul>
	 * <li> RETCODE_SUCCESS
	 * <li> RETCODE_EXE_NOT_FOUND
	 * <li> RETCODE_LOADER_NOT_FOUND 
	 * <li> RETCODE_UNEXPECTED_ERROR
	 * </ul>
	 * @param startAfterInstall true or false, depending upon if the service should be started after install or not.
	 * 
	 * @return
	 */
	public int installService(boolean startAfterInstall) {
		try {
			
			ensureJARFileExists();
			
			StringBuffer commandLine = new StringBuffer();
			String delim = "";
			
			buildCommandLineForInstall(commandLine, delim);
			
			String params[] = new TokenHolder(commandLine.toString(), delim).toArray(new String[0]);
			executeInstallerExe(params);
			
			if (startAfterInstall == true) {				
				startStopService(true);
			}
			
			
		} catch (VelroniaException sf) {
			LoggingFW.log(40000, this, sf.getMessage());
			if (sf.getErrorCode() > 0) {
				return sf.getErrorCode();
			} 
		} catch (Throwable th) {
			LoggingFW.log(40000, this, th.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
		
		return RETCODE_SUCCESS;		
	}

	protected void buildCommandLineForUninstall(StringBuffer commandLine, String delim) throws VelroniaException {
			commandLine.append(getAbsolutePathForServiceExe())
				.append(delim).append(StringDecoder.decode(""))
				.append(getServiceName())
				.append(delim);
	}

	
	protected String getDisplayName(String description) {
		return StringDecoder.decode("") + description;
	}


	public String executeDryRun(boolean install) {		
		StringBuffer commandLine = new StringBuffer();
		String delim = " ";
		try {
			if (install) {
				buildCommandLineForInstall(commandLine, delim);
			} else {
				buildCommandLineForUninstall(commandLine, delim);
			}
		} catch (VelroniaException sf) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sf.getMessage());
		}
		return commandLine.toString();
	}
	
	protected String getJavaHome() {
		File f = new File(StringDecoder.decode(""));
		if (f.exists() == true) {
			return StringDecoder.decode("") + f.getAbsolutePath();
		} else {
			LoggingFW.log(20000, LOG_STR, StringDecoder.decode(""));			
		}
		return "";
	}
	
	/**
	 * Returns the description of the service
	 * @return
	 */
	abstract protected String getServiceDescription();
	
	public int uninstallService() {
		StringBuffer commandLine = new StringBuffer();
		String delim = "";
		try {
			buildCommandLineForUninstall(commandLine, delim);					
			
			TokenHolder df = new TokenHolder(commandLine.toString(), delim);
			executeInstallerExe(df.toArray(new String[0]));
			
		} catch (VelroniaException sf) {
			LoggingFW.log(40000, this, sf.getMessage());
			if (sf.getErrorCode() > 0) {
				return sf.getErrorCode();
			} 
		} catch (Throwable th) {
			LoggingFW.log(40000, this, th.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
				
		return RETCODE_SUCCESS;		
	}
}
