package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Base class for install a Java Service using JVM's Service installer
 */
public abstract class ServiceInstaller {
	
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	public static final int RETCODE_UNEXPECTED_ERROR = 4;
	protected static final String LOG_STR = "";

	/**
	 * Returns the command line that would be used to install the service. This does not have any side effects
	 * 
	 * @param install  If true, then install command line, otherwise uninstall command line.
	 * @return  Command line
	 */
	public String executeDryRun(boolean install) {
		
		StringBuffer sb = new StringBuffer();
		String b = " ";
		try {
			if (install) {
				buildCommandLineForInstall(sb, b);
			} else {
				buildCommandLineForUninstall(sb, b);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return sb.toString();
	}
	
	/**
	 * Return a display name for the service
	 * 
	 * @param basicName Basic name of the service
	 * @return Display name
	 */
	protected String getDisplayName(String basicName) {
		
		return StringDecoder.decode("") + basicName;
		
	}

	/**
	 * Return the path of the log files directory.
	 * 
	 * @return  The log path
	 */
	protected abstract String getLogPath();
	
	/**
	 * Returns a string representing the given properties, whose name starts with Java Options prefix.
	 * 
	 * @param d    The delimiter to delimit the options
	 * @param jvmOptions The properties to pick the options from
	 * @return The options string
	 */
	protected String buildOptionsString(String d, Properties jvmOptions) {
		
		StringBuffer sb = new StringBuffer();
		Enumeration<Object> e = jvmOptions.keys();
		while (e.hasMoreElements()) {
			
			String o = e.nextElement().toString();
			
			if (o.startsWith(StringDecoder.decode(""))) {
				
				String value = jvmOptions.getProperty(o);
					
				if (sb.length() == 0) {
					
		            sb.append(d).append(StringDecoder.decode("")).append(value);
		            
				} else {
					
		            sb.append(d).append(StringDecoder.decode("")).append(value);		            
		            
				}
				
			}

		}
		return sb.toString();
		
	}

	/**
	 * Encloses the given string if it contains at least one space.
	 * @param s The string to enclose
	 * @return The enclosed string, or an empty string for null
	 */
	protected String encloseWithQuotesIfNecessary(String s) {
		
		if (s == null) {
			return "";
		}

		if (s.indexOf(' ') == -1) {
			return s;
		} else {
			return "" + s + "";
		}
		
	}
	
	public int uninstallService() {
		
		StringBuffer cmdLine = new StringBuffer();
		String delimiter = "";
		try {
			
			buildCommandLineForUninstall(cmdLine, delimiter);
			executeInstallerExe(new TokenHolder(cmdLine.toString(), delimiter).getAsStringArray());
			
		} catch (VelroniaException e) {
			
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				
				return e.getErrorCode();
				
			}
			
		} catch (Throwable t) {
			
			LoggingFW.log(40000, this, t.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
			
		}
		
		return RETCODE_SUCCESS;
		
	}
	
	/**
	 * Install the service.
	 * 
	 * @param startLater If true, the service is started after installing it
	 * @return One of the retcode value.
	 */
	public int installService(boolean startLater) {
		
		try {
			
			ensureJARFileExists();
			
			StringBuffer sb = new StringBuffer();
			String delimiter = "";
			buildCommandLineForInstall(sb, delimiter);
			
			executeInstallerExe(new TokenHolder(sb.toString(), delimiter).getAsStringArray());
			
			if (startLater) {
				
				startStopService(true);
				
			}
			
		} catch (VelroniaException e) {
			
			LoggingFW.log(40000, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				
				return e.getErrorCode();
				
			}
			
		} catch (Throwable t) {
			
			LoggingFW.log(40000, this, t.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
			
		}
		
		return RETCODE_SUCCESS;
		
	}

	/**
	 * Build the command line that can be used to install the service. 
	 * 
	 * @param sb Command line will be appended to this string buffer 
	 * @param delimiter The delimiter between sub-commands
	 * @throws VelroniaException 
	 */
	protected void buildCommandLineForInstall(StringBuffer sb, String delimiter) throws VelroniaException {
		
		// Each argument of the installer is separated by the delimiter
		sb.append(getAbsolutePathForServiceExe())
			.append(delimiter).append(StringDecoder.decode("")).append(getServiceName())
			.append(delimiter).append(getDisplayName(getServiceDescription()))
			.append(delimiter).append(StringDecoder.decode("")).append(getAbsolutePathForServiceExe()).append("") 

			.append(delimiter).append(StringDecoder.decode("")).append(getJVMDllPath())
			.append(delimiter).append(StringDecoder.decode(""))
			.append(delimiter).append(StringDecoder.decode(""))
			.append(delimiter).append(StringDecoder.decode(""))
			.append(delimiter).append(StringDecoder.decode("")).append(getStartClass())
			.append(delimiter).append(StringDecoder.decode("")).append(getStopClass())
			.append(delimiter).append(StringDecoder.decode(""))
			.append(delimiter).append(StringDecoder.decode(""))

			.append(delimiter).append(StringDecoder.decode("")).append(getClassPathForLoader()).append("")
			.append(delimiter).append(StringDecoder.decode("")).append(getLogPath()).append("")

			.append(delimiter).append(StringDecoder.decode("")).append(getServiceName())

			.append(delimiter).append(StringDecoder.decode("")).append(getLogPath()).append(getStdoutFileName())

			.append(delimiter).append(StringDecoder.decode("")).append(getLogPath()).append(getStderrFileName())

			.append(delimiter).append(StringDecoder.decode("")).append(getPidFile())
			.append(buildOptionsString(delimiter))
			
			.append(delimiter).append(getJavaHome())

			; 
		
	}
	
	// Default value
	protected String getStderrFileName() {
		
		return StringDecoder.decode("");
		
	}
	
	protected abstract String getClassPathForLoader() throws VelroniaException;

	protected abstract String getServiceName();

	/**
	 * Stops or starts the installed service
	 * @param start If true then start, otherwise stop
	 */
	public void startStopService(boolean start) {
		
		ProcessRunner pr = new ProcessRunner();
		String[] cmdLine =new String[3];
		cmdLine[0] = StringDecoder.decode("");
		cmdLine[1] = start ? StringDecoder.decode("") : StringDecoder.decode("");
		cmdLine[2] = getServiceName();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		pr.run4(cmdLine, baos, baos, null);
		String msg = baos.toString();
		
		LoggingFW.log(20000, "", StringDecoder.decode("") + cmdLine[1] + "\r\n" + msg);
		
	}
	
	protected String getAbsolutePathForServiceExe() throws VelroniaException {
		
		File f = new File(getServiceExeFileName());
		if (!f.exists()) {
			
			throw new VelroniaException(StringDecoder.decode("") + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
			
		}
		
		return f.getAbsolutePath();
		
	}
	
	protected abstract String getStopClass();

	/**
	 * Build the command line that can be used to uninstall the service. 
	 * 
	 * @param sb Command line will be appended to this string buffer 
	 * @param delimiter The delimiter between sub-commands
	 * @throws VelroniaException 
	 */
	protected void buildCommandLineForUninstall(StringBuffer sb, String delimiter) throws VelroniaException {
		
		sb.append(getAbsolutePathForServiceExe())
			.append(delimiter).append(StringDecoder.decode("")).append(getServiceName())
			.append(delimiter); 
		
	}
	
	protected String getJavaHome() {
		
		File dir = new File(StringDecoder.decode(""));
		
		if (dir.exists()) {
			
			String name = StringDecoder.decode("") + dir.getAbsolutePath();
			return name;
			
		}
		
		LoggingFW.log(20000, "", StringDecoder.decode(""));
		return "";
	}
	
	protected abstract String getStartClass();

	protected void executeInstallerExe(String[] cmdLine) {

		LoggingFW.log(20000, "", StringDecoder.decode("") + TGlob.arrayToStr(cmdLine, " "));
		
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pr.run4(cmdLine, baos, baos, null);
		
		LoggingFW.log(20000, "", StringDecoder.decode("") + baos.toString());
		
	}
	
	protected String getStdoutFileName() {
		
		return StringDecoder.decode("");
		
	}
			
	protected abstract String getServiceExeFileName();

	/**
	 * Build a string that can be used to start the JVM for running the loader. This includes the JVM options
	 *  as well as other command line options.
	 *  
	 * @param delimiter The delimiter to be used when breaking up the options to be built
	 * @return A string of options
	 */
	protected abstract String buildOptionsString(String delimiter);

	protected abstract String getServiceDescription();

	protected abstract void ensureJARFileExists();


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

	protected String getPidFile() {
		
		return StringDecoder.decode("");
		
	}
}
