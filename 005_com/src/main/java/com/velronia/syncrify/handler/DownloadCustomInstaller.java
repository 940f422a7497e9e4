/*
 * Serves branded client installers chosen by a request parameter, or only their hash or
 * last-modified time. handle maps the parameter to a file from brand constants, or for two choices
 * to a jar resolved through Database in the driver directory; one choice instead prints an info
 * record built from the page host. A missing file gets a redirect when its choice sets one,
 * otherwise a 404. Full downloads go through the shared DownloadCounter keyed by file name: it is
 * checked, then incremented before serving and decremented afterwards, and a reached threshold
 * yields a 503.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.syncrify.client.DelimitedRecord;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.util.DownloadCounter;

import java.io.File;

import unnamed.StringDecoder;

public class DownloadCustomInstaller extends FileDownload {

	/**
	 * Sends a single delimited record whose text embeds the host from getPageUrlHost between
	 * constant pieces; no file is served.
	 */
	private void displayInstallerInfo() {
		StringBuffer sb = new StringBuffer(StringDecoder.xorDecode(""));
		sb.append(getPageUrlHost());
		sb.append(StringDecoder.xorDecode(""));
		displayText(new DelimitedRecord(sb.toString() + StringDecoder.xorDecode(""), "",
				StringDecoder.xorDecode("")).toString());
	}

	private File locateInstallerJar() {
		return resolveInstallerFile(StringDecoder.xorDecode(""));
	}

	private File locateInstallerArchive() {
		return resolveInstallerFile(StringDecoder.xorDecode(""));
	}

	/**
	 * Returns the jar under the driver directory only when ensureJarExists succeeds; otherwise
	 * logs the message collected in error and returns null, which handle turns into a 404 because
	 * these choices set no redirect URL.
	 */
	private File resolveInstallerFile(String jarName) {
		Database db = new Database();
		StringBuffer error = new StringBuffer();
		if (db.ensureJarExists(error, jarName)) {
			return new File(DriverLoader.getDriverDirectory(), jarName);
		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + jarName + StringDecoder.xorDecode("") + error.toString());
			return null;
		}
	}



	/**
	 * Always returns true, so every outcome, including errors, counts as handled once a response
	 * has been sent.
	 */
	@Override
	public boolean handle() {
		String version = request.getParameter(StringDecoder.xorDecode(""));
		if (version == null) {
			send404();
			return true;
		}

		// If only hash value is needed then return that value.
		boolean isHash = (request.getParameter(StringDecoder.xorDecode("")) != null && 
				request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")));
		boolean isLastModified = (request.getParameter("") != null && request.getParameter("").equals(StringDecoder.xorDecode("")));

		// Exactly one branch below sets fileToDownload; only the three branches that set
		// redirectUrl can redirect when their file is absent.
		File fileToDownload = null;
		String redirectUrl = null;
		if (version.equals("")) {
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_WINDOWS);
		} else if (version.equals(StringDecoder.xorDecode(""))){
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_WINDOWS64);
		} else if (version.equals(StringDecoder.xorDecode(""))){
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_WIN_SERV);
		} else if (version.equals(StringDecoder.xorDecode(""))){
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_WIN_SERV64);
		} else if (version.equals("mac")){
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_MAC);
		} else if (version.equals(StringDecoder.xorDecode(""))){
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_MAC_SERV);
		} else if (version.equals("")){ 
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_LINUX);
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX32);
			redirectUrl = StringDecoder.xorDecode("");
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX64);
			redirectUrl = StringDecoder.xorDecode("");
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX_MAC);
			redirectUrl = StringDecoder.xorDecode("");
		} else if (version.equals(StringDecoder.xorDecode(""))) {  // jar installer
			fileToDownload = new File(CBrand.CUSTOM_CLIENT_JAR);

			// If the installer jar file exists but is smaller than 1 MB, do not serve it.
			if (fileToDownload.exists() && fileToDownload.length() < 1024*1024) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + fileToDownload + StringDecoder.xorDecode(""));
				send404();
				return true;
			}
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			// Returns before any file check, so this choice never touches the download counter.
			displayInstallerInfo();
			return true;
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			fileToDownload = locateInstallerArchive();
		} else if (version.equals(StringDecoder.xorDecode(""))) {
			fileToDownload = locateInstallerJar();
		}
		else {
			send404();
			return true;
		}

		// check if we have to redirect this request.
		if (fileToDownload == null || !fileToDownload.exists()){
			if (redirectUrl == null){
				send404();
				return true;	
			} else {
				sendRedirect(redirectUrl);
				return true;
			}
		}
		
		// If only hash value is asked, return that.
		if (isHash){
			try {
				displayText(DigestUtil.hashFile(fileToDownload));
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fileToDownload.getAbsolutePath() + StringDecoder.xorDecode("") + e.getMessage());
				send500();
			}
			return true;
		}

		// If only last modified date is requested, return that.
		if (isLastModified){
			long l = fileToDownload.lastModified();
			// When this system property equals the given value, ignoring case, 0 is reported
			// instead of the real timestamp.
			if (System.getProperty(StringDecoder.xorDecode(""), "").equalsIgnoreCase(StringDecoder.xorDecode(""))){
				l = 0L;
			}

			displayText(l + "");
			return true;
		}
		
		//////////////////////////////////////////////////////////
		// At this point we are sure that we have to send the
		// file to the client's browser.
		//////////////////////////////////////////////////////////
		
		// Check if too many instances are running
		String key = fileToDownload.getName();
		// The threshold is checked before increment, so the count covers downloads of this file
		// name that are still being served.
		if (DownloadCounter.getInstance().isThresholdReached(key)) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + fileToDownload.getName() + StringDecoder.xorDecode(""));
			send503();
			return true;
		}
		
		DownloadCounter.getInstance().increment(key);
		
		boolean isDownloadStarted = false;
		try {
			isDownloadStarted = serveFile(fileToDownload, true, key);
			// A false result means the transfer did not start; the client IP is logged.
			if (!isDownloadStarted) 
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request));
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fileToDownload + StringDecoder.xorDecode("") + e.getMessage());
		}

		// Because the try catches Throwable, this decrement follows both successful and failed
		// serving and keeps the count balanced.
		DownloadCounter.getInstance().decrement(key);

		return true;
	}
}
