package com.velronia.syncrify.util.firewall;

import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.OsDetector;
import com.velronia.util.core.ScriptRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

/**
 * This is singleton class that uses powershell script to find and configure firewall. 
 *
 */
public class FirewallPortManager {

	public final static int STATUS_UNKNOWN = 200;
	
	public final static int STATUS_WARNING = 100;
	public final static int STATUS_OK = 0;
	public final static int STATUS_ENABLED = 1;
	public final static int ERROR_UNSUPPORTED = -1;
	public final static int ERROR_OS_NOT_SUPPORTED = -2;
	public final static int ERROR_SCRIPT_MISSING = -3;
	public final static int ERROR_IO = -4;
	
	private static final String CHECK_PORT_SCRIPT = "sResources/checkPort.ps1";
	private static final String CHECK_PORT_XP_SCRIPT = "sResources/checkPortXP.ps1";
	private static final String FIREWALL_STATUS_SCRIPT = "sResources/isFirewallEnabled.ps1";
	private final static String ENABLE_PORT_SCRIPT = "sResources/enablePort.ps1";
	private final static String ENABLE_PORT_XP_SCRIPT = "sResources/enablePortXP.ps1";
	private final static String ADD_RULE_SCRIPT = "sResources/addFWRule.ps1";
	private static final String ADD_RULE_XP_SCRIPT = "sResources/addFWRuleXP.ps1";
	
	private final static String STDOUT_LOG_KEY = "ps_stdout";
	private final static String STDERR_LOG_KEY = "ps_stderr";
 
	
	/**
	 * Status codes returned by the port scripts
	 */
	public final static int PORT_RULE_CODE  = 3;
	public final static int PORT_BLOCKED	= 2; 
	public final static int PORT_OPEN       = 4;
	
	public final static int RULE_ADDED = 103;
 	public final static int RULE_REMOVED = 104;
 	public final static int RULE_CHECK_FAILED = 102;
	
 	
 	public final static int SENTINEL_VALUE = 999999;

	
	// Singleton instance of this class
	private static FirewallPortManager inst = null;
 

	/**
	 * Constructor is private in order to avoid raw instantiation
	 */
 	private FirewallPortManager() {
 	}
	

 	
	/**
	 * Returns the status of the firewall, or an error code if the operating system is not supported
	 * or the command runner is not available
	 * @return
	 */
	public int getFirewallStatus() {

		// First, check if supported
		if (OsDetector.isCategoryZero() == false) {
			return ERROR_OS_NOT_SUPPORTED;
		}

		// Second, check if the command runner is available
		if (ScriptRunner.getInstance().isAvailable() == false) {
			return ERROR_UNSUPPORTED;
		}
		
		ScriptResult c = runScript(FIREWALL_STATUS_SCRIPT, null);

		return c.getExitCode();
		
	}


	
	/**
	 * Add the firewall rule for the specified name and port.
	 * @param name
	 * @param port
	 * @return true if the script returned 1
	 */
	public boolean addFirewallRule(String name, int port) {

		if (ScriptRunner.getInstance().isAvailable() == false) {
			return false;
		}
		
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put(unnamed.G.L(""), name);
		h.put(unnamed.G.L(""), port + "");
		
		String scriptName = ADD_RULE_SCRIPT;
		if (OsDetector.getJavaVersionFloat() < 6) {
			scriptName = ADD_RULE_XP_SCRIPT;
		}
		
		ScriptResult c = runScript(scriptName, h);

		if (c.getExitCode() == 1) {
			return true;
		}

		return false;
		
	}

	
	
	/**
	 * Enable the firewall to allow connection on the specified port
	 * @param portNumber
	 * @return
	 */
	public int enablePort(int portNumber) {
		
		if (ScriptRunner.getInstance().isAvailable() == false) {
			return ERROR_UNSUPPORTED;
		}

		String scriptName = ENABLE_PORT_SCRIPT;
		if (OsDetector.getJavaVersionFloat() < 6) {
			scriptName = ENABLE_PORT_XP_SCRIPT;
		}

		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put(unnamed.G.L(""), portNumber+"");
		ScriptResult rc = runScript(scriptName, h);

		return rc.getExitCode();
				
	}


	
	/**
	 * Returns the single instance of this class
	 */
	public static FirewallPortManager getInstance() {
		if (inst == null) {
			inst = new FirewallPortManager();
		}
		return inst;
	}
	
 	
	
	/**
	 * Check the firewall status of the port.
	 * @param portNum
	 * @return ERROR_UNSUPPORTED if the command runner is not available, else the exit code of the script
	 */
	public int checkPort(int portNum) {

		if (ScriptRunner.getInstance().isAvailable() == false) {
			return ERROR_UNSUPPORTED;
		}

		String scriptName = CHECK_PORT_SCRIPT;
		if (OsDetector.getJavaVersionFloat() < 6) {
			scriptName = CHECK_PORT_XP_SCRIPT;
		}
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put(unnamed.G.L(""), portNum + "");

		ScriptResult c = runScript(scriptName, h);
		return c.getExitCode();
	}

	
	/**
	 * Run a script that is included in the JAR file. The script is written to a temporary file,
	 * the given variables are substituted in it and the file is executed.
	 * 
	 * @param scriptName The script name is specified as path inside the JAR file, like sResources/a/b/c/d.ps1
	 * @param vars values substituted into the script, may be null
	 * @return
	 */
	private ScriptResult runScript(String scriptName, Hashtable<String, String> vars) {
		
		File TEMP = TempFileManager.getInstance().createTempFile(unnamed.G.L(""), false, unnamed.G.L(""));

		URL url = getClass().getClassLoader().getResource(scriptName);
		if (url == null) {
			return new ScriptResult(ERROR_SCRIPT_MISSING);
		}
		
		try {
			String s = FileUtil.readStream(url.openStream()); 
			if (vars != null) {
				s = FileUtil.replaceVariables(s, vars, unnamed.G.L(""));
			}
			FileUtil.writeToFile(TEMP, s);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + scriptName + unnamed.G.L("") + e);
			return new ScriptResult(ERROR_IO);
		}

