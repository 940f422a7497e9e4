/*
 * Checks and opens Windows firewall ports by running bundled PowerShell scripts through
 * CommandRunner2. The public check, enable and add-rule methods each put their arguments into a
 * Hashtable of macro values, choose the XP script variant when PlatformDetector.getFloatProperty()
 * is below 6, and hand off to runScript. runScript copies the classpath script into a temp file
 * with the macros filled in, runs it, logs stdout and stderr, parses stdout into an XmlConfig and
 * returns the exit code in a ScriptResult. openConfiguredPorts ties these together: it goes on
 * only when the firewall check returns resultEnabled, then handles each configured port.
 * getInstance hands out a single shared instance.
 */
package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.CommandRunner2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

public class FirewallManager {
	public static final int statusCode200 = 200;
	/**
	 * enablePort's script returns this exit code on success; reportPort compares against it, and
	 * describePortStatus has a message for it.
	 */
	public static final int resultDone = 3;
	public static final int errorCode103 = 103;
	public static final int errorCode102 = 102;
	public static final int errorCode104 = 104;
	public static final int noPortLimit = 999999;
	/**
	 * Returned by checkFirewallEnabled, this lets openConfiguredPorts go on to the ports; it is
	 * also the exit code addFirewallRule treats as success.
	 */
	public static final int resultEnabled = 1;
	/**
	 * This class returns the negative codes itself when no script runs: -1 when the runner is
	 * unavailable, -2 for an unsupported OS, -3 for a missing resource and -4 for a read or write
	 * failure.
	 */
	public static final int resultUnknown = -1;
	public static final int resultUnsupportedOs = -2;
	public static final int resultScriptMissing = -3;	
	public static final int resultScriptFailed = -4;
	/**
	 * checkPort returns these port states as exit codes; reportPort enables the port on 4 and adds
	 * a firewall rule on 2.
	 */
	public static final int portStatusOpen = 2;
	public static final int portStatusBlocked = 4;
	public static final int errorCode100 = 100;
	public static final int exitSuccess = 0;
	private static FirewallManager instance = null;
	/**
	 * Script paths are class loader resource names, not file paths; runScript resolves them with
	 * getResource.
	 */
	private static final String enablePortScript="sResources/enablePort.ps1";
	private static final String enablePortXpScript="sResources/enablePortXP.ps1";
	private static final String checkPortScript="sResources/checkPort.ps1";
	private static final String checkPortXpScript="sResources/checkPortXP.ps1";
	private static final String addFwRuleScript="sResources/addFWRule.ps1";
	private static final String addFwRuleXpScript="sResources/addFWRuleXP.ps1";
	private static final String firewallEnabledScript="sResources/isFirewallEnabled.ps1";

	/**
	 * runScript uses these logger names for the script's captured stdout and stderr.
	 */
	private static final String stderrLogName = "ps_stderr";
	private static final String stdoutLogName = "ps_stdout";
	
	
	private FirewallManager() {}
	
	
	/**
	 * Add firewall rule to Windows firewall 
	 */
	public boolean addFirewallRule(String description, int port) { 
		// No script can run without a usable command runner, so the method reports failure at
		// once.
		if ( !CommandRunner2.getInstance().isAvailable() ) {
			return false;
		}
		
		String scriptName;
		Hashtable ht = new Hashtable();
		ht.put(StringDecoder.decode(""), description );
		ht.put(StringDecoder.decode(""), port+"");
		
		// Platform values below 6 pick the XP variant; for example 5.1 selects addFWRuleXP.ps1 and
		// 6.1 selects addFWRule.ps1.
		if ( PlatformDetector.getFloatProperty()<6 ) {
			scriptName = addFwRuleXpScript;
		} else {
			scriptName = addFwRuleScript;
		}
		ScriptResult r = runScript(scriptName, ht);
		
		// Only exit code 1 counts as success here, so 0, other script codes and the negative codes
		// from runScript all give false.
		if ( r.getExitCode()==resultEnabled) {  // Successful
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ports of zero or below, such as the -1 default that openConfiguredPorts uses for an unset
	 * key, are skipped without running any script.
	 */
	private void reportPort(String description, int port) {
		if ( port<=0 ) return;
		int status;
		// A blocked port (4) is opened with enablePort, and only resultDone (3) is logged as done;
		// an open port (2) gets a rule through addFirewallRule; codes 102, 103 and 104 are only
		// logged; any other code, including the negative ones, is ignored.
		if ( (status=checkPort(port)) == portStatusBlocked ) {
			LoggingFW.log(20000, this, StringDecoder.decode("")+port+StringDecoder.decode("")  );
			if ( (status=enablePort(port)) == resultDone ) {
				LoggingFW.log(20000, this, StringDecoder.decode("")+port );
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("")+status );				
			}
		} else if ( status == portStatusOpen ) {
			LoggingFW.log(20000, this, StringDecoder.decode("")+port+StringDecoder.decode("") );
			boolean b;
			if ( (b=addFirewallRule(description, port)) ) {
				LoggingFW.log(20000, this, StringDecoder.decode("")+port);				
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("")+b );				
			}
		} else if ( status == errorCode103 || status == errorCode104 ||  status == errorCode102 ) {
			LoggingFW.log(20000, this, StringDecoder.decode("") );				
		}
	}
	
