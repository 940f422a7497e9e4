package com.velronia.wefmanager.util;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ServiceHolder;
import com.velronia.wefmanager.hook.Hook;
import com.velronia.wefmanager.hook.HookDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReportNotifier implements Hook {

	private static ReportNotifier instance = null;
	
	private ReportNotifier() {
		// register to receive notification via the Hook method
		HookDispatcher.getInstance().register(this);
	}
	
	public static ReportNotifier getInstance() {
		if ( instance == null ) {
			instance = new ReportNotifier();
		}
		
		return instance;
	}
	
	private String buildReportFile( HttpServletRequest request, List<File> files, String instruction, boolean toDownload) {

		//which report to build
		File reportFile = null;
		if ( toDownload) {
			reportFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.d(""));
		} else {
			reportFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.d(""));
		}
		
		// Write the report first
		DiagnosticsReport.getInstance().writeTo(reportFile, unnamed.I.d(""));

		// Then read it back in and send
		if ( reportFile.exists()) {
			try {
				return FileUtils.readFile(reportFile, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.I.d("") + reportFile.getAbsolutePath() + unnamed.I.d("") + e.getMessage());
			}
		} 
			
			// Fall back to a default report
			String instText = toDownload ? unnamed.I.d(""): unnamed.I.d("");
			String content = unnamed.I.d("") +
        instText +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("") +
        unnamed.I.d("");

		FileUtils.writeFile(reportFile, content, "");
		return content;
	}

	
	
	@Override
	public void process(HttpServletRequest request, List<File> triggeringFiles, int type, String extraAction, int bytes, Object additionalInfo, String additionalFormatting) {
		if( LicBean.getInstance().getLicType() < 3 ) { 
			// only for license types 3 and up
			return;
		}
		
		
		if ( type == 1) {
			sendReport( request, triggeringFiles, extraAction, true, additionalFormatting);
		} else if ( type == 2) {
			sendReport( request, triggeringFiles, extraAction, false, additionalFormatting);
		}
	}
	
	

	private void sendReport( HttpServletRequest request, List<File> triggeringFiles, String extraAction, boolean toDownload, String addFormat) {
		String reportRecipient = AppConfig.getInstance().getStringValue(unnamed.I.d(""));
		if ( reportRecipient == null || reportRecipient.trim().length() == 0) {
			// then don't send emails
			return;
		}
		
		String content = AppConfig.getInstance().getStringValue( unnamed.I.d(""), unnamed.I.d(""));
		String action = toDownload ? unnamed.I.d("") : unnamed.I.d("");
		
		content = FileUtils.replaceText(content, unnamed.I.d(""), action, true);
		content = FileUtils.replaceText(content, unnamed.I.d(""), extraAction, true);
		String ip = ClientIpResolver.getClientAddress(request);
		content = FileUtils.replaceText(content, unnamed.I.d(""), ip, true);
		
		String subject;
        String removeMe = "";
		StringBuffer filesModifiedWrite = new StringBuffer();
		long totalSize = 0;
		for ( int i = 0; i < triggeringFiles.size(); i++) {
			if ( filesModifiedWrite.length() == 0) {
				filesModifiedWrite.append( triggeringFiles.get(i).getName());
			} else {
				filesModifiedWrite.append("").append( triggeringFiles.get(i).getName());
			}
			removeMe = triggeringFiles.get(i).getParentFile().getAbsolutePath();
			totalSize += triggeringFiles.get(i).length();
		}
		
		
		// Build the report file - this file needs to be added to the attachment list
		String reportFileContent = buildReportFile(request, triggeringFiles, extraAction, toDownload);


		// try to get the user and role from the session holder
		String user = "", role = "";
		
		Hashtable<String, String> values = new Hashtable<String, String>();
		
		String sessionId = (String) request.getSession().getAttribute("");
		if ( sessionId != null) {
			ServiceHolder holder = DiagnosticsReport.getInstance().getSessionHolder(sessionId);
			if ( holder != null ) {
				if ( holder.getDisplayName().equals("") ) {
					extraAction = unnamed.I.d("");
				} else {
				    extraAction = unnamed.I.d("") + holder.getDisplayName();
				}
				user = holder.getUser();
				role = holder.getRole();
			}
		}
		

		// check if the user is set as a session attribute
		String instUser = (String) request.getSession().getAttribute("");
		if ( instUser != null ) {
			user = instUser;
		}
		
		// check whether role is available as a session attribute
		String reqRole = (String) request.getSession().getAttribute("");
		// if this value is available then append it to existing roles
		if ( reqRole != null ) {
			// just to be safe make sure we are not appending a role that is already in the list
			if ( !reqRole.equalsIgnoreCase(role) ) {
				if ( role.isEmpty() || role.equalsIgnoreCase(unnamed.I.d(""))) {
					role = reqRole;
				} else {
					role = reqRole + unnamed.I.d("") + role;
				}
			}
		}
		
		String sessionValue = "";
		String reqSessionValue = (String) request.getSession().getAttribute("");
		if ( reqSessionValue != null ) {
			sessionValue = reqSessionValue;
		}

		// When action is not available put an empty value
		if ( extraAction == null || extraAction.trim().length() == 0) {
			values.put("", "");
		} else if ( extraAction.equalsIgnoreCase("")) {
			values.put("", unnamed.I.d(""));
		} else {
			values.put("", extraAction);
		}
		values.put("", filesModifiedWrite.toString());
		

		String clientAddress = "";
		if ( System.getProperty("", "").equals(unnamed.I.d("")) ) {
			// check for proxy header
			clientAddress = request.getHeader(unnamed.I.d(""));
		    if ( clientAddress != null && clientAddress.length() != 0) {
		    	clientAddress = FileUtils.normalizeValue(clientAddress, true);
            } else {
            	clientAddress = ClientIpResolver.getClientAddress(request);
            }
     	} else {
    	  clientAddress = ClientIpResolver.getClientAddress(request);
    	 }

		values.put( unnamed.I.d(""), user);
		values.put( unnamed.I.d(""), role);
		values.put( unnamed.I.d(""), sessionValue);
		
		values.put( unnamed.I.d(""), clientAddress);
		values.put("", removeMe);
		values.put(unnamed.I.d(""), FileUtils.formatSize(totalSize));
		
		
		subject = FileUtils.fillTemplate(reportFileContent, values);
		
		if ( addFormat != null && addFormat.trim().length() > 0 ) {
			// sometimes additional formatting may be passed in
			subject = subject + unnamed.I.d("") + addFormat;
		}
		
		int retVal = new MailSender().send(reportRecipient, content, subject);
		if ( retVal == 3) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
		}
	}
}