		String cmd = TEMP.getAbsolutePath();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		int exitCode = ScriptRunner.getInstance().execute(cmd, stdout, stderr, true);
		if (exitCode == 0) {
			LoggingFW.log(30000, STDOUT_LOG_KEY, stdout.toString());
		} else {
			LoggingFW.log(10000, STDOUT_LOG_KEY, stdout.toString());
		}

		LoggingFW.log(10000, STDERR_LOG_KEY, stderr.toString()); 
		
		ConfigFile c = parseOutput(stdout.toString());

		TEMP.delete();
		
		return new ScriptResult(exitCode, c);		
		
	}
	
	
	/**
	 * Returns a ConfigFile containing the output that came from the stdout 
	 * @param stdout
	 * @return
	 */
	private ConfigFile parseOutput(String stdout) {

		if (stdout == null) {
			return null;
		}
		
		
		LineNumberReader lnr = new LineNumberReader(new StringReader(stdout));
		StringBuffer content = new StringBuffer();
		while (true) {
			
			String line = null;
			try {
				line = lnr.readLine();
			} catch (IOException e) {
				break;
			}
			
			if (line == null) { // End of lines
				break;
			}

			if (line.startsWith(unnamed.G.L("")) == true) {
				continue;
			}

			content.append(line).append("\r\n");
			
		}

		return new ConfigFile(content.toString());
		
	}


	public String describeFirewallStatus(int statCode) {
		String ret;
		switch (statCode) {
		case ERROR_OS_NOT_SUPPORTED: ret = unnamed.G.L("");break;
		case ERROR_UNSUPPORTED: ret = unnamed.G.L("");break;
		case STATUS_ENABLED: ret = unnamed.G.L("");break;
		case STATUS_WARNING: ret = unnamed.G.L("");break;
		case STATUS_UNKNOWN: ret = unnamed.G.L("");break;
		default:
			ret = unnamed.G.L("") + statCode;
		}
		return ret;
	}

	
	public String describePortStatus(int statCode) {
		switch (statCode) {
		case PORT_BLOCKED: return unnamed.G.L("");
		case PORT_RULE_CODE: return unnamed.G.L("");
		case PORT_OPEN: return unnamed.G.L("");
		case RULE_CHECK_FAILED: return unnamed.G.L("");
		case RULE_ADDED: return unnamed.G.L("");
		case RULE_REMOVED: return unnamed.G.L("");
		default: return unnamed.G.L("") + statCode;
		}
	}

	
	/**
	 * Checks the port; depending on the result the port is enabled or a firewall rule is added for it
	 */
	private void ensurePortOpen(String ruleName, int port) {
		
		if (port <= 0) {
			return;
		}
		
		int portStatus = checkPort(port);
		if (portStatus == PORT_OPEN) {
			LoggingFW.log(20000, this, unnamed.G.L("") + port + unnamed.G.L(""));
			int status = enablePort(port);
			if (status == PORT_RULE_CODE) {
				LoggingFW.log(20000, this, unnamed.G.L("") +port);
			} else {
				LoggingFW.log(30000, this, unnamed.G.L("") + status);
			}
		} else if (portStatus == PORT_BLOCKED) {
			LoggingFW.log(20000, this, unnamed.G.L("") + port + unnamed.G.L(""));
			boolean b = addFirewallRule(ruleName, port);
			if (b == true) {
				LoggingFW.log(20000, this, unnamed.G.L("") +port);
			} else {
				LoggingFW.log(30000, this, unnamed.G.L("") + b);
			}
		} else if (portStatus == RULE_ADDED || portStatus == RULE_REMOVED || portStatus == RULE_CHECK_FAILED) {
			LoggingFW.log(20000, this, unnamed.G.L(""));
		}
		
	  
	}
	
	
	
	/**
	 * Check the firewall; if it is not enabled, nothing is done.
	 */
	public void openSyncrifyPorts() {
		
		int statCode = getFirewallStatus();
		if (statCode == FirewallPortManager.STATUS_ENABLED == false) {
			LoggingFW.log(20000, this, describeFirewallStatus(statCode));
			return ;
		}

		ensurePortOpen("Syncrify", AppConfig.getInstance().getIntValue("httpPort", -1));
		ensurePortOpen(unnamed.G.L(""), AppConfig.getInstance().getIntValue("httpPort2", -1));
		ensurePortOpen(unnamed.G.L(""), AppConfig.getInstance().getIntValue("httpPortSSL", -1));

	}
}
