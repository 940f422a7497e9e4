package com.velronia.wefmanager.firewall;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.util.Platform;
import com.velronia.util.core.ScriptRunner;
import com.velronia.util.TempFileManager;
import com.velronia.xml.JsonResponse;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * An interface to window's firewall component. This is a singleton.
 */
public class FirewallManager {
	public static final int UNSUPPORTED_OS = -2;
	public static final int RESOURCE_NOT_FOUND = -3;
	public static final int IO_ERROR = -4;
	public static final int NO_PORT_LIMIT = 999999;
	
	// Status codes returned by the firewall scripts
	public static final int STATUS_200 = 200;
	public static final int STATUS_100 = 100;
	
	public static final int STATUS_103 = 103;
	public static final int STATUS_104 = 104;
	public static final int STATUS_102 = 102;
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_3 = 3;
	public static final int STATUS_2 = 2;
	public static final int STATUS_4 = 4;
	private static FirewallManager instance=null;
	
	private static final String CHECK_PORT_SCRIPT = "sResources/checkPort.ps1";
	private static final String CHECK_PORT_XP_SCRIPT = "sResources/checkPortXP.ps1";

	private static final String ADD_FW_RULE_SCRIPT = "sResources/addFWRule.ps1";
	private static final String ADD_FW_RULE_XP_SCRIPT = "sResources/addFWRuleXP.ps1";
	
	private static final String ENABLE_PORT_SCRIPT = "sResources/enablePort.ps1";
	private static final String ENABLE_PORT_XP_SCRIPT = "sResources/enablePortXP.ps1";
	
	private static final String IS_FIREWALL_ENABLED_SCRIPT = "sResources/isFirewallEnabled.ps1";
	
	public static final int FAILURE = -1;
	
	private static final String STDOUT_LOG = "ps_stdout";
	private static final String STDERR_LOG = "ps_stderr";

	/**
	 * Check if the specified port has been opened up in the firewall
	 */
	public int checkPort(int port) {
		if (!ScriptRunner.getInstance().isAvailable()) {
			return FAILURE;
		}
		Hashtable<String,String> args;
		(args = new Hashtable<String,String>()).put(StringDecoder.decode(""), port + "");
		String cmd = (Platform.getVersion() < 6.0f)? CHECK_PORT_XP_SCRIPT: CHECK_PORT_SCRIPT;
		ScriptResult result = runScript(cmd, args);
		
		return result.getExitCode();
	}
	
	/**
	 * Query Windows Firewall current state
	 */
	public int queryFirewallState() {
		if (!Platform.isWindows()) {
			return UNSUPPORTED_OS; // unsupported OS
		}

		if (!ScriptRunner.getInstance().isAvailable()) {
			return FAILURE;
		}
		
		ScriptResult result = runScript(IS_FIREWALL_ENABLED_SCRIPT, null); 
		
		return result.getExitCode();
	}
	
	/**
	 * Attempts to open up all the configured HTTP Ports. To do so, 
	 * it first queries the state of the firewall:
	 * <pre>
	 * 	if the state is not 1 then log and return
	 *  check if the port is already opened and if not open 
	 * 
	 * </pre>
	 */
	public void openConfiguredPorts() {
		int state;
		if ((state = queryFirewallState()) != 1) {
			LoggingFW.log(20000, this, getErrorMessage(state));
			return;
		}
		
		openPort(StringDecoder.decode(""), SettingsRegistry.getInstance().getIntWithDefault("httpPort", -1));
		openPort(StringDecoder.decode(""), SettingsRegistry.getInstance().getIntWithDefault("httpPort2", -1));
		openPort(StringDecoder.decode(""), SettingsRegistry.getInstance().getIntWithDefault("httpPortSSL", -1));
		
	}
	
	/*
	 * Singleton manager 
	 */
	public static FirewallManager getInstance() {
		if (instance == null) {
			instance = new FirewallManager();
		}
		return instance;
	}
	
	/*
	 * Use getInstance()
	 */
	private FirewallManager() {
		
	}
	
	/**
	 * Writes the specified script resource into a temporary file, possibly after
	 * replacing all the tokens in it with the supplied values, executes it and
	 * returns its exit code together with the parsed output.
	 */
	private ScriptResult runScript(String script, Hashtable<String,String> data) {
		// Create the temporary file that will hold the script
		File scriptFile = TempFileManager.getInstance().createTempFileWithSuffix(StringDecoder.decode(""), false, StringDecoder.decode(""));
		
		// Extract the script into the scriptFile
		URL scriptLoc = getClass().getClassLoader().getResource(script);
		
		if (scriptLoc == null) {
			return new ScriptResult(RESOURCE_NOT_FOUND);
		}
		
		try {
			String	buf;
			
			buf = FileUtils.readAll(scriptLoc.openStream());
			
			if (data != null) {
				buf = FileUtils.replaceTokens(buf, data, StringDecoder.decode(""));
			}
			FileUtils.writeFile(scriptFile, buf);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + script+ StringDecoder.decode("") + e);
			return new ScriptResult(IO_ERROR);
		}
		// Execute the script 
		int exitCode;
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		
		String filename = scriptFile.getAbsolutePath();
		
