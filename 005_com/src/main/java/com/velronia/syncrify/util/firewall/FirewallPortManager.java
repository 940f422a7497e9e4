/*
 * Opens local firewall ports by running PowerShell scripts that are bundled as class-path
 * resources. openSyncrifyPorts first asks isFirewallEnabled, and only on RESULT_ENABLED does it
 * pass each configured port to ensurePort. ensurePort reads the code from checkPort and from it
 * picks addFirewallRule or enablePort. Each of these fills a script's variables into a temp file
 * through runScript, runs the file with PowerShellRunner, and returns the exit code. When the Java
 * version is below 6.0, the XP variant of a script is chosen.
 */
package com.velronia.syncrify.util.firewall;

import com.velronia.commons.util.PowerShellRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

public class FirewallPortManager {
	/**
	 * Resource names that runScript resolves through the class loader; a name that is not found
	 * yields PROCESS_FAILED.
	 */
	private static final String ENABLE_PORT_SCRIPT 		= "sResources/enablePort.ps1";
	private static final String ENABLE_PORT_XP_SCRIPT	= "sResources/enablePortXP.ps1";
	private static final String CHECK_PORT_SCRIPT 		= "sResources/checkPort.ps1";
	private static final String CHECK_PORT_XP_SCRIPT	= "sResources/checkPortXP.ps1";
	private static final String IS_FIREWALL_ENABLED_SCRIPT 	= "sResources/isFirewallEnabled.ps1";
	private static final String ADD_RULE_SCRIPT			= "sResources/addFWRule.ps1"; 
	private static final String ADD_RULE_XP_SCRIPT		= "sResources/addFWRuleXP.ps1";
	
	public static final int UNLIMITED_PORT				= 999999;
	
	/**
	 * The negative codes come from Java-side checks before any script runs; the positive ones are
	 * script exit codes.
	 */
	public static final int FIREWALL_UNSUPPORTED 		= -2;
	public static final int NOT_APPLICABLE				= -1;
	public static final int ERR_2						= 2;
	public static final int ERR_200 					= 200;
	
	
	public static final int SUCCESS						= 0;
	public static final int PROCESS_FAILED				= -3;	// Script not found among the class path resources
	public static final int SCRIPT_IO_FAILED				= -4;	// Failed accessing the script file via IO
	
	public static final int PORT_UNKNOWN				= 100;
	public static final int PORT_ERROR_104				= 104;
	public static final int PORT_CHECK_FAILED_CODE		= 103;
	public static final int ERR_102						= 102;
	public static final int ERR_4 						= 4;
	
	/**
	 * isFirewallEnabled treats 1 as firewall on, and addFirewallRule compares against a literal 1
	 * for success.
	 */
	public static final int RESULT_ENABLED				= 1;
	public static final int ALREADY_ENABLED				= 3;
	
	/**
	 * Created on the first getInstance call and reused afterwards; the class keeps no other
	 * mutable state.
	 */
	private static FirewallPortManager instance = null;
	private FirewallPortManager() {
	}
	
	/**
	 * Used as the log source labels for the script's captured stdout and stderr.
	 */
	private static final String STDOUT_KEY = "ps_stdout";
	private static final String STDERR_KEY = "ps_stderr";

	public static FirewallPortManager getInstance() 
	{
		if (instance == null)
			instance = new FirewallPortManager();
		return instance;
	}

	// This method calls PowerShell scripts that open the local firewall ports
	// configured under httpPort, httpPort2 and httpPortSSL. Ports of zero or
	// less are skipped.
	//
	// Make sure not to let any user provided values pass to these scripts as this class does
	// not apply masking on the values
	public void openSyncrifyPorts() {
		// Nothing to do unless the firewall is enabled
		int fs = isFirewallEnabled();
		// Any other code, including FIREWALL_UNSUPPORTED and NOT_APPLICABLE, is only logged
		// through describeFirewallStatus, so no port is checked.
		if ( fs != RESULT_ENABLED) {
			LoggingFW.log(20000, this, describeFirewallStatus(fs));
			return;
		}

		// Each lookup defaults to -1, which ensurePort skips, so a port that is not configured is
		// never touched.
		ensurePort("Syncrify",   AppConfig.getInstance().getIntValue("httpPort", -1));
		ensurePort(unnamed.F.c(""), AppConfig.getInstance().getIntValue("httpPort2", -1));
		ensurePort(unnamed.F.c(""),   AppConfig.getInstance().getIntValue("httpPortSSL", -1));
		// Unlike the others this lookup falls back to 27000, so when the value is absent a port is
		// still checked.
		ensurePort(unnamed.F.c(""), AppConfig.getInstance().getIntValue("", 27000));
		
		
	}
	
