/*
 * Turns file events from HandlerRegistry into an e-mail report to the administrator. The single
 * instance registers itself as a handler when getInstance first creates it. handle drops events
 * below license level 3 and maps caller ids 1 and 2 to the two report kinds. sendReport then fills
 * a subject from settings and a body from a template file, using session attributes, the client
 * address and the file list, and sends it through EmailSender.
 */
package com.velronia.wefmanager.auth;

import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.events.FileHandler;
import com.velronia.wefmanager.events.HandlerRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReportSender implements FileHandler {

	/**
	 * Created on the first getInstance call; creating it also registers the handler.
	 */
	private static ReportSender instance = null;

	@Override
	public void handle(HttpServletRequest request, List<File> files, int callerId, String sharedFolder, int status, Object callerProps, String url) {
		if (LicenseLimits.getInstance().getLevel() < 3)
			return;

		// Caller id 1 sends the report with isD2D true and id 2 the other kind; any other id sends
		// nothing.
		if(callerId == 1) {
			sendReport(request, files, sharedFolder, true, url);

		} else if(callerId == 2) {
			sendReport(request, files, sharedFolder, false, url);
		}
	}
	
	/**
	 * Looks for the template file. If it cannot be read, creates one 
	 * from default values.
	 * 
	 * @param request
	 * @param files
	 * @param sharedFolder
	 * @param isD2D 
	 * @return
	 */
	private String readOrCreateTemplate(HttpServletRequest request, List<File> files, String sharedFolder, boolean isD2D) {
		File file = null;
		// isD2D picks which of two template files under the home directory is used.
		if (isD2D)
			file = new File(ServerConfig.getInstance().getHomeDirectoryPath(), unnamed.b.g(""));
		else
			file = new File(ServerConfig.getInstance().getHomeDirectoryPath(), unnamed.b.g(""));
		
		FileStore.getInstance().ensureFile(file, unnamed.b.g(""));
		if(file.exists()) {
			try {
				// A readable template is returned as it is; a read error is logged and falls
				// through to the default text.
				return FileUtils.readFile(file, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.b.g("") + file.getAbsolutePath() + unnamed.b.g("") + e.getMessage());
			}
		}

		// File missing or unreadable. Hence using default text
		String def = unnamed.b.g("")
			+ (isD2D ? unnamed.b.g("") : unnamed.b.g(""))
			+ unnamed.b.g("")
			+ unnamed.b.g("")
			+ unnamed.b.g("") + unnamed.b.g("") + unnamed.b.g("")
			+ unnamed.b.g("") + unnamed.b.g("") + unnamed.b.g("")
			+ unnamed.b.g("");
		
		// The default is written to the template file so later reports can read it, and it is
		// returned without being read again.
		FileUtils.writeFile(file, def, "");
		return def;
	}

	/**
	 * Sends manager notification report over email
	 * 
	 * @param request
	 * @param files
	 * @param sharedFolder
	 * @param isD2D
	 */
	private void sendReport(HttpServletRequest request, List<File> files, String sharedFolder, boolean isD2D, String url) {
		String adminEmail = SettingsRegistry.getInstance().getString(unnamed.b.g(""));
		// Without an administrator address no report is built at all.
		if (adminEmail == null || adminEmail.trim().length() == 0)
			return;
		
		//
		// Read email subject template from settings
		//
		String emailSubject = SettingsRegistry.getInstance().getValueOr(unnamed.b.g(""), unnamed.b.g(""));
		
		//
		// Replace variables with values
		//
		emailSubject = FileUtils.replace(emailSubject, unnamed.b.g(""), 
				(isD2D ? unnamed.b.g("") : unnamed.b.g("")), true);
		// These replacements use the sharedFolder argument as passed in, before the principal
		// lookup below may overwrite it for the body.
		emailSubject = FileUtils.replace(emailSubject, unnamed.b.g(""), sharedFolder, true);
		emailSubject = FileUtils.replace(emailSubject, unnamed.b.g(""), ClientAddressResolver.getClientAddress(request), true);

		StringBuffer sbFileNames = new StringBuffer();
		String sourceFolder = "";
		long totalSize = 0;
		// Joins file names with a separator, sums their sizes and keeps the parent folder of the
		// last file. For files of 100 and 250 bytes the total is 350; an empty list leaves the
		// names and the folder empty and the size 0.
		for(int i = 0; i < files.size(); i++) {
			if (sbFileNames.length() == 0)
				sbFileNames.append(((File)files.get(i)).getName());
			else {
				sbFileNames.append(unnamed.b.g("")).append(((File)files.get(i)).getName());
			}
			sourceFolder = ((File)files.get(i)).getParentFile().getAbsolutePath();
			totalSize += ((File)files.get(i)).length();
		}

		String emailBodyOriginal = readOrCreateTemplate(request, files, sharedFolder, isD2D);

		String operator = "";
		String sharedFolderFull = "";
		Hashtable mapValues = new Hashtable();
		String prinId = (String)request.getSession().getAttribute("");
		// A known principal replaces sharedFolder with a text built from its domain and supplies
		// the operator and the full folder name.
		if(prinId != null) {
			var userProps = FileStore.getInstance().findPrincipal(prinId);
			if(userProps != null) {
				if (userProps.getDomain().equals(""))
					sharedFolder = unnamed.b.g("");
				else
					sharedFolder = unnamed.b.g("") + userProps.getDomain();
				
				operator = userProps.getOperatorName();
				sharedFolderFull = userProps.getFullFolderName();
			}
		}
		
		String sessionFolder = (String)request.getSession().getAttribute("");
		// A session folder that differs from the full folder replaces it when the full folder is
		// empty or equals one fixed value; otherwise the session folder is put in front of it.
		if(sessionFolder != null && !sessionFolder.equalsIgnoreCase(sharedFolderFull)) {
			if (sharedFolderFull.isEmpty() || sharedFolderFull.equalsIgnoreCase(unnamed.b.g("")))
				sharedFolderFull = sessionFolder;
			else
				sharedFolderFull = sessionFolder + unnamed.b.g("") + sharedFolderFull;
		}
		
		String wefUserName;
		// A user name in the session overrides the principal's operator name.
		if((wefUserName = (String)request.getSession().getAttribute("")) != null)
			operator = wefUserName;
		
		String loginUserName = "";
		String sessionLoginName;
		if((sessionLoginName = (String)request.getSession().getAttribute("")) != null)
			loginUserName = sessionLoginName;
		
		// A blank shared folder gives an empty value in the map.
		if(sharedFolder != null && sharedFolder.trim().length() != 0) { 
			if(sharedFolder.equalsIgnoreCase(""))
				mapValues.put("", unnamed.b.g(""));
			else
				mapValues.put("", sharedFolder);
		} else {
			mapValues.put("", "");
		}
		
		mapValues.put("", sbFileNames.toString());
		String clientInfo;
		String webHost = System.getProperty("", "");
		// Only when the system property matches does a non-empty request header, sanitized, stand
		// for the client; otherwise the resolved client address is used.
		if(webHost.equals(unnamed.b.g(""))) {
			if((clientInfo = request.getHeader(unnamed.b.g(""))) != null && clientInfo.length() != 0)
				clientInfo = FileUtils.sanitize(clientInfo, true);
			else
				clientInfo = ClientAddressResolver.getClientAddress(request);
		} else {
			clientInfo = ClientAddressResolver.getClientAddress(request);
		}		
		mapValues.put(unnamed.b.g(""), operator);
		mapValues.put(unnamed.b.g(""), sharedFolderFull);
		mapValues.put(unnamed.b.g(""), loginUserName);
		mapValues.put(unnamed.b.g(""), clientInfo);
		mapValues.put("", sourceFolder);
		mapValues.put(unnamed.b.g(""), FileUtils.formatSize(totalSize));
		
		// Fills the placeholders in the template from mapValues.
		String emailBody = FileUtils.replaceVariables(emailBodyOriginal, mapValues);
		
		// The URL is added only when it is not blank.
		if(url != null && url.trim().length() > 0)
			emailBody += unnamed.b.g("") + url;
		
		int status = new EmailSender().sendToAdminOnce(adminEmail, emailSubject, emailBody);
		
		// Only status 3 is logged; other results are not acted on.
		if (status == 3) { 
			LoggingFW.log(40000, this, unnamed.b.g(""));
		}
	}


	/**
	 * Private, so instances come only from getInstance, which ties registration to first use.
	 */
	private ReportSender() {
		HandlerRegistry.getInstance().addHandler(this);
	}
	
	public static ReportSender getInstance()
	{
		if (instance == null)
		{
			instance = new ReportSender();
		}

		return instance;
	}
	
}