	/**
	 * Builds an XmlConfig from the script output, skipping lines that start with a given prefix
	 */
	private XmlConfig parseOutput(String out) {
		// Null input gives null instead of an empty XmlConfig.
		if ( out == null )
			return null;
		
		
		LineNumberReader lnr = new LineNumberReader(new StringReader(out));
		StringBuffer buff = new StringBuffer();
		try {
			for (;;) {
				String s = lnr.readLine();
				if ( s == null )
					break;
				
				// Lines that start with the decoded prefix are dropped, and every other line is
				// kept and rejoined with CRLF, so XmlConfig sees the remaining text in its
				// original order.
				if ( s.startsWith(StringDecoder.decode("")) ) {
					continue;
				}
				
				buff.append(s) ;
				buff.append("\r\n");
			}
		} catch (IOException e) {
			// keep whatever was read so far
		}
		
		XmlConfig xml = new XmlConfig(buff.toString());
		return xml;
	}
	
	public static FirewallManager getInstance() {
		// The instance is created on the first call and reused afterwards, and because the
		// constructor is private this is the only way to get one.
		if ( instance == null ) {
			instance = new FirewallManager();
		}
		
		return instance;
	}

	
	/**
	 * Turns a checkPort or enablePort code into a message; codes without their own case get the
	 * default text with the number appended.
	 */
	public String describePortStatus(int status) {
		String msg;
		
		switch ( status ) {
			case portStatusOpen:
				msg=StringDecoder.decode(""); 
				break;
				
			case portStatusBlocked:
				msg=StringDecoder.decode(""); 
				break;
				
			case errorCode103:
				msg=StringDecoder.decode(""); 
				break;
					
			case errorCode102:
				msg=StringDecoder.decode(""); 
				break;
	
			case errorCode104:
				msg=StringDecoder.decode(""); 
				break;
	
			case resultDone:
				msg=StringDecoder.decode(""); 
				break;
	
			default:
				msg=StringDecoder.decode("")+status;
				break;				
		}
		return msg;
	}
	
