package com.velronia.wefmanager.handler;

import com.velronia.commons.util.Bits;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.WebAppRestorer;
import com.velronia.wefmanager.util.TrialMarker;
import com.velronia.wefmanager.z.LicenseRenewal;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Home Handler. Routes the user to the start page matching their privileges.
 */
public class Home extends BaseRequestHandler
{
	private void deleteConfigFile()
	{
		String fileName = FileUtils.resolve(StringDecoder.decode(""));
		new File(fileName).delete();
		Brander.getInstance().init( true );
	}

	private boolean redirectIfPasswordExpired()
	{
		String userId = worker.getUserId();
		String password = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(userId);	// Get the existing password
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
		TrialMarker marker = new TrialMarker();

		/*
		 * 				== Check and see if a restore is pending ==
		 */
		if ( WebAppRestorer.getInstance().hasPendingUpdate())
			WebAppRestorer.getInstance().restoreFiles(false);	// Let's try to fix this automatically

		if ( WebAppRestorer.getInstance().hasPendingUpdate())	// That didn't work, display an error message to the user
		{
			String WF_HOME = FileUtils.resolve(StringDecoder.decode(""));
			displayError(StringDecoder.decode(""), WF_HOME);
			return true;
		}

		/*
		 * 				== Check and see if we have a valid user signed in with appropriate privileges ==
		 */
		if (  worker.needsLogin(request))		// if the user has NOT signed in
		{
			worker.forward(StringDecoder.decode(""), request, response);
			return true;
		}

		if ( redirectIfPasswordExpired())
		    return true;

		/*
		 * 				== And now let's route the user to the correct page ==
		 */
        if (  worker.getPrivileges() == 2 )		// If the user is global administrator
        {
        	String sk = AppConfig.getInstance().getStringValue(FileUtils.resolve(StringDecoder.decode("")), "");
        	String filePk = AppConfig.getInstance().getStringValue(FileUtils.resolve(StringDecoder.decode("")), "");
        	LicenseRenewal lr = new LicenseRenewal();
        	int downloads = lr.getSeatCount();
        	LicenseManager2 lm2 = new LicenseManager2();
        	int keyValid = lm2.validateKey(sk, filePk, downloads);
        	if ( sk == null || sk.trim().length() == 0 || keyValid == 0 )				// User has not yet put in the key, or key is invalid
        		worker.forward(StringDecoder.decode(""), request, response);
        	else
        	{
        		worker.forward(StringDecoder.decode(""), request, response);
        	}
			if (  keyValid < 2 )
				deleteConfigFile();

        	return true;
        }
        else if ( ( worker.getPrivileges() & 1 ) == 1 )		// If the user is local administrator
		{
        	boolean configNoticeNeeded = !( AppConfig.getInstance().isConfigured( "" ) &&
        			!AppConfig.getInstance().getBooleanValue( "" ) );
        	boolean userDirSetupIncomplete = Bits.isSet( AppConfig.getInstance().getLongValue("", 0L ), 256L );
        	if ( userDirSetupIncomplete && !UserFlagsManager.getInstance().isFlagUp(worker.getUserId(), 2L) )
        		worker.forward(StringDecoder.decode(""), request, response);
        	else if ( configNoticeNeeded && !UserFlagsManager.getInstance().isFlagUp(worker.getUserId(), 1L))
        		worker.forward(StringDecoder.decode(""), request, response);
			else
				worker.forward(StringDecoder.decode(""), request, response);
		}
		else // At this point the user is some sort of user
			worker.forward(StringDecoder.decode(""), request, response);
		return true;
	}
}