	/**
	 * Chooses the action by checkPort's code: 2 adds a rule, 4 enables the port, and 102, 103 or
	 * 104 are only logged. Any other code, such as NOT_APPLICABLE, ALREADY_ENABLED or
	 * PROCESS_FAILED, does nothing. Example: checkPort returns 4, enablePort returns 3, and the
	 * port is logged at level 20000; any other return is logged at 30000 with its code.
	 */
	private void ensurePort(String refName, int portToOpen) {
		if(portToOpen<=0) {
			return;
		}
		int result2 = checkPort(portToOpen);
		if(result2==ERR_2) {
			LoggingFW.log(20000, this, unnamed.F.c("") + portToOpen + unnamed.F.c(""));
			boolean result3 = addFirewallRule(refName, portToOpen);					
			if ( result3 )
				LoggingFW.log(20000, this, unnamed.F.c("") + portToOpen);								
			else 
				LoggingFW.log(30000, this, unnamed.F.c("") + result3);
		} else if(result2==ERR_4) {
			LoggingFW.log(20000, this, unnamed.F.c("") + portToOpen + unnamed.F.c(""));
			int result =enablePort(portToOpen);
			if ( result == ALREADY_ENABLED )
				LoggingFW.log(20000, this, unnamed.F.c("") + portToOpen);
			else
				LoggingFW.log(30000, this, unnamed.F.c("") + result);
		} else if((result2==PORT_CHECK_FAILED_CODE) ||
				(result2==PORT_ERROR_104)  ||
				(result2==ERR_102)) {
			LoggingFW.log(20000, this, unnamed.F.c(""));
		}
	}
	
	/**
	 * Without PowerShell this returns NOT_APPLICABLE; otherwise it returns the script's exit code,
	 * or PROCESS_FAILED or SCRIPT_IO_FAILED from runScript.
	 */
	public int checkPort(int port) {
		if(!PowerShellRunner.getInstance().isAvailable()) {
			return NOT_APPLICABLE;
		}

		Hashtable<String,String> vars = new Hashtable<String,String>();
		vars.put(unnamed.F.c(""), port+"");
		// The port goes into the script as its decimal string, for example 8080 becomes "8080".
		FirewallResult fr = runScript((PlatformDetector.getJavaVersion() <6.0)?CHECK_PORT_XP_SCRIPT: CHECK_PORT_SCRIPT, vars);
		return fr.getCode();
	}

	public String describePortStatus(int code) {
		String t = "";

		switch(code) {
		case ALREADY_ENABLED: 			t = unnamed.F.c("");	break;
		case ERR_2: 					t = unnamed.F.c("");	break;
		case ERR_4:     				t = unnamed.F.c("");	break;
		case PORT_CHECK_FAILED_CODE: 	t = unnamed.F.c("");	break;
		case PORT_ERROR_104: 			t = unnamed.F.c("");	break;
		case ERR_102: 					t = unnamed.F.c("");		break;
		default:						t = unnamed.F.c("") + code;
		}

		return t;
	}
	
	// Add a rule to a local firewall.
	public boolean addFirewallRule(String peer, int port) {
		// True only when the script exits with 1; a missing PowerShell, a missing resource (-3),
		// an IO failure (-4) or any other exit code all give false.
		if(!PowerShellRunner.getInstance().isAvailable()) {
			return false;
		}

		Hashtable<String,String> vars = new Hashtable<String,String>();
		vars.put(unnamed.F.c(""), peer);
		vars.put(unnamed.F.c(""), port + "");
		FirewallResult fr 	= runScript((PlatformDetector.getJavaVersion() < 6.0)?ADD_RULE_XP_SCRIPT: ADD_RULE_SCRIPT, vars);
		if(fr.getCode()==1) {
			return true;
		}
		return false;
	}
	
