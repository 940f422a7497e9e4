package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchBounds;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.ReadOnlyFlag;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Returns a user's backup profile as XML, either from the stored file or built from the profile folder.
 */
public class FetchProfileXml extends PageHandler {

	@Override
	public boolean handle() {
		
		String login			= request.getParameter( "uid" );
		String passwordMD5		= request.getParameter( "" );
		String profileID		= request.getParameter(StringDecoder.decode(""));	
		boolean bGenerate		= request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
        if (passwordMD5 == null) passwordMD5=StringDecoder.decode("");
				
        // Turn away the request if the tracker does not accept it
        if (RequestTracker.getInstance().tryHandle(request, login, passwordMD5)) {
        	LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
        	displayText(StringDecoder.decode(""));
        	return true;
        }
	
		// Create a user holder, which will be used to get user's repository folder
		DefaultUserHolder	uh	= UserManagerFactory.getInstance().createUserManager().fetchUserHolder( login, passwordMD5 );
		if (uh == null) {
			displayText(StringDecoder.decode(""));
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			return true;
		}
		
		// Profile ID must end with one of the profile file suffixes
		boolean validRequest = true;
		if (profileID.endsWith(BackupProfile.FILE_SUFFIX) || profileID.endsWith(BackupProfile.ALT_FILE_SUFFIX) ) {
			// and should not have any sneaky path separators!
			if (profileID.indexOf('/') >= 0 || profileID.indexOf('\\') >= 0) validRequest = false;
		}
		else 
			validRequest = false;
		
		if (!validRequest) {
			displayText(StringDecoder.decode(""));
			AlertNotifier.getInstance().notifyType(request, 2, StringDecoder.decode("") + uh.getFullName() + StringDecoder.decode("") + login + StringDecoder.decode("") + profileID, login);
			return true;
		}
			
		// Profile name without the suffix
		String profileName = profileID.substring(0, profileID.length() - BackupProfile.FILE_SUFFIX.length());
		
		File f = new File(uh.getFullRepositoryPath(), profileID);		
	
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + f.getAbsolutePath());
		if (f.exists()) {
			try {
				String profileXML = FileUtil.readFile(f, "");
				String groupValue = extractRegexGroup(profileXML);
				if (groupValue != null && groupValue.length() > 0) {
					displayXML(profileXML, groupValue); // Return the profile XML as is!
				}
				else displayXML( profileXML ); // Return the profile as is
			}
			catch (Throwable t) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+f.getAbsolutePath() + StringDecoder.decode("") + t.getMessage());
				displayText( StringDecoder.decode("") );
			}
		}
		else { // Profile does not exist, build a profile out of the input! 
			
			File folder = uh.getProfileFolder( profileName );
			
			if (bGenerate && folder != null) {
				
				String xmlString = buildProfileXml(folder, profileName, uh);
				displayXML(xmlString);
			}
			else {
				displayText( StringDecoder.decode("") );
			}
		}		
		return true;
	}

	
	/**
	 * Build the XML text on-the-fly based on the project directory structure
	 * @param folder
	 * @param newProfileName
	 * @param uh_
	 * @return 
	 */
	private String buildProfileXml(File folder, String newProfileName, DefaultUserHolder uh_) {		
		
		BackupProfile profile = new BackupProfile(null);

		File files[] = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				BackupFolder bfolder = null;
				if (files[i].isDirectory()) {
					bfolder = new BackupFolder(files[i].getName(), files[i].getName(), "");
				}
				else {
					bfolder = new BackupFolder(files[i].getName(), "", "");
				}
				profile.getFolders().add(bfolder);
			}
		}

		ReadOnlyFlag rof = new ReadOnlyFlag(uh_, newProfileName);
		
		String dup = FileUtil.randomString( 10 );		
		profile.setUniqueKey(dup);
		
		if ( rof.isReadOnly() ) profile.setFlag(2);
		
		profile.setEnabled( false );
		String returnValue  = profile.toXml();
		BackupProfile.releaseUniqueKey(dup);

		return returnValue;
	}
	
	
	
	/**
	 * Returns group 2 of the first regex match in the text. If not found returns an empty string
	 * @param xmlString
	 * @return
	 */
	private String extractRegexGroup (String xmlString) {
		String returnValue = null;
		RegexSearchParam[] params = new RegexSearchParam[1];
		MatchBounds result = new MatchBounds();
		params[0] = new RegexSearchParam();
		params[0].setGroupNumber(2);
		params[0].setInstanceNumber(1);
		params[0].setRegexString( StringDecoder.decode("") );		
		returnValue = RegexUtils.search( xmlString, params, result );
		if (result.getStart() >= 0) return returnValue;
		else return "";
	}
}
