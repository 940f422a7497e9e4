package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.ExecutableRunner;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

/** This class provides functionality to check the firewall status, open 
 * blocked ports and create firewall rules using scripts provided with this product. 
 */
public class FirewallManager {
		
	/** Constant representing "Firewall not enabled" status */
	public static final int DISABLED 			= 0;
	/** Constant representing "Firewall enabled" status */
	public static final int ENABLED 			= 1;
	/** Constant representing "Firewall rule not found" status */
	public static final int RULE_MISSING 		= 2;
	/** Constant representing "Port open" status */
	public static final int PORT_OPEN			= 3;
	/** Constant representing "Port blocked" status */
	public static final int PORT_BLOCKED		= 4;

    /** Constant representing script execution failed
     */

	public static final int ERROR_SCRIPT_FAILED	= 100;
	
	public static final int ERROR_UNKNOWN_STATE	= 200;
	
	public static final int STATE_PENDING 		= 102;
	public static final int STATE_DENIED 		= 103;
	public static final int STATE_ERROR_ELEVATION 	= 104;
	/** Constant representing "Insufficient privilege to manage the firewall" status */
	public static final int ERROR_NOT_PERMITTED 	= -1;
	/** Constant representing "Unsupported operating system" status */
	public static final int ERROR_UNSUPPORTED_OS 	= -2;
	/** Constant representing "File not found" status */
	public static final int ERROR_SCRIPT_MISSING	= -3;
	/** Constant representing "Error writing to file" status */
	public static final int ERROR_SCRIPT_WRITE_FAILED = -4;
	
	/** Maximum port value */
	public static final int MAX_PORT_VALUE 		= 999999;

	/** A tag to tell if the message is from the error stream. */
	private static final String STDERR_TAG 		= "ps_stderr";
	/** A tag to tell if the message is from the output stream. */
	private static final String STDOUT_TAG 		= "ps_stdout";
	
	/** The PowerShell script to enable firewall port in Window Vista and above */
	private static final String ENABLE_PORT_SCRIPT = "sResources/enablePort.ps1";
	/** The PowerShell script to enable firewall port in Windows XP */
	private static final String ENABLE_PORT_XP_SCRIPT = "sResources/enablePortXP.ps1";
	/** The PowerShell script to check if the firewall port is opened/ blocked in Window Vista and above */
	private static final String CHECK_PORT_SCRIPT = "sResources/checkPort.ps1";
	/** The PowerShell script to check if the firewall port is opened/ blocked in Windows XP */
	private static final String CHECK_PORT_XP_SCRIPT = "sResources/checkPortXP.ps1";

	/** The PowerShell script to create a firewall exception in Windows XP */
	private static final String ADD_FW_RULE_XP_SCRIPT = "sResources/addFWRuleXP.ps1";
	/** The PowerShell script to create a firewall exception in Window Vista and above */
	private static final String ADD_FW_RULE_SCRIPT = "sResources/addFWRule.ps1";
	/** The PowerShell script to get the firewall status */
	private static final String FIREWALL_STATUS_SCRIPT = "sResources/isFirewallEnabled.ps1";

	
	/** The singleton instance */
	private static FirewallManager instance = null;
	
    private FirewallManager() {
        
    }
    
    public static FirewallManager getInstance() {
        if (instance == null) {
            instance = new FirewallManager();
        }
        return instance;
    }
    
    /**
     * Check if the firewall port is blocked or not. 
     * 
     * @param port the port to be checked for blockage. 
     * 
     * @return the exit code of the script, e.g. FirewallManager.PORT_BLOCKED, FirewallManager.PORT_OPEN 
     * or FirewallManager.RULE_MISSING; FirewallManager.ERROR_NOT_PERMITTED if scripts cannot be run
     */
    public int checkPort(int port) {
    	if (!ExecutableRunner.getInstance().isAvailable()) {
    		return FirewallManager.ERROR_NOT_PERMITTED;
    	}
    	
		// scripts to check the status of the firewall port. 
		String script 		= OSInfo.getVersion() < 6.0f ? CHECK_PORT_XP_SCRIPT : CHECK_PORT_SCRIPT;
		
		// parameters to be passed to the firewall script
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(unnamed.I.C(""), port + ""); 

    	// run firewall script 
		FirewallResult result = runScript(script, params); 
		return result.getExitCode();
    }

