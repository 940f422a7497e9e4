/*
 * Handles the anti-virus settings page for three scan providers: a ClamAV-style network scanner, a
 * command-line scanner and an ICAP service, all fetched from the shared AntivirusManager
 * singleton. handle() checks the license level and then picks one of three paths from an action
 * parameter: save the form, run a test scan and export its results, or just show the settings.
 * Saving validates every field first, writes the values into the provider objects and calls
 * saveConfig, then falls through to showSettings so the page always re-renders. The export path
 * writes text straight to the response instead of forwarding to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TcpRequestClient;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.antivirus.AntivirusManager;
import com.velronia.wefmanager.antivirus.ClamAvScanner;
import com.velronia.wefmanager.antivirus.CommandLineProvider;
import com.velronia.wefmanager.antivirus.IcapProvider;
import com.velronia.wefmanager.antivirus.ScanProvider;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.bean.LicBean;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class AntiVirusConfig extends SynaManHandler {
    @Override
    public boolean handle() {
    	// The base handler runs first, before the page title, breadcrumbs and any dispatch set
    	// here.
    	super.handle();
    	
    	setDeeperPageTitle(StringDecoder.decode(""));
        setBreadcrumbs(new String[][] { {"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}, { StringDecoder.decode(""), StringDecoder.decode("")} });
    	// Check the license
    	if (LicBean.getInstance().getLicType() < 3) {
    		// License types below 3 are sent to a different page and the method returns at once,
    		// so no settings are read, saved or exported.
    		dispatchToJsp(StringDecoder.decode(""));
    		return true;
    	}
    	// A missing action, or one that matches neither expected value, falls through to
    	// showSettings.
    	String sActionType = request.getParameter(StringDecoder.decode(""));
    	
    	if (sActionType != null && sActionType.equals(StringDecoder.decode(""))) {
        	saveSettings();    // Will show the settings after the save is complete
    	} else if (sActionType != null && sActionType.equals(StringDecoder.decode(""))) {
    		exportScanResults();
    	} else {
        	showSettings();
    	}
    	return true;
    }

    private void saveSettings() {
    	
    	// Read the UI form elements
    	boolean isClamAvEnabled = request.getParameter(StringDecoder.decode("")) == null ? false: true;
    	// Checkbox flags: a parameter that is present at all, even with an empty value, counts as
    	// enabled, and only an absent one gives false.
    	boolean isCommandLineEnabled = request.getParameter(StringDecoder.decode("")) == null ? false: true;
    	boolean isIcapEnabled = request.getParameter(StringDecoder.decode("")) == null ? false: true;
    	
    	// ClamAV related params
    	String host = request.getParameter(StringDecoder.decode(""));
    	String port = request.getParameter(StringDecoder.decode(""));
    	
    	// CommandLine related params
    	String vendorName = request.getParameter(StringDecoder.decode(""));
    	String scannerPath = request.getParameter(StringDecoder.decode(""));    	
    	String resultRegex = request.getParameter(StringDecoder.decode(""));
    	String cmdArguments = request.getParameter(StringDecoder.decode(""));    	
    	
    	// Remote provider related params    	 
    	String icapHost = request.getParameter(StringDecoder.decode(""));
    	String icapService = request.getParameter(StringDecoder.decode(""));    	
    	String icapPort = request.getParameter(StringDecoder.decode(""));
    	
		// The scan size limit stays as the raw string. It is checked only by parseLong below and
		// is stored as text.
		String maxScanSize = request.getParameter(""); 
		boolean deleteInfected = request.getParameter(StringDecoder.decode("")) == null ? false: true;
    	
    	
    	// Check for invalid values
    	StringBuffer sbError = new StringBuffer();
    	// Errors are collected rather than returned at the first failure, so one submission
    	// reports every problem. ClamAV needs a host and a port above zero; with 0 passed as the
    	// fallback, a port of "0" or "-5" fails.
    	if (isClamAvEnabled && (host == null || host.isEmpty() || FileUtil.toInt(port, 0) <= 0)) {
    		sbError.append(StringDecoder.decode(""));
    	}
    	// All four command-line fields must be non-empty, but only when that scanner is enabled.
    	// Disabled providers are not validated at all.
    	if (isCommandLineEnabled && (vendorName == null || vendorName.isEmpty() || scannerPath == null || scannerPath.isEmpty() ||
    			resultRegex == null || resultRegex.isEmpty() || cmdArguments == null || cmdArguments.isEmpty())) {
    		sbError.append(StringDecoder.decode(""));
    	}
    	if (isCommandLineEnabled && cmdArguments != null && cmdArguments.indexOf("") == -1) {
    		sbError.append(StringDecoder.decode(""));	
    	}
    	// The ICAP port only needs to be non-empty here. Its number is read later with a fallback
    	// of 0.
    	if (isIcapEnabled && (icapService == null || icapService.isEmpty() || icapHost == null || icapHost.isEmpty() || 
    			icapPort == null || icapPort.isEmpty())) {
    		sbError.append(StringDecoder.decode(""));
    	}
    	// Unlike the checks above, this one applies whether or not any scanner is enabled. A -1
    	// from parseLong counts as invalid.
    	if (FileUtil.parseLong(maxScanSize) == -1) {
    		sbError.append(StringDecoder.decode(""));
    	}
    	
    	// If there is no error, save the settings. Sets the respective success/error message as attribute
    	if (sbError.length() == 0) {
            // Reached only when no check failed. On any error nothing is changed, and showSettings
            // then shows the stored values, not the submitted ones. The casts expect types 1, 3
            // and 2 to return these three classes.
            ClamAvScanner clamAvScanner = (ClamAvScanner) AntivirusManager.getInstance().getProviderByType(1);
            CommandLineProvider commandLineScanner = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
            IcapProvider icapScanner = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);
        	
            // setEnabled is called only when the state actually differs, so an unchanged checkbox
            // causes no call.
            if (clamAvScanner.isEnabled() != isClamAvEnabled) clamAvScanner.setEnabled(isClamAvEnabled);
        	if (commandLineScanner.isEnabled() != isCommandLineEnabled) commandLineScanner.setEnabled(isCommandLineEnabled);
        	if (icapScanner.isEnabled() != isIcapEnabled) icapScanner.setEnabled(isIcapEnabled);
        	
        	// Fields are written even for disabled providers. Where FileUtil.toInt uses its
        	// fallback, the ClamAV port becomes 3310 and the ICAP port 0.
        	clamAvScanner.setHostName(host);
        	clamAvScanner.setPort(FileUtil.toInt(port, 3310));
        	
        	commandLineScanner.setVendorName(vendorName);
        	commandLineScanner.setScannerPath(scannerPath);
        	commandLineScanner.setResultRegex(resultRegex);
        	commandLineScanner.setArguments(cmdArguments);
        	
        	icapScanner.setServiceName(icapService);
        	icapScanner.setHost(icapHost);
        	icapScanner.setPort(FileUtil.toInt(icapPort,0));
        	
        	// All setters run before saveConfig so that the save picks up the new values.
        	AntivirusManager.getInstance().setDeleteInfected(deleteInfected);
        	AntivirusManager.getInstance().setMaxScanSize(maxScanSize);
        	
        	// Save to the config
        	AntivirusManager.getInstance().saveConfig();    	
        	
        	// The success attribute is set only in the no-error branch, and the error attribute
        	// only when sbError has text, so at most one of the two appears.
        	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	
    	if (sbError.length() > 0) {
        	request.setAttribute("", sbError.toString());
    	}
    	
    	// Now display the settings
    	showSettings();
    }
    
    /**
     * Scans a small temp file with each of the enabled providers and writes their results (pass/fail) to the response
     */
    private void exportScanResults() {

        // All three providers must be non-null here, since isEnabled is called without the null
        // checks that showSettings makes.
        ScanProvider clamAvScanner = AntivirusManager.getInstance().getProviderByType(1);
        ScanProvider commandLineScanner = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
        ScanProvider icapScanner = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);
    	
        StringBuffer sbResultEach = new StringBuffer();
        
        // Create a small temp file
        File tmpFile = TempFiles.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode(""));
        // One temp file holding the identifier from TcpRequestClient is passed to each enabled
        // scanner in turn.
        FileUtil.writeStringToFile(tmpFile, TcpRequestClient.buildIdentifier());
        
        // These two strings wrap the collected results, but only when at least one provider ran.
        String content = StringDecoder.decode("");
        String contentEnd = StringDecoder.decode("");
        
        ScanResult scanResult;
        
        // ClamAV
        if (clamAvScanner.isEnabled()) {
            scanResult = clamAvScanner.scan(tmpFile);
            // Results are appended in a fixed order: ClamAV, then command line, then ICAP. A
            // provider reporting infected gets one fixed text; otherwise its error message is
            // placed between two text pieces.
            if (scanResult.isInfected()) {
            	sbResultEach.append(StringDecoder.decode(""));
            } else {
            	sbResultEach.append(StringDecoder.decode("")).append(scanResult.getErrorMessage()).append(StringDecoder.decode(""));
            }
        }
        
        // Command Line
        if (commandLineScanner.isEnabled()) {
        	scanResult = commandLineScanner.scan(tmpFile);
            if (scanResult.isInfected()) {
            	sbResultEach.append(StringDecoder.decode(""));
            } else {
            	sbResultEach.append(StringDecoder.decode("")).append(scanResult.getErrorMessage()).append(StringDecoder.decode(""));
            }
        }
        
        // ICAP
        if (icapScanner.isEnabled()) {
        	scanResult = icapScanner.scan(tmpFile);
            if (scanResult.isInfected()) {
            	sbResultEach.append(StringDecoder.decode(""));
            } else {
            	sbResultEach.append(StringDecoder.decode("")).append(scanResult.getErrorMessage()).append(StringDecoder.decode(""));
            }
        }
        
        // With no provider enabled, a single standalone message is sent without the wrapper. With
        // only ICAP enabled, for example, the output is content, then the ICAP text, then
        // contentEnd.
        if (sbResultEach.length() == 0) {
        	sbResultEach.append(StringDecoder.decode(""));
        } else {
        	sbResultEach.insert(0, content);
        	sbResultEach.append(contentEnd);
        }
        
    	try {
    		String sToWrite = sbResultEach.toString();
    		// The text goes straight to the response stream, which is closed here; this path never
    		// dispatches to a JSP.
    		ServletOutputStream sos = response.getOutputStream();
    		sos.write(sToWrite.getBytes());
    		sos.close();
    	} catch (IOException e) {
    		// A write failure is only logged, and handle() still returns true.
    		LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
    	}
    }
    
    /**
     * Displays the anti-virus settings page to the user.
     */
    private void showSettings() {
    	// Unlike exportScanResults, each provider is null-checked here, and a missing provider
    	// simply leaves its attributes unset.
    	ClamAvScanner clamAvScanner = (ClamAvScanner) AntivirusManager.getInstance().getProviderByType(1);
        CommandLineProvider commandLineScanner = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
        IcapProvider icapScanner = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);
        
        // Values to display on edit page
        boolean atLeastOneConfigured = false;
        if (clamAvScanner != null) {
        	request.setAttribute(StringDecoder.decode(""), clamAvScanner.isEnabled() + "");
        	request.setAttribute(StringDecoder.decode(""), clamAvScanner.getHostName());
        	request.setAttribute(StringDecoder.decode(""), clamAvScanner.getPort() + "");
        	// The flag ends up true if any present provider is enabled. For example, with ClamAV
        	// off, command line on and ICAP off, it goes false, then true, and then stays true.
        	atLeastOneConfigured = clamAvScanner.isEnabled();
        }
        
        if (commandLineScanner != null) {
        	request.setAttribute(StringDecoder.decode(""), commandLineScanner.isEnabled() + "");
        	request.setAttribute(StringDecoder.decode(""), commandLineScanner.getVendorName());
        	request.setAttribute(StringDecoder.decode(""), commandLineScanner.getScannerPath() + "");
        	request.setAttribute(StringDecoder.decode(""), commandLineScanner.getResultRegex() + "");
        	// The arguments are joined with CRLF so each shows on its own line, matching the
        	// single text value saved through setArguments.
        	String cmdLineArgs = FileUtil.join(commandLineScanner.getArguments(), "\r\n");
        	request.setAttribute(StringDecoder.decode(""), cmdLineArgs);
        	
        	if (!atLeastOneConfigured) {
            	atLeastOneConfigured = commandLineScanner.isEnabled();    		
        	}
        }
        
        if (icapScanner != null) {
        	request.setAttribute(StringDecoder.decode(""), icapScanner.isEnabled() + "");
        	request.setAttribute(StringDecoder.decode(""), icapScanner.getServiceName());
        	request.setAttribute(StringDecoder.decode(""), icapScanner.getHost());
        	request.setAttribute(StringDecoder.decode(""), icapScanner.getPort() + "");
        	
        	if (!atLeastOneConfigured) {
            	atLeastOneConfigured = icapScanner.isEnabled();    		
        	}
        }
        
        // The scan size is passed on as returned, while the other values are turned into strings
        // with + "".
        request.setAttribute("", AntivirusManager.getInstance().getMaxScanSize());
        request.setAttribute(StringDecoder.decode(""), AntivirusManager.getInstance().isDeleteInfected() + "");
        
        request.setAttribute(StringDecoder.decode(""), atLeastOneConfigured + "");
        
    	// Dispatch comes last so the JSP sees every attribute set above.
    	dispatchToJsp(StringDecoder.decode(""));
    }    
}
