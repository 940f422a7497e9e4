/*
 * Serves the antivirus settings page for three scan providers that AntivirusManager returns by
 * type: 1 is ClamAV, 2 is ICAP and 3 is the command-line scanner. process fills in the base
 * message and table and redirects away when LicenseLimits reports a level below 3. Otherwise it
 * dispatches on the action parameter to saveSettings, exportReport or plain populateAttributes.
 * saveSettings collects every validation error before touching any provider, and on success pushes
 * the values into the providers and persists them with saveConfig. Both saveSettings and the
 * default path end in populateAttributes, which copies the stored provider state into request
 * attributes and redirects to the form; exportReport instead writes a scan summary straight to the
 * response.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.FileUtils;
import com.velronia.util.SocketRequest;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.antivirus.AntivirusManager;
import com.velronia.wefmanager.antivirus.ClamAvScanner;
import com.velronia.wefmanager.antivirus.CommandLineProvider;
import com.velronia.wefmanager.antivirus.IcapProvider;
import com.velronia.wefmanager.antivirus.ScanProvider;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class SettingsServlet extends BaseActionHandler {

    /**
     * Validation and apply are all-or-nothing: errors from every block are appended to tMsg, and
     * the providers are changed only when tMsg stays empty.
     */
    private void saveSettings() {

        // A scanner counts as enabled when its checkbox parameter is present at all, whatever its
        // value; an unchecked box sends no parameter, giving null.
        boolean tIsClamEnabled  = request.getParameter(unnamed.b.g("")) != null;
        boolean tIsCmdEnabled   = request.getParameter(unnamed.b.g("")) != null;
        boolean tIsIcapEnabled  = request.getParameter(unnamed.b.g("")) != null;

        String tClamHost        = request.getParameter(unnamed.b.g(""));
        String tClamPort        = request.getParameter(unnamed.b.g(""));
        String tCmdVendor       = request.getParameter(unnamed.b.g(""));
        String tCmdScannerPath  = request.getParameter(unnamed.b.g(""));
        String tCmdResultRgx    = request.getParameter(unnamed.b.g(""));
        String tCmdArgs         = request.getParameter(unnamed.b.g(""));
        String tIcapServiceName = request.getParameter(unnamed.b.g(""));
        String tIcapHost        = request.getParameter(unnamed.b.g(""));
        String tIcapPort        = request.getParameter(unnamed.b.g(""));
        String tMaxFileSize     = request.getParameter("");

        boolean tDeleteInfectedFile = request.getParameter(unnamed.b.g("")) != null;

        //------------------------------------------------------------------
        // Validate and Save
        //------------------------------------------------------------------

        StringBuffer tMsg = new StringBuffer();

        // ClamAV needs a host and a port above 0; parseInt falls back to 0, so a blank or
        // non-numeric port such as abc fails here.
        if ( tIsClamEnabled  && ( tClamHost == null || tClamHost.isEmpty() || FileUtils.parseInt(tClamPort, 0) <= 0 ))
            tMsg.append(unnamed.b.g(""));

        // All four command-line fields are required together whenever that scanner is enabled.
        if ( tIsCmdEnabled  && ( tCmdVendor == null || tCmdVendor.isEmpty() 
                || tCmdScannerPath == null || tCmdScannerPath.isEmpty() 
                || tCmdResultRgx == null || tCmdResultRgx.isEmpty()
                || tCmdArgs == null || tCmdArgs.isEmpty()))
            tMsg.append(unnamed.b.g(""));

        if ( tIsCmdEnabled && tCmdArgs.indexOf("") == -1)
            tMsg.append(unnamed.b.g(""));

        // The ICAP fields are only checked for being non-empty here; the port is parsed later, at
        // save time.
        if ( tIsIcapEnabled && ( tIcapServiceName == null || tIcapServiceName.isEmpty() || tIcapHost == null || tIcapHost.isEmpty() || tIcapPort == null || tIcapPort.isEmpty()))
            tMsg.append(unnamed.b.g(""));

        // A parseSize result of -1 is treated as an unparseable size; this check runs whether or
        // not any scanner is enabled.
        if (com.velronia.commons.util.FileUtil.parseSize(tMaxFileSize) == -1L)
            tMsg.append(unnamed.b.g(""));

        if (tMsg.length() == 0) {

            // The casts rely on each type number mapping to the matching provider class; a
            // different class would throw ClassCastException.
            ClamAvScanner tClam = (ClamAvScanner) AntivirusManager.getInstance().getProviderByType(1);
            CommandLineProvider tCmd = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
            IcapProvider tIcap = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);

            //------------------------------------------------------------------------
            // Set the values
            //------------------------------------------------------------------------

            if (tClam.isEnabled() != tIsClamEnabled)
                tClam.setEnabled(tIsClamEnabled);

            // setEnabled is called only when the submitted state differs from the current one,
            // while the host, port and other setters below run every time, even for disabled
            // scanners.
            if (tCmd.isEnabled() != tIsCmdEnabled)
                tCmd.setEnabled(tIsCmdEnabled);

            if (tIcap.isEnabled() != tIsIcapEnabled)
                tIcap.setEnabled(tIsIcapEnabled);            

            tClam.setHostName( tClamHost );
            // Here a blank port falls back to 3310 instead of 0: with ClamAV disabled and the port
            // left empty, validation is skipped and 3310 is stored.
            tClam.setPort( FileUtils.parseInt(tClamPort, 3310));

            tCmd.setVendorName( tCmdVendor );
            tCmd.setScannerPath( tCmdScannerPath );
            tCmd.setResultRegex( tCmdResultRgx );
            tCmd.setArguments( tCmdArgs );

            tIcap.setHost( tIcapHost );
            tIcap.setServiceName( tIcapServiceName );
            // The ICAP port falls back to 0 rather than 3310.
            tIcap.setPort( FileUtils.parseInt(tIcapPort, 0));

            //------------------------------------------------------------------------
            // Save
            //------------------------------------------------------------------------

            AntivirusManager.getInstance().setDeleteInfected( tDeleteInfectedFile );
            // The size is stored as the submitted text, which parseSize has already accepted
            // above.
            AntivirusManager.getInstance().setMaxScanSize( tMaxFileSize );
            
            // Persists only after every setter has run, so all three providers and the two manager
            // options go out in one save.
            AntivirusManager.getInstance().saveConfig();

            // Set only on the successful path; a failed validation leaves it unset and stores the
            // collected messages instead.
            request.setAttribute( unnamed.b.g(""), unnamed.b.g("") );
        }

        //------------------------------------------------------------------
        // Populate the fields as well as the validation message for display
        //------------------------------------------------------------------

        if (tMsg.length() > 0)
            request.setAttribute( "", tMsg.toString());
        // Runs in both outcomes; after a failure the form shows the stored settings, because the
        // rejected input never reached the providers.
        populateAttributes();        
    }

    
    /**
     * Handles one request to the settings page and always reports it handled by returning true.
     */
    @Override
    public boolean process() {
        super.process();
        putMessage(unnamed.b.g(""));

        putTable(new String[] [] {
            {   "",  unnamed.b.g("") },
            {   unnamed.b.g(""), unnamed.b.g("")},
            {   unnamed.b.g(""),  unnamed.b.g("") }});

        //-----------------------------------------------------------------
        // This page requires a level of at least 3
        //-----------------------------------------------------------------

        if (LicenseLimits.getInstance().getLevel() < 3) {
            // Returning here skips action dispatch, so neither saving nor exporting is possible
            // below level 3.
            redirectTo(unnamed.b.g(""));
            return true;
        }

        //-----------------------------------------------------------------
        // Check what action needs to be taken
        //-----------------------------------------------------------------

        String tAction = request.getParameter(unnamed.b.g(""));
        // A missing or unrecognized action parameter falls through to populateAttributes, which
        // just displays the current settings.
        if (tAction != null && tAction.equals(unnamed.b.g(""))) {
            saveSettings();
        } else if (tAction != null && tAction.equals(unnamed.b.g(""))) {
            exportReport();
        } else {
            populateAttributes();
        }
        return true;
    }

    /***********************************************************************
     *  
     * Scans a generated test file with every enabled scanner and writes
     * a summary of the results to the response.
     */
    private void exportReport() {

        // ClamAV is kept as a plain ScanProvider here, since only isEnabled and scan are needed.
        ScanProvider tClam = AntivirusManager.getInstance().getProviderByType(1);
        CommandLineProvider tCmd = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
        IcapProvider tIcap = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);

        StringBuffer tApt = new StringBuffer();

        // The scanners are run against this temp file, whose content is a freshly created
        // SocketRequest token.
        File tFile = TempFileManager.getInstance().createTempFileWithSuffix(unnamed.b.g(""), true, unnamed.b.g(""));
        FileUtils.writeFile(tFile, SocketRequest.createToken());

        //-----------------------------------------------------------------
        // Header Information 
        //-----------------------------------------------------------------

        final String tReportTemplateHeader = unnamed.b.g("");
        String tReportTemplateFooter = unnamed.b.g("");

        //-----------------------------------------------------------------
        // Scan the test file with clam
        //-----------------------------------------------------------------
        
        if (tClam.isEnabled()) {
            // Each enabled scanner adds one entry: an infected verdict gets a fixed text, and any
            // other verdict gets a text wrapped around the scanner's error message.
            ScanResult sr = tClam.scan(tFile);
            if (sr.isInfected())
                tApt.append( unnamed.b.g("") );
            else
                tApt.append( unnamed.b.g("") ).append( sr.getErrorMessage() ).append( unnamed.b.g("") );
        }

        //-----------------------------------------------------------------
        // Scan the test file with the command line scanner
        //-----------------------------------------------------------------

        if (tCmd.isEnabled()) {
            ScanResult sr = tCmd.scan(tFile);
            if (sr.isInfected())
                tApt.append( unnamed.b.g("") );
            else
                tApt.append( unnamed.b.g("") ).append( sr.getErrorMessage() ).append( unnamed.b.g("") );
        }

        //-----------------------------------------------------------------
        // Scan virus using ICAP 
        //-----------------------------------------------------------------

        if (tIcap.isEnabled()) {
            ScanResult sr = tIcap.scan(tFile);
            if (sr.isInfected())
                tApt.append( unnamed.b.g("") );
            else
                tApt.append( unnamed.b.g("") ).append( sr.getErrorMessage() ).append( unnamed.b.g("") );
        }

        //-----------------------------------------------------------------
        // Bulid the string to be exported 
        //-----------------------------------------------------------------

        String s = null;
        // An empty buffer means no scanner was enabled, so a single fixed text is sent without
        // header and footer; with only ICAP enabled, its one entry is wrapped in both.
        if (tApt.length() == 0) 
            s = unnamed.b.g("");
        else 
            s = tReportTemplateHeader + tApt.toString() + tReportTemplateFooter;

        try {
            ServletOutputStream os = response.getOutputStream();
            // getBytes uses the platform default charset.
            os.write(s.getBytes());
            // Closing the stream finishes the response body; populateAttributes and its redirect
            // are not run on this path.
            os.close();
        } catch (IOException ex) {
            // Write failures are logged at level 40000 with the exception message and are not
            // rethrown.
            LoggingFW.log(40000, this, unnamed.b.g("") + ex.getMessage());          
        }
    }
    
    /***********************************************************************
     * 
     * Populates the anti-virus settings into the request attribute. This 
     * will include the current settings as well. 
     * 
     */
    private void populateAttributes() {

        // Each provider is null-checked below, so its attributes are simply omitted when the
        // manager returns none for a type.
        ClamAvScanner tClam = (ClamAvScanner) AntivirusManager.getInstance().getProviderByType(1);
        CommandLineProvider tCmd = (CommandLineProvider) AntivirusManager.getInstance().getProviderByType(3);
        IcapProvider tIcap = (IcapProvider) AntivirusManager.getInstance().getProviderByType(2);

        // Becomes true if any existing provider is enabled: ClamAV sets it directly, and the later
        // two only overwrite it while it is still false.
        boolean tIsAnyEnabled = false;
       
        //----------------------------------------------------------------
        // ClamAv 
        //----------------------------------------------------------------

        if (tClam != null) {
            // String concatenation turns booleans and ports into text such as true, false or 3310.
            request.setAttribute( unnamed.b.g(""), tClam.isEnabled() + "");
            request.setAttribute( unnamed.b.g(""), tClam.getHostName() );
            request.setAttribute( unnamed.b.g(""), tClam.getPort() + "" );       
            tIsAnyEnabled = tClam.isEnabled();
        }

        //----------------------------------------------------------------
        // Command Line 
        //----------------------------------------------------------------

        if (tCmd != null) {
            request.setAttribute( unnamed.b.g(""), tCmd.isEnabled() + "");
            request.setAttribute( unnamed.b.g(""), tCmd.getVendorName() );
            // Concatenation turns a null path or regex into the text null, whereas the vendor name
            // is stored as returned.
            request.setAttribute( unnamed.b.g(""), tCmd.getScannerPath() + "" );
            request.setAttribute( unnamed.b.g(""), tCmd.getResultRegex() + "" );

            // The arguments are joined with CRLF so each one appears on its own line in the form.
            String s = FileUtils.join(tCmd.getArguments(), "\r\n");
            request.setAttribute( unnamed.b.g(""), s );

            if (!tIsAnyEnabled)
                tIsAnyEnabled = tCmd.isEnabled();
        }

        //----------------------------------------------------------------
        // ICAP 
        //----------------------------------------------------------------

        if (tIcap != null) {
            request.setAttribute( unnamed.b.g(""), tIcap.isEnabled() + "");
            request.setAttribute( unnamed.b.g(""), tIcap.getServiceName() );
            request.setAttribute( unnamed.b.g(""), tIcap.getHost() );
            request.setAttribute( unnamed.b.g(""), tIcap.getPort() + "" );       
            if (!tIsAnyEnabled)
                tIsAnyEnabled = tIcap.isEnabled();
        }

        //----------------------------------------------------------------
        // Max Size of the file to scan
        //----------------------------------------------------------------

        request.setAttribute( "", AntivirusManager.getInstance().getMaxScanSize());

        //----------------------------------------------------------------
        // Instructions on whether to delete the infected file or not
        //----------------------------------------------------------------

        request.setAttribute( unnamed.b.g(""), AntivirusManager.getInstance().isDeleteInfected() + "");

        //----------------------------------------------------------------
        // Is any Anti virus scanner enabled?
        //----------------------------------------------------------------

        request.setAttribute( unnamed.b.g(""), tIsAnyEnabled + "");

        //----------------------------------------------------------------
        // Redirect to the page
        //----------------------------------------------------------------

        redirectTo(unnamed.b.g(""));
    }

}