	public int enablePort(int port) {
		if(!PowerShellRunner.getInstance().isAvailable()) {
			return NOT_APPLICABLE;
		}
		Hashtable<String,String> vars = new Hashtable<String,String>();
		vars.put(unnamed.F.c(""), port+"");
		FirewallResult fr 	= runScript((PlatformDetector.getJavaVersion() < 6.0)?ENABLE_PORT_XP_SCRIPT:ENABLE_PORT_SCRIPT, vars);
		return fr.getCode();
	}

	/**
	 * The OS check comes before the PowerShell check, so an unsupported OS reports
	 * FIREWALL_UNSUPPORTED even where PowerShell exists.
	 */
	public int isFirewallEnabled() {
		// Step 0, let's check on the OS
		
		if ( PlatformDetector.isOsFamilyA() == false) {
			return FIREWALL_UNSUPPORTED;
		}

		if(PowerShellRunner.getInstance().isAvailable()) {
			// Null vars makes runScript write the script unchanged, since no variables are
			// substituted.
			return runScript(IS_FIREWALL_ENABLED_SCRIPT, null).getCode();
		}
		return NOT_APPLICABLE;
	}
	
	public String describeFirewallStatus(int code) {
		String r = "";

		switch(code) {
		case FIREWALL_UNSUPPORTED:	r = unnamed.F.c("");		break;	
		case NOT_APPLICABLE:	r = unnamed.F.c("");	break;
		case RESULT_ENABLED: 	r = unnamed.F.c("");	break;
		case PORT_UNKNOWN:		r = unnamed.F.c("");				break;
		case ERR_200:			r = unnamed.F.c("");				break;
		default: 				r = unnamed.F.c("") + code;	break;			
		}

		return r;
	}
	
	private FirewallResult runScript(final String script, Hashtable<String,String> vars) {
		// The temp file is created before the resource lookup and is deleted only after a
		// completed run.
		File tempFile = TempFileManager.getInstance().createTempFileWithSuffix(unnamed.F.c(""), false, unnamed.F.c(""));

		URL url;
		if ((url = getClass().getClassLoader().getResource(script)) == null)
			return new FirewallResult(PROCESS_FAILED);

		try {
			String content = CommonUtil.readStream(url.openStream());
			// Substitutes each entry of vars into the script text before it is written out.
			if ( vars != null ) 
				content = CommonUtil.replaceVariables(content, vars, unnamed.F.c(""));
			CommonUtil.writeFile(tempFile, content);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + script + unnamed.F.c("") + e);
			return new FirewallResult(SCRIPT_IO_FAILED);
		}

		// Invoke the external process and collect the output
		String command = tempFile.getAbsolutePath();
		// def collects the process's stdout and sbError its stderr.
		StringBuffer def = new StringBuffer(), sbError = new StringBuffer();
		int result 		= PowerShellRunner.getInstance().run(command, def, sbError, true);

		// Stdout is logged at 30000 when the exit code is 0 and at 10000 otherwise; stderr is
		// always logged at 10000.
		if ( result == 0 )
			LoggingFW.log(30000, STDOUT_KEY, def.toString());
		else
			LoggingFW.log(10000, STDOUT_KEY, def.toString());

		LoggingFW.log(10000, STDERR_KEY, sbError.toString());

		// The parsed stdout travels with the exit code in the FirewallResult, but the callers here
		// read only the code.
		ConfigurationAdapter config = parseOutput(def.toString());
		tempFile.delete();

		return new FirewallResult(result, config);

	}

	/*
	 * Building a ConfigurationAdapter object from output from external script. It may
	 * contain more than what we want and so some lines are skipped.
	 */
	private ConfigurationAdapter parseOutput(String input) {
		// Returns null for null input; otherwise every line except those with the skipped prefix
		// is joined into one text for ConfigurationAdapter.
		if ( input == null )
			return null;

		LineNumberReader in =  new LineNumberReader(new StringReader(input));
		StringBuffer sbLine = new StringBuffer();

		String line;
		try {
			// The catch only satisfies the checked exception, since reading an open in-memory
			// StringReader does not fail.
			while( (line = in.readLine()) != null) {
				if ( line.startsWith(unnamed.F.c("")))
					continue;
				// readLine strips \n, \r or \r\n, so every kept line is rejoined with CRLF
				// whatever its original separator.
				sbLine.append(line).append("\r\n");
			}  
		} catch (IOException e) {
		}
		
		return new ConfigurationAdapter(sbLine.toString());
	}
}
