/*
 * Returns a user's backup profile as XML. handle() first runs the request tracker check and the
 * credential lookup. It then accepts only a file name with no '/' or '\' that ends in one of the
 * two profile suffixes, and sends that file from the user's repository folder when it exists. A
 * non-empty regex match in the file's text is passed to displayXML as a second argument. When the
 * file is missing and the client asked for generation, buildProfileXml builds a profile from the
 * entries of the matching profile folder.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.regex.MatchBounds;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.ReportSender;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class FetchProfileXml extends BaseRequestHandler {

	/**
	 * Searches the text with the configured regular expression and
	 * returns the second group of its first match.
	 * 
	 * @param line the text to search
	 * @return the matched group, or an empty string if nothing matched
	 */
	private String extractGroupMatch(String line) {
		RegexSearchParam parms[] = new RegexSearchParam[1];
		MatchBounds results = new MatchBounds();
		parms[0] = new RegexSearchParam();
		// Group 2 of the first match is requested; results.getStart() is checked below, and a
		// negative start gives an empty string.
		parms[0].setGroupNumber(2);
		parms[0].setInstanceNumber(1);
		parms[0].setRegexString(StringDecoder.decode(""));
		line = RegexUtils.extractParams(line, parms, results);
		if (results.getStart() >= 0) return line;    		
		return "";
	}
	
	/**
	 * Builds a profile XML listing the entries of the given profile folder
	 * 
	 * @param profileDir the profile folder
	 * @param label the profile name
	 * @return the generated XML
	 */
	private String buildProfileXml(File profileDir, String label, DefaultUserHolder holder) {
		// Each child becomes one entry: a folder is given its own name in the first two fields,
		// while a plain file gets empty strings after its name.
		BackupProfile profile = new BackupProfile(null);
		File[] files = profileDir.listFiles();
		if (files != null) {			
			FolderEntry bl;
			for (int i=0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					bl = new FolderEntry(files[i].getName(), files[i].getName(), "");
				} else {
					bl = new FolderEntry(files[i].getName(), "", "");
				}
				List entries = profile.getEntries();
				entries.add(bl);
			}
		}
		
    	ReadOnlyFlag readOnly = new ReadOnlyFlag(holder, label);
    	// A random 10-character header is set before toXml and cleared from BackupProfile once the
    	// XML text exists, so toXml runs between setHeader and clearHeader.
    	String header = CommonUtil.randomAlphanumeric(10);
    	profile.setHeader(header);
    	
    	// Flag value 2 is set only when ReadOnlyFlag reports the profile as read-only for this
    	// user.
    	if (readOnly.isReadOnly()) profile.setFlags(2);
    	profile.setIncludeHidden(false);
    	
    	String xml = profile.toXml();
    	BackupProfile.clearHeader(header);
		return xml;
	}
	
	@Override
	public boolean handle() {
		String login = request.getParameter("uid");
		String password = request.getParameter("");
		String xmlFile = request.getParameter(StringDecoder.decode(""));
		boolean generateXmlIfMissing = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		// A missing password is replaced by a decoded default before the tracker and credential
		// checks.
		if (password==null) password=StringDecoder.decode("");		
		if (RequestTracker.getInstance().checkHandlers(request, login, password)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			this.displayText(StringDecoder.decode(""));
			return true;
		}
		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, password); 
		if (holder == null) {
        	displayText(StringDecoder.decode(""));    	
        	RequestTracker.getInstance().logAccess(request, login, password, false);
        	return true;
        }

		// validName accepts a name ending in either EXTENSION or PROFILE_SUFFIX.
		boolean validName = xmlFile.endsWith(BackupProfile.EXTENSION) || xmlFile.endsWith(BackupProfile.PROFILE_SUFFIX);			
        if (xmlFile.indexOf('/') < 0 &&  xmlFile.indexOf('\\') < 0 && validName) {
        	// The label is the name minus its last EXTENSION.length() characters, whichever suffix
        	// matched; for example, a 12-character name with a 4-character EXTENSION gives an
        	// 8-character label.
        	String label = xmlFile.substring(0, xmlFile.length() - BackupProfile.EXTENSION.length());
        	File xmlActual = new File(holder.getFullRepositoryPath(), xmlFile);
        	LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + xmlActual.getAbsolutePath());
        	if (xmlActual.exists() == true) {
        		// Any failure while reading or sending is logged with the file path and message,
        		// and a short error text is returned instead.
        		try {        			
        			String content = CommonUtil.readFileText(xmlActual);
        			String aliasName;
        			if ((aliasName = extractGroupMatch(content)) != null && aliasName.length() > 0) {
        				displayXML(content, aliasName);
        			} else {
        				displayXML(content);
        			}
        		} catch (Throwable th) {
        			LoggingFW.log(40000, this, StringDecoder.decode("") + xmlActual.getAbsolutePath() + StringDecoder.decode("") + th.getMessage());
        			displayText(StringDecoder.decode(""));
				}
        	} else {
        		// A null profile folder, or a request that did not ask for generation, leads to an
        		// error text rather than generated XML.
        		File folder = holder.getProfileFolder(label);
        		if (generateXmlIfMissing && folder != null) {
        			String xml = buildProfileXml(folder, label, holder);
        			displayXML(xml);
        		} else {
        			displayText(StringDecoder.decode(""));        			
        		}
        	}
        } else {
        	// A name with a separator or the wrong suffix gets an error text and is reported to
        	// ReportSender with the user's full name, login and requested name.
        	displayText(StringDecoder.decode(""));
    		ReportSender.getInstance().logEvent(request, 2, StringDecoder.decode("") + holder.getFullName() + StringDecoder.decode("") + login + StringDecoder.decode("") + xmlFile, login);
        }
		return true;
	}
}
