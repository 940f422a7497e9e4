package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.HashUtil;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.syncrify.client.DelimitedRecord;
import com.velronia.syncrify.util.DownloadCounter;
import com.velronia.syncrify.jdbc.DriverLoader;

import java.io.File;

import unnamed.StringDecoder;

/**
 * 
 *	This class is implemented to download the custom Syncrify installer along
 *	with the driver jar files. <p>
 */

public class DownloadCustomInstaller extends FileDownload {

	private File getInstallerFile() {
		return getJarFile(StringDecoder.decode(""));
	}
	
	private void showInstallInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append(worker.getServerUrl());
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		displayText(new DelimitedRecord(sb.toString(), "", StringDecoder.decode("")).toString());
	}

	/**
	 * Returns the named jar from the driver directory, or null if it cannot be made available
	 * @return File object 
	 */
	private File getJarFile(String fileName) {
		Database db = new Database();
		StringBuffer sbPath = new StringBuffer();
		if (db.ensureJarExists(sbPath, fileName)) {
			File fNew = new File(DriverLoader.getDriverDirectory(), fileName);
			return fNew;
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + sbPath.toString());
		}
		return null;
	}

	/**
	 * Returns the alternate installer jar from the driver directory
	 * @return File object 
	 */
	private File getAlternateInstallerFile() {
		return getJarFile(StringDecoder.decode(""));
	}

	@Override
	public boolean handle() {
		String odfile = request.getParameter(StringDecoder.decode(""));
		if (odfile == null) {
			send404();
			return true;
		}

		boolean flagContentLength = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean flagTimeStamp = request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode(""));
		boolean flagSimple = true;  // Return as a simple HTML page or as a download

		File f = null;
		String redirectPage = null;  // Some download types redirect elsewhere when the file is missing instead of returning an error
		if (odfile.equals("")) {
			f = new File(CBrand.CUSTOM_CLIENT_WINDOWS);
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_WINDOWS64);
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_WIN_SERV);
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_WIN_SERV64);
		} else if (odfile.equals("mac")) {
			f = new File(CBrand.CUSTOM_CLIENT_MAC);
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_MAC_SERV);
		} else if (odfile.equals("")) {
			f = new File(CBrand.CUSTOM_CLIENT_LINUX);
		} else if (odfile.equals(StringDecoder.decode(""))) {
			// When this file is missing, the request is redirected instead
			f = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX32);
			redirectPage = StringDecoder.decode("");
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX64);
			redirectPage = StringDecoder.decode("");
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX_MAC);
			redirectPage = StringDecoder.decode("");
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = new File(CBrand.CUSTOM_CLIENT_JAR);
			
			// A custom client jar smaller than 1 MB is treated as missing
			if (f.exists() && f.length() < 1024 * 1024) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
				send404();
				return true;
			}
		} else if (odfile.equals(StringDecoder.decode(""))) {
			// Simple HTML display with installation information
			showInstallInfo();
			return true;
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = getAlternateInstallerFile();
		} else if (odfile.equals(StringDecoder.decode(""))) {
			f = getInstallerFile();
		} else {
			send404();
			return true;
		}

		if (f != null && f.exists()) {
			if (flagContentLength) {
				try {
					String localhash = HashUtil.hashFileWithLog(f);
					displayText(localhash);
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
					send500();
				}
				return true;
			} 
			
			if (flagTimeStamp) {
				long lTimestamp = f.lastModified();
				if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
					lTimestamp = 0;
				}
				displayText("" + lTimestamp);
				return true;
			}

			{
				// Simply serve the file as a download link
				String fName = f.getName();
				
				if (DownloadCounter.getInstance().isLimitReached(fName)) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + f.getName() + StringDecoder.decode(""));
					send503();
					return true;
				}
				
				DownloadCounter.getInstance().incrementDownload(fName);
				try {
					if (!serveFile(f, flagSimple, fName)) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request));
					}
				} catch (Throwable e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage());
				}
				DownloadCounter.getInstance().decrementDownload(fName);
			}
			
		} else {
			// Response code 404 (Not Found)
			if (redirectPage == null) {
				send404();
			} else {
				sendRedirect(redirectPage);
			}
		}

		return true;
	}
}