		/**
		 * Execute the script. As a precaution all the logging will be completed prior to
		 * returning the result. The scriptFile must be deleted and that will only be done
		 * here. 
		 **/
		if ((exitCode = ScriptRunner.getInstance().execute(filename, stdout, stderr, true)) == 0) {
			LoggingFW.log(30000, STDOUT_LOG, stdout.toString());
		} else {
			LoggingFW.log(10000, STDOUT_LOG, stdout.toString());
		}
		LoggingFW.log(10000, STDERR_LOG, stderr.toString());
		
		JsonResponse result = parseOutput(stdout.toString());
		scriptFile.delete();		// Delete the temporary file containing the script
		
		return new ScriptResult(exitCode, result);		
	}

	/**
	 * Drops the output lines that start with a given prefix and wraps the
	 * remaining lines in a JsonResponse.
     */
	private JsonResponse parseOutput(String content) {
		if (content == null) {
			return null;
		}
		LineNumberReader reader;
		String line;
		StringBuffer result = new StringBuffer();
		
		reader = new LineNumberReader(new StringReader(content));
		try {
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				result.append(line).append("\r\n");
			}
		} catch (IOException e) {
		}
		return new JsonResponse(result.toString());
	}

	/**
	 * Returns a meaningful description of the specified exist code returned
	 * from the script. Calling person should then decide whether it's an error
	 * or not. 
	 */
	public String describeResult(int exitCode) {
		switch (exitCode) {
			case STATUS_2: return StringDecoder.decode("");
			case STATUS_3: return StringDecoder.decode("");
			case STATUS_4: return StringDecoder.decode("");
			case STATUS_102: return StringDecoder.decode("");
			case STATUS_103: return StringDecoder.decode("");
			case STATUS_104: return StringDecoder.decode("");
				
		
		}
		return StringDecoder.decode("") + exitCode;
	}
			
	/**
	 * Adds the rule to the firewall.
	 */
	public boolean addFirewallRule(String ruleName, int port)  {
		if (!ScriptRunner.getInstance().isAvailable()) {
			return false;
		}
		Hashtable<String,String> data;
		
		(data = new Hashtable<String,String>()).put(StringDecoder.decode(""), ruleName);
		data.put(StringDecoder.decode(""), port + "");

		String cmd = (Platform.getVersion() < 6.0f)? ADD_FW_RULE_XP_SCRIPT: ADD_FW_RULE_SCRIPT;
		ScriptResult result = runScript(cmd, data);
		
		if (result.getExitCode() == STATUS_1) {
			return true;
		}
		
		return false;
	}

	/**
	 * Enable the specified port
	 * 
	 * Similar to adding a firewall rule, enabling the port is done differently by 
	 * different OSs
	 */
	public int enablePort(int port)  {
		if (!ScriptRunner.getInstance().isAvailable()) {
			return FAILURE;
		}
		Hashtable<String,String> data;
		
		(data = new Hashtable<String,String>()).put(StringDecoder.decode(""), port + "");
		String cmd = (Platform.getVersion() < 6.0f)? ENABLE_PORT_XP_SCRIPT: ENABLE_PORT_SCRIPT;
		ScriptResult result = runScript(cmd, data);
		
		return result.getExitCode();
	}

	/**
	 * Returns the error message based on the specified code
	 */
	public String getErrorMessage(int status) {
		switch (status) {
		case FAILURE:
			return StringDecoder.decode("");
		case UNSUPPORTED_OS: 
			return StringDecoder.decode("");
		case STATUS_1:
			return StringDecoder.decode("");
		case STATUS_100:
			return StringDecoder.decode("");
		case STATUS_200:
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("") + status;
	}

	/**
	 * Attempts to open the firewall for the specified port. If there's a firewall rule,
	 * then it enables it, otherwise it adds one.
	 */
	private void openPort(String ruleName, int port) {
		int status;
		FirewallManager obj = this;
		
		if (port <= 0) {
			return; // nothing to do
		}
		if ((status = checkPort(port)) == STATUS_4) {
			LoggingFW.log(20000, obj, StringDecoder.decode("") + port + StringDecoder.decode(""));
			int result;
			if ((result = enablePort(port)) == STATUS_3) {
				LoggingFW.log(20000, obj, StringDecoder.decode("") + port);
				return;
			} 
			LoggingFW.log(30000, obj, StringDecoder.decode("") + result);
			return;
		} 
		if (status == STATUS_2) {
			LoggingFW.log(20000, obj, StringDecoder.decode("") + port + StringDecoder.decode(""));
			boolean result;
			if ((result = addFirewallRule(ruleName, port))) {
				LoggingFW.log(20000, obj, StringDecoder.decode("") + port);
				return;
			} 
			LoggingFW.log(30000, obj, StringDecoder.decode("") + result);
			return;
		}
		if (status == STATUS_103 || status == STATUS_104 || status == STATUS_102) {
			LoggingFW.log(20000, obj, StringDecoder.decode(""));
		}
	}

}