    /**
     * Enable the firewall port. 
     * 
     * @param port the port to be enabled. 
     * 
     * @return the exit code of the script, e.g. FirewallManager.PORT_OPEN; 
     * FirewallManager.ERROR_NOT_PERMITTED if scripts cannot be run
     * 
     */
    public int enablePort(int port) {
    	if (!ExecutableRunner.getInstance().isAvailable()) {
    		return FirewallManager.ERROR_NOT_PERMITTED;
    	}
    	
		// scripts to enable the firewall port. 
		String script 		= OSInfo.getVersion() < 6.0f ? ENABLE_PORT_XP_SCRIPT : ENABLE_PORT_SCRIPT;
		
		// parameters to be passed to the firewall script
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(unnamed.I.C(""), port + ""); 

		// run firewall script 
		FirewallResult result = runScript(script, params); 
		return result.getExitCode();
    }
    
	
    /**
     * Get the firewall status, whether the firewall is on or off
     * 
     * @return FirewallManager.ERROR_UNSUPPORTED_OS, FirewallManager.ERROR_NOT_PERMITTED or the exit code of the status script
     */
    public int getFirewallStatus() {
    	// check if the product is running on windows platform
    	if (!OSInfo.isWindows()) {
    		return FirewallManager.ERROR_UNSUPPORTED_OS;
    	}

    	if (!ExecutableRunner.getInstance().isAvailable()) {
    		return FirewallManager.ERROR_NOT_PERMITTED;
    	}
    	
		// script to check the status of the firewall
		String script 		= FIREWALL_STATUS_SCRIPT;
		
		// run the script to get the firewall status
		FirewallResult result = runScript(script, null);
		return result.getExitCode();
	}
	
    /**
     * Makes sure the configured HTTP ports are open in the firewall. 
     */
    public void enableConfiguredPorts() {
    	int state = getFirewallStatus();
    	
    	if (state != ENABLED ) {
    		LoggingFW.log(20000, this, describeError(state));
    		return;
    	}
		
		int port = AppConfig.getInstance().getIntValue("httpPort", -1);
		ensurePortOpen(unnamed.I.C(""), port);
		
		port = AppConfig.getInstance().getIntValue("httpPort2", -1);
        ensurePortOpen(unnamed.I.C(""), port);
		
		port = AppConfig.getInstance().getIntValue("httpPortSSL", -1);
        ensurePortOpen(unnamed.I.C(""), port);
		
    }

    /**
     * create firewall rule for the port
     * 
     * @param rulename name of the firewall rule
     * @param port port number
     * 
     * @return true if rule creation was successful (i.e. the firewall rule is in place now) 
     */
    public boolean addFirewallRule(String rulename, int port) {
    	if (!ExecutableRunner.getInstance().isAvailable()) {
    		return false;
    	}
    	
    	// parameters to be passed to the firewall script
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(unnamed.I.C(""), rulename);
		params.put(unnamed.I.C(""), port + ""); 
		
    	// script used to create firewall rule
		String script 	= OSInfo.getVersion() < 6.0f ? ADD_FW_RULE_XP_SCRIPT : ADD_FW_RULE_SCRIPT;
    	
    	// create firewall exception
    	FirewallResult result = runScript(script, params);
    	return result.getExitCode() == 1; 
    }


	/** Returns a description of the supplied port state.
	 * @param state the port state
	 * @return the description of the state
	 */
	public String describeStatus(int state) {
		switch (state) {
		case FirewallManager.PORT_OPEN: return unnamed.I.C("");
		case FirewallManager.RULE_MISSING: return unnamed.I.C("");
		case FirewallManager.PORT_BLOCKED: return unnamed.I.C("");
		case FirewallManager.STATE_PENDING: return unnamed.I.C("");
		case FirewallManager.STATE_DENIED: return unnamed.I.C("");
		case FirewallManager.STATE_ERROR_ELEVATION: return unnamed.I.C("");
		}
		
		return unnamed.I.C("") + state;
	}
	
	
	