	public void openConfiguredPorts() {
		// Any result other than resultEnabled, including the negative codes, is logged with its
		// description, and no port is checked.
		int r = checkFirewallEnabled();
		
		if ( r != FirewallManager.resultEnabled ) {
			LoggingFW.log(20000, this, describeStatus(r) );
			return;
		}
		// Each port is read with -1 as the default, so a missing setting falls into reportPort's
		// skip for ports at or below zero.
		reportPort(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPort",-1) );
		reportPort(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPort2",-1) );
		reportPort(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPortSSL",-1) );
		reportPort(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("", -1) );	
	}
	
	/**
	 * Runs the check script for the given port
	 * 
	 * @return			the script's exit code, or resultUnknown if scripts cannot be run
	 */
	public int checkPort(int port) { 
		if ( !CommandRunner2.getInstance().isAvailable() ) {
			return resultUnknown;
		}
		
		String scriptName;
		Hashtable ht = new Hashtable();
		ht.put(StringDecoder.decode(""), port+"");
		
		if ( PlatformDetector.getFloatProperty()<6 ) {
			scriptName = checkPortXpScript;
		} else {
			scriptName = checkPortScript;
		}
		ScriptResult r = runScript(scriptName, ht);
		// The raw exit code is returned: the script's own code (such as 2, 4, 102, 103 or 104,
		// which reportPort handles) or a negative code when runScript could not run the script.
		return r.getExitCode();
	}
	
	/**
	 * Describe the firewall status
	 */
	public String describeStatus(int status) {
		// Maps checkFirewallEnabled results to messages; unlisted codes fall to the default text
		// with the number appended.
		String msg;
		switch ( status ) {
			case resultEnabled:
				msg=StringDecoder.decode("");
				break;
	
			case resultUnknown:
				msg=StringDecoder.decode("");
				break;
	
			case resultUnsupportedOs:
				msg=StringDecoder.decode("");
				break;
	
			case errorCode100:
				msg=StringDecoder.decode("");
				break;
	
			case statusCode200:
				msg=StringDecoder.decode("");
				break;
	
			default:
				msg=StringDecoder.decode("")+status;
				break;
		}
		return msg;
	}
	
	
	/**
	 * Enable the given port
	 * @return the script's exit code; resultDone on success
	 */
	public int enablePort(int port) { 
		// Returns resultUnknown (-1) when no command runner is available, and reportPort logs that
		// as a failed enable.
		if ( !CommandRunner2.getInstance().isAvailable() ) {
			return resultUnknown;
		}
		
		String scriptName;
		Hashtable ht = new Hashtable();
		ht.put(StringDecoder.decode(""), port+"");
		
		// Enable port
		if ( PlatformDetector.getFloatProperty()<6 ) {
			scriptName = enablePortXpScript;
		} else {
			scriptName = enablePortScript;
		}
		ScriptResult r = runScript(scriptName, ht);
		return r.getExitCode();
	}

	/**
	 * Run the given script
	 */
	private ScriptResult runScript(String scriptName, Hashtable<String, String> htMacro) {
		// The temp file is created before the resource lookup and receives the script text once
		// the macros are replaced.
		File pScript = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), false, StringDecoder.decode(""));
		
		// Scripts ship on the classpath, and a missing resource ends the run with
		// resultScriptMissing before anything executes.
		URL u = getClass().getClassLoader().getResource(scriptName);
		if ( u == null ) {
			return new ScriptResult(resultScriptMissing);
		}
		
		// Copy script to temp file...
		try {
			String data = FileUtils.readStream(u.openStream());
			if ( htMacro != null ) {			
				// Each key in the table is replaced in the script text by its value; a null table,
				// as passed by checkFirewallEnabled, leaves the script unchanged.
				data = FileUtils.replaceMacros(data, htMacro, StringDecoder.decode(""));
			}
			FileUtils.writeFile(pScript, data);
		} catch (IOException e) {
			// A failure reading the resource or writing the temp file is logged and returned as
			// resultScriptFailed.
			LoggingFW.log(40000, this, StringDecoder.decode("")+scriptName+StringDecoder.decode("")+e);
			return new ScriptResult(resultScriptFailed);
		}
		
		String cmdLine = pScript.getAbsolutePath() ;
		StringBuffer sbStdout=new StringBuffer();
		StringBuffer sbStderr=new StringBuffer();
		
		// The command line is just the temp file's absolute path; stdout and stderr are collected
		// into the two buffers, and the process exit code comes back.
		int exitCode=CommandRunner2.getInstance().run(cmdLine, sbStdout, sbStderr, true);
		// Stdout is logged at level 30000 on exit code 0 and at 10000 otherwise, and stderr is
		// always logged at 10000.
		if ( exitCode==0 )
			LoggingFW.log(30000, stdoutLogName, sbStdout.toString() );
		else
			LoggingFW.log(10000, stdoutLogName,sbStdout.toString());
		
		LoggingFW.log(10000, stderrLogName, sbStderr.toString());
		
		// Stdout is parsed after logging, so the XmlConfig in the result comes from the same text
		// that was logged, minus the prefixed lines.
		XmlConfig config=parseOutput(sbStdout.toString());
		
		// Clean up
		pScript.delete();
		return new ScriptResult(exitCode, config);
	}
	/**
	 * Check if windows firewall is enabled
	 */
	public int checkFirewallEnabled() { 
		// The OS family check comes first, so on other platforms the result is resultUnsupportedOs
		// even when a command runner exists.
		if ( !PlatformDetector.isOsFamilyA() ) {
			return resultUnsupportedOs;
		}

		if ( !CommandRunner2.getInstance().isAvailable() ) {
			return resultUnknown;
		}
		
		ScriptResult r = runScript(firewallEnabledScript, null);
		int rc = r.getExitCode(); 
		return rc;
	}

}
