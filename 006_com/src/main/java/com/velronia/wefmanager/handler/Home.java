package com.velronia.wefmanager.handler;

import com.velronia.commons.util.Bits;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.WebAppRestorer;
import com.velronia.wefmanager.util.TrialFuse;

import java.io.File;

import unnamed.StringDecoder;
import unnamed.StringResolver;

/**
 * Home Handler. Routes the user to the start page matching their privileges.
 */
public class Home extends BaseRequestHandler
{
	private void deleteConfigFile()
	{
		String fileName = StringResolver.resolve(StringDecoder.decode(""));
		new File(fileName).delete();
		Brander.getInstance().init( true );
	}

	private boolean redirectIfPasswordExpired()
	{
		String userId = worker.getCurrentUserName();
		String password = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(userId, true);	// Get the existing password
		if ( password.equals("") || password.equals("") )								// If this is the first time it's getting set
			return false;

		long lastModifiedDate = com.velronia.sradef.config.SecurityManager.getInstance().getLastModifiedDateForPassword(userId);

		boolean forceChange = ( lastModifiedDate == 1L );

		if ( lastModifiedDate <= 0)		// Cannot be zero or negative
			return false;

		if ( OAuthConfig.getInstance().isEnabled())
			return false;

		// If this is past date then redirect
		int validForDays = AppConfig.getInstance().getIntValue("", 0);
		if ( !forceChange && validForDays <= 0 )		// forceChange == false and validForDays <= 0; So the password does NOT expire
			return false;

		// Not yet past the expiry date
		if (  !forceChange && (lastModifiedDate + ( 86400000L * validForDays )) >= System.currentTimeMillis())
			return false;

		sendRedirect( getConnectingUrlWithPath() + StringDecoder.decode(""));
		return true;
	}

	@Override
	public boolean handle()
	{
		/*
		 * 				== TRIAL MARKER ==
		 */
		TrialFuse marker = new TrialFuse();

		/*
		 * 				== Check and see if a restore is pending ==
		 */
		if ( WebAppRestorer.getInstance().hasPendingUpdate())
			WebAppRestorer.getInstance().restoreFiles(false);	// Let's try to fix this automatically

		if ( WebAppRestorer.getInstance().hasPendingUpdate())	// That didn't work, display an error message to the user
		{
			String WF_HOME = StringResolver.resolve(StringDecoder.decode(""));
			displayError(StringDecoder.decode(""), WF_HOME);
			return true;
		}

		/*
		 * 				== Check and see if we have a valid user signed in with appropriate privileges ==
		 */
		if (  worker.getAuthorizationLevel() == AdminWorker.AL_NOT_LOGGED_IN)		// if the user has NOT signed in
		{
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		if ( redirectIfPasswordExpired())
		    return true;

		/*
		 * 				== And now let's route the user to the correct page ==
		 */
        if (  worker.getAuthorizationLevel() == 2 )		// If the user is global administrator
        {
        	String sk = AppConfig.getInstance().getStringValue(StringResolver.resolve(StringDecoder.decode("")), "");
        	String filePk = AppConfig.getInstance().getStringValue(StringResolver.resolve(StringDecoder.decode("")), "");
        	RenewalManager lr = new RenewalManager();
        	int downloads = lr.getUserCount();
        	LicenseChecker lm2 = new LicenseChecker();
        	int keyValid = lm2.checkLicense(sk, filePk, downloads);
        	if ( sk == null || sk.trim().length() == 0 || keyValid == 0 )				// User has not yet put in the key, or key is invalid
        		dispatchToJsp(StringDecoder.decode(""));
        	else
        	{
        		dispatchToJsp(StringDecoder.decode(""));
        	}
			if (  keyValid < 2 )
				deleteConfigFile();

        	return true;
        }
        else if ( ( worker.getAuthorizationLevel() & 1 ) == 1 )		// If the user is local administrator
		{
        	boolean configNoticeNeeded = !( AppConfig.getInstance().isConfigured( "" ) &&
        			!AppConfig.getInstance().getBooleanValue( "" ) );
        	boolean userDirSetupIncomplete = Bits.containsBits( AppConfig.getInstance().getLongValue("", 0L ), 256L );
        	if ( userDirSetupIncomplete && !UserFlagsManager.getInstance().isFlagUp(worker.getCurrentUserName(), 2L) )
        		dispatchToJsp(StringDecoder.decode(""));
        	else if ( configNoticeNeeded && !UserFlagsManager.getInstance().isFlagUp(worker.getCurrentUserName(), 1L))
        		dispatchToJsp(StringDecoder.decode(""));
			else
				dispatchToJsp(StringDecoder.decode(""));
		}
		else // At this point the user is some sort of user
			dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