    /** 
     * Returns a description of the supplied firewall status code.  
     * 
     * @param errorCode The error code for which the description to be retrieved
     * 
     * @return the detailed description for the supplied error code
     */
    public String describeError(int errorCode) {
		switch (errorCode) {
		case FirewallManager.ERROR_NOT_PERMITTED: return unnamed.I.C("");
		case FirewallManager.ERROR_UNSUPPORTED_OS: return unnamed.I.C("");
		case FirewallManager.ENABLED: return unnamed.I.C("");
		case FirewallManager.ERROR_SCRIPT_FAILED: return unnamed.I.C("");
		case FirewallManager.ERROR_UNKNOWN_STATE: return unnamed.I.C("");
		}

		return unnamed.I.C("") + errorCode;
    }
    
    
	////////////////////////////// PRIVATE METHODS FROM THIS LINE //////////////////////////////////////////////
    /** Drops the tag lines from the script output and parses the remaining lines as XML.
     * @param s the script output
     * @return the parsed output, or null if s is null
     */
	private XmlConfig parseOutput(String s) {
		if (s == null) return null;
		
		LineNumberReader lr = new LineNumberReader(new StringReader(s));
		StringBuffer sb = new StringBuffer();

		String line = null;
		try {
			while ((line = lr.readLine()) != null) {
				if (line.startsWith(unnamed.I.C(""))) {
					continue;
				}
				sb.append(line).append("\r\n");
			}
		} catch (IOException e) {
		}
		
		return new XmlConfig(sb.toString());
	}

	
	/**
	 * Copies the script resource to a temporary file, fills in the parameters, runs it 
	 * and returns its exit code together with the parsed output. 
	 * @return the result of the script
	 */
	private FirewallResult runScript(String scriptFile, Hashtable<String, String> params) {

		File temp = TempFiles.getInstance().createTempFile(unnamed.I.C(""),false,unnamed.I.C(""));

		URL u = getClass().getClassLoader().getResource(scriptFile);
		if (u == null) return new FirewallResult(FirewallManager.ERROR_SCRIPT_MISSING);
		
		try {
			String outputStr = FileUtil.readStream(u.openStream());
			
			// do we need to modify the content of the string?
			if (params != null) {
				outputStr = FileUtil.replaceParams(outputStr, params, unnamed.I.C(""));
			}
			
			FileUtil.writeFile(temp, outputStr);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + scriptFile
					+ unnamed.I.C("") + e);
			return new FirewallResult(FirewallManager.ERROR_SCRIPT_WRITE_FAILED);
		}
		
		// execute the script. 
		String tempFilePath = temp.getAbsolutePath();
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		int result = ExecutableRunner.getInstance().execute(tempFilePath, stdOut, stdErr, true);
		
		// log the results of the script
		if (result == 0) {
			LoggingFW.log(30000, STDOUT_TAG, stdOut.toString());
		} else {
			LoggingFW.log(10000, STDOUT_TAG, stdOut.toString());
		}
		LoggingFW.log(10000, STDERR_TAG, stdErr.toString());
		
		////////////////////////////////// Parse the output //////////////////////////////////
		XmlConfig xml = parseOutput(stdOut.toString());
		
		// fine, after this lets delete the temporary file.
		temp.delete();
		
		return new FirewallResult(result, xml);
	}


	/**
	 * 
	 * A very generic method for ensuring the port is open. 
	 * 
	 * @param ruleName name of the rule to create if none is registered
	 * @param port the port to open; ignored if not positive
	 */
	private void ensurePortOpen(String ruleName, int port) {
		if (port <= 0) return;
		
		int portStatus = checkPort(port);
		if (portStatus == FirewallManager.PORT_BLOCKED) {
			LoggingFW.log(20000, this, unnamed.I.C("") + port + unnamed.I.C(""));
			int result = enablePort(port);
			if (result == FirewallManager.PORT_OPEN) {
				LoggingFW.log(20000, this, unnamed.I.C("") + port);
			} else {
				LoggingFW.log(30000, this, unnamed.I.C("") + result);
			}
		} else if (portStatus == FirewallManager.RULE_MISSING) {
			LoggingFW.log(20000, this, unnamed.I.C("") + port + unnamed.I.C(""));
			boolean result = addFirewallRule(ruleName, port);
			if (result) {
				LoggingFW.log(20000, this, unnamed.I.C("") + port);
			} else {
				LoggingFW.log(30000, this, unnamed.I.C("") + result);
			}
		} else if (portStatus == FirewallManager.STATE_ERROR_ELEVATION 
				|| portStatus == FirewallManager.STATE_DENIED
				|| portStatus == FirewallManager.STATE_PENDING) {
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
	}

}
