/*
 * Serves the anti-virus settings page, with a licence check that sends licence types below 3 to a
 * separate page before anything else runs. handle() reads an action parameter and either saves
 * submitted settings, writes a plain-text scan test report straight to the response, or shows the
 * current settings. Every path reads the three scanner providers from the shared AntiVirusConfig
 * singleton by type number: 1 for ClamAvScanner, 2 for IcapScanner and 3 for CommandLineScanner.
 * Saving validates the form, applies and persists it only when no errors were found, and then
 * calls showAntiVirusStatus so the page is redrawn.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.antivirus.ClamAvScanner;
import com.velronia.wefmanager.antivirus.CommandLineScanner;
import com.velronia.wefmanager.antivirus.IcapScanner;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.antivirus.Scanner2;
import com.velronia.wefmanager.bean.LicBean;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class AntiVirusConfig extends SynaManHandler {

	/**
	 * Writes the probe message from SocketClient.buildProbeMessage() to a temp file and scans it
	 * with each enabled provider, adding one line per scanner. Unlike the other actions, the text
	 * goes directly to the servlet output stream and no JSP is dispatched.
	 */
	private void writeStatusReport() {
		
		Scanner2 clamAVScanner = null, commandLineScanner = null, icapScanner = null;
		clamAVScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(1);
		// Types 3 and 2 are cast to their concrete classes, so a provider of another class
		// registered under either number throws ClassCastException here.
		commandLineScanner = (CommandLineScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(3);
		icapScanner = (IcapScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(2);
		
		StringBuffer sb = new StringBuffer();
		
		// Write the test string to scan
		File testFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode(""));
		byte[] probeContent = SocketClient.buildProbeMessage();
		FileUtils.writeBytes( testFile, probeContent);
				
		String head = StringDecoder.decode("");
		String tail = StringDecoder.decode("");
		
		// Use a sample virus test string to scan the output with the scanners
		// Scan using ClamAV
		if( clamAVScanner.getEnabled()){
			ScanResult scanResult = clamAVScanner.scan( testFile);
			// An infected verdict counts as success, since the scanner recognised the probe; a
			// clean result or a failure reports the scanner's error message instead.
			if( scanResult.getInfected()){
				sb.append(StringDecoder.decode(""));
			}else{
				sb.append(StringDecoder.decode("") + scanResult.getErrorMessage() + StringDecoder.decode(""));
			}
		}
		
		// Scan using Command Line Scanner
		if( commandLineScanner.getEnabled()){
			ScanResult scanResult = commandLineScanner.scan( testFile);
			if( scanResult.getInfected()){
				sb.append(StringDecoder.decode(""));
			}else{
				sb.append(StringDecoder.decode("") + scanResult.getErrorMessage() + StringDecoder.decode(""));
			}
		}
		
		// Scan using ICAP Scanner
		if( icapScanner.getEnabled()){
			ScanResult scanResult = icapScanner.scan( testFile);
			if( scanResult.getInfected()){
				sb.append(StringDecoder.decode(""));
			}else{
				sb.append(StringDecoder.decode("") + scanResult.getErrorMessage() + StringDecoder.decode(""));
			}
		}
		
		// An empty buffer means no scanner was enabled, so one fallback message is written without
		// head and tail. Otherwise head and tail wrap all lines, e.g. two enabled scanners give
		// head + line1 + line2 + tail.
		if (sb.length() == 0) {
			sb.append(StringDecoder.decode(""));
		} else {
			sb.insert(0, head);
			sb.append(tail);
		}
					
		// finally, write the string buffer to the HttpServletResponse object.
		try {
			ServletOutputStream os = response.getOutputStream();
			// getBytes() without a charset encodes with the platform default charset.
			os.write(sb.toString().getBytes());
			os.close();
		} catch (IOException e) {
			// A write failure is only logged at level 40000; nothing is rethrown, so handle()
			// still returns true.
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	
	/**
	 * Copies each provider's settings into request attributes as strings, skipping any provider
	 * that is null, then dispatches the settings JSP.
	 */
	private void showAntiVirusStatus(){
		ClamAvScanner avScanner = null;
		CommandLineScanner cmdLineScanner = null;
		IcapScanner iCapScanner = null;
		boolean scannerEnabled = false;
		
		avScanner = (ClamAvScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(1);
		cmdLineScanner = (CommandLineScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(3);
		iCapScanner = (IcapScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(2);
		
		
		if( avScanner != null) {
			request.setAttribute(StringDecoder.decode(""), avScanner.getEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), avScanner.getHost());
			request.setAttribute(StringDecoder.decode(""), avScanner.getPort() + "");
			// scannerEnabled ends up as an OR over the non-null providers: later providers only
			// change it while it is still false. Example: ClamAV off, command line on, ICAP off
			// gives false, then true, and it stays true.
			scannerEnabled = avScanner.getEnabled();
		}

		if( cmdLineScanner != null) {
			request.setAttribute(StringDecoder.decode(""), cmdLineScanner.getEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), cmdLineScanner.getVendorName());
			request.setAttribute(StringDecoder.decode(""), "" + cmdLineScanner.getScannerPath() + "");
			request.setAttribute(StringDecoder.decode(""), "" + cmdLineScanner.getResultRegex() + "");

			// The argument list is joined with CRLF, one argument per line, which is the text form
			// saveAntiVirusSettings later passes to setArgumentsFromString.
			String args = FileUtils.join( cmdLineScanner.getArguments(),"\r\n");
			request.setAttribute(StringDecoder.decode(""), args);
			
			if( scannerEnabled == false) {
				scannerEnabled = cmdLineScanner.getEnabled();
			}
		}

		if( iCapScanner != null) {
			request.setAttribute(StringDecoder.decode(""), iCapScanner.getEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), iCapScanner.getServiceName());
			request.setAttribute(StringDecoder.decode(""), iCapScanner.getHost());
			request.setAttribute(StringDecoder.decode(""), iCapScanner.getPort() + "");
			
			if( scannerEnabled == false) {
				scannerEnabled = iCapScanner.getEnabled();
			}
		}
		
		// The scan size limit is stored as returned, not turned into a string like the other
		// attributes.
		request.setAttribute("", com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getScanSizeLimit());
		request.setAttribute(StringDecoder.decode(""), com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().isDeleteInfected() + "");

		request.setAttribute(StringDecoder.decode(""), scannerEnabled + "");
		
		// Finally display the page
		dispatchToJsp( StringDecoder.decode(""));
	}

	@Override
	public boolean handle() {
		// The base handler runs before the title, breadcrumbs and licence check below.
		super.handle();
		
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] {	{"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}, {StringDecoder.decode(""), StringDecoder.decode("")}});

		// Licence types below 3 get a separate page and return before the action parameter is
		// read, so they can never save settings or run the test report.
		if (LicBean.getInstance().getLicType() < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// A missing or unmatched action falls through to showing the current settings.
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			saveAntiVirusSettings();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			writeStatusReport();
		} else {
			showAntiVirusStatus();
		}

		return true;
	}

	/**
	 * Validation appends each problem to errorBuffer; providers are changed and saved only when
	 * the buffer stays empty, and the page is redrawn either way.
	 */
	private void saveAntiVirusSettings() {
		// An enable flag is true when its parameter is present at all, whatever its value; an
		// unchecked HTML checkbox is not sent, so getParameter returns null.
		boolean clamAV_Enabled = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean commandLine_Enabled = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean iCap_Enabled = request.getParameter(StringDecoder.decode("")) == null ? false : true;

		String p_clamAvHost = request.getParameter(StringDecoder.decode(""));
		String p_clamAvPort = request.getParameter(StringDecoder.decode(""));
		String p_commandLineVName = request.getParameter(StringDecoder.decode(""));
		String p_commandLineScannerPath = request.getParameter(StringDecoder.decode(""));
		String p_commandLineResultRegEx = request.getParameter(StringDecoder.decode(""));
		String p_commandLineArguments = request.getParameter(StringDecoder.decode(""));
		String p_iCapServiceName = request.getParameter(StringDecoder.decode(""));
		String p_iCapHost = request.getParameter(StringDecoder.decode(""));
		String p_iCapPort = request.getParameter(StringDecoder.decode(""));
		String p_maxScanSize = request.getParameter("");
		String p_deleteInfected = request.getParameter(StringDecoder.decode(""));
		boolean deleteInfected = (p_deleteInfected == null ? false : true);

		StringBuffer errorBuffer = new StringBuffer();

		// Validations
		if (clamAV_Enabled) {
			// The port is parsed with default 0, so a blank, non-numeric, zero or negative port
			// all fail the <= 0 test; e.g. "abc" becomes 0 and adds an error.
			if (p_clamAvHost == null || p_clamAvHost.isEmpty() || FileUtils.parseIntOrDefault(p_clamAvPort, 0) <= 0) {
				// Add error message to the buffer so it can be returned back to the user interface
				errorBuffer.append(StringDecoder.decode(""));
			}
		}

		if (commandLine_Enabled) {
			// When the command-line scanner is enabled, all four of its fields must be non-null
			// and non-empty.
			if ((p_commandLineVName == null || p_commandLineVName.isEmpty()) || 
				(p_commandLineScannerPath == null || p_commandLineScannerPath.isEmpty()) || 
				(p_commandLineResultRegEx == null || p_commandLineResultRegEx.isEmpty()) ||
				(p_commandLineArguments == null || p_commandLineArguments.isEmpty())) {
				
				errorBuffer.append(StringDecoder.decode(""));
			}
		}

		// Additional validations on CommandLine Settings
		if( commandLine_Enabled){
			if( p_commandLineArguments.indexOf("") == -1){
				errorBuffer.append(StringDecoder.decode(""));
			}
		}
		
		
		if (iCap_Enabled) {
			// The ICAP port is checked only for presence here; when saved below, a value that does
			// not parse becomes port 0.
			if ((p_iCapServiceName == null || p_iCapServiceName.isEmpty()) || 
					(p_iCapHost == null || p_iCapHost.isEmpty()) || 
					(p_iCapPort == null || p_iCapPort.isEmpty())) {
				errorBuffer.append(StringDecoder.decode(""));			
			}
		}
		
		// The size limit is validated whether or not any scanner is enabled; a parse result of -1
		// is taken as invalid.
		if (FileUtils.parseLong(p_maxScanSize) == -1) {
			errorBuffer.append(StringDecoder.decode(""));
		}

		if (errorBuffer.length() == 0) {
			ClamAvScanner avScanner = (ClamAvScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(1);
			CommandLineScanner cmdLineScanner = (CommandLineScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(3);
			IcapScanner iCapScanner = (IcapScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(2);

			// setEnabled is called only when the submitted flag differs from the current one.
			if (avScanner.getEnabled() != clamAV_Enabled) {
				avScanner.setEnabled( clamAV_Enabled);			// enable (or disable) scanner if current status and new status are out of sync
			}
			if (cmdLineScanner.getEnabled() != commandLine_Enabled) {
				cmdLineScanner.setEnabled( commandLine_Enabled);			// enable (or disable) scanner if current status and new status are out of sync
			}
			if (iCapScanner.getEnabled() != iCap_Enabled) {
				iCapScanner.setEnabled( iCap_Enabled);			// enable (or disable) scanner if current status and new status are out of sync
			}
			
			// Host, port and the other fields are written even for disabled scanners. A ClamAV
			// port that does not parse is stored as 3310; e.g. a disabled ClamAV with a blank port
			// skips validation and is saved with 3310.
			avScanner.setHost(p_clamAvHost);
			avScanner.setPort(FileUtils.parseIntOrDefault(p_clamAvPort, 3310));

			cmdLineScanner.setVendorName( p_commandLineVName);
			cmdLineScanner.setScannerPath( p_commandLineScannerPath);
			cmdLineScanner.setResultRegex( p_commandLineResultRegEx);
			cmdLineScanner.setArgumentsFromString( p_commandLineArguments);

			iCapScanner.setHost(p_iCapHost);
			iCapScanner.setServiceName(p_iCapServiceName);
			iCapScanner.setPort(FileUtils.parseIntOrDefault(p_iCapPort, 0));

			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().setDeleteInfected(deleteInfected);
			// The size limit is passed on as the raw request string that passed the parseLong
			// check above.
			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().setScanSizeLimit(p_maxScanSize);
			
			// Persisting only after every setter ensures the saved config holds the full submitted
			// state.
			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().saveConfig();
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// On failure nothing was applied, so showAntiVirusStatus redisplays the stored values
		// together with the errors, not the rejected input.
		if( errorBuffer.length() > 0){
			request.setAttribute("", errorBuffer.toString());
		}
		
		// Finally display the page
		showAntiVirusStatus();
	}
}
