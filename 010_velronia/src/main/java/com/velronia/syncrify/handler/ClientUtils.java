/*
 * Runs one client command per request for a user looked up by uid and login: a profile folder
 * scan, a repository deletion, a notification or job settings. dealWithIt first checks the request
 * with RequestTracker, then fetches the user holder, then hands the request to one private method
 * chosen by the command parameter. Each branch writes its own text response through displayText.
 * The scan and the deletion log first, answer the client, and then do the file work on a new
 * thread, so the response never reports how that work turned out.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FlaggedConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.ReportSender;
import com.velronia.syncrify.util.FileMerger;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Handles client utility commands for a user: profile folder scans, repository
 * deletion, notifications and settings for active jobs.
 */
public class ClientUtils extends SyncrifyHandler 
{
	/**
	 * Passed as the log source in applyAccessSettings in place of this.
	 */
	private final static String emptyString = "";
	
	private void notifyUser( String uid, String profileName, String profileLabel)
	{
		// A null label is replaced by a decoded default, so the message always has four parts
		// around the profile name and label.
		profileName = new StringBuilder().append(StringDecoder.decode("")).append(profileName).append(StringDecoder.decode("")).append(profileLabel==null?StringDecoder.decode(""):profileLabel).append(StringDecoder.decode("")).toString();
				
		ReportSender an = ReportSender.getInstance();
		// The response text depends only on whether logEvent returns true; nothing is retried on
		// false.
		if( an.logEvent( request, 5, profileName, uid))
			displayText(StringDecoder.decode(""));
		else
			displayText(StringDecoder.decode(""));
	}

	private void deleteRepository( final DefaultUserHolder uhPersistent)
	{
		final File targetDir=uhPersistent.getFullRepositoryPath();
		// The path, client IP and login are logged before the thread starts, so the log entry
		// exists even if the deletion later fails.
		LoggingFW.log( 20000, this, new StringBuilder().append(StringDecoder.decode("")).append(targetDir.getAbsolutePath()).append(StringDecoder.decode("")).append(ClientIpResolver.getClientIp(request)).append(StringDecoder.decode("")).append(uhPersistent.getLogin()).toString());
		
		// The reply is sent before the delete starts, so the client is told the request was
		// accepted, not that the files are gone.
		displayText(StringDecoder.decode(""));

		// Deletion runs in the background so the response is not delayed
		Runnable job = new Runnable( )
		{
			@Override
			public void run() {
				FileUtils.deleteRecursively( targetDir );
			}};
		(new Thread( job)).start();
	}
	
	private void logFolderStats( final File file, final DefaultUserHolder uhPersistent, final String label)
	{
		Runnable job = new Runnable( )
		{
			@Override
			public void run() {
				// The file count and byte total in the log come from the FlaggedConfig returned by
				// this call, after it has run on the folder with FileMerger's default part filter.
				FlaggedConfig stats = FileUtils.deleteMatchingFiles( file, FileMerger.defaultPartFilter());
				LoggingFW.log( 20000, this,
						stats.getTotalFiles() + StringDecoder.decode("") + FileUtil.formatSize(stats.getTotalBytes()) + StringDecoder.decode("") + label + StringDecoder.decode("") + uhPersistent.getLogin() + StringDecoder.decode("") +  ClientIpResolver.getClientIp(request)
						);
			}};
		(new Thread( job)).start();
	}
	
	private void scanProfileFolder( DefaultUserHolder uhPersistent, String profileName)
	{
		File profileFolder = uhPersistent.getProfileFolder( profileName);
		LoggingFW.log( 20000, this, 
				new StringBuilder().append(StringDecoder.decode("")).append(profileFolder.getAbsolutePath()).append(StringDecoder.decode("")).append(ClientIpResolver.getClientIp(request)).append(StringDecoder.decode("")).append(uhPersistent.getLogin()).toString())
				;
		
		displayText(StringDecoder.decode(""));
		
		// The folder is resolved once above and the same File is passed on, so the logged path and
		// the processed path match.
		logFolderStats( profileFolder, uhPersistent, profileName );
	}
	
	private void applyAccessSettings( String uid, String profileName)
	{
		String strProjectId = request.getParameter( StringDecoder.decode("") );
		// A missing or non-numeric project id becomes -1 here rather than an exception.
		int projectId = FileUtil.toInt(strProjectId, -1);
		// readOnly can only be true when dryRun is true, because of the && below.
		boolean dryRun = request.getParameter(StringDecoder.decode("")).equals("");
		boolean readOnly = dryRun && request.getParameter(StringDecoder.decode(""))!=null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		String strEditlog = request.getParameter(StringDecoder.decode(""));
		String strStopnow = request.getParameter(StringDecoder.decode(""));
		
		// Store the log entry
		if( dryRun && strEditlog!=null && strStopnow!=null)
			ProjectManager.getInstance().addLogEntry( strEditlog, uid, ClientIpResolver.getClientIp(request), strStopnow);

		SyncJob theTask = null;
		// When no SyncJob comes back for the project id (for example the -1 default), the method
		// logs, answers and returns before any options are set.
		if( (theTask=SessionRegistry.getInstance().expireSession(projectId))==null)
		{
			LoggingFW.log( 40000, this, new StringBuilder().append(StringDecoder.decode("")).append(projectId).append(StringDecoder.decode("")).toString());
			displayText(StringDecoder.decode(""));
			return;
		}
		
		// Both flags are applied together to the job that was returned.
		theTask.setOptions( dryRun, readOnly);
				
		displayText(StringDecoder.decode(""));
		LoggingFW.log( 10000, emptyString, new StringBuilder().append(StringDecoder.decode("")).append(profileName).append(StringDecoder.decode("")).append(dryRun).toString());
	}
	
	@Override
	protected void dealWithIt( ) 
	{
		String uid = request.getParameter("uid");
		String login = request.getParameter("");
		String profileName = request.getParameter(StringDecoder.decode(""));
		
		String command = request.getParameter(StringDecoder.decode(""));
		
		RequestTracker reqTracker = RequestTracker.getInstance();
		// A true result ends the request here, before any user lookup or command runs.
		if( reqTracker.checkHandlers( request, uid, login))
		{	
			LoggingFW.log( 30000, this, new StringBuilder().append(StringDecoder.decode("")).append(uid).append(StringDecoder.decode("")).toString());
			displayText(StringDecoder.decode(""));
			return;
		}
		
		// Fall back to a default login when none is given
		if( login==null || login.trim().length()==0)
			login=StringDecoder.decode("");
		
		// Every command below works on this holder; a null result means the uid and login pair was
		// not resolved.
		DefaultUserHolder uhNonPersistent = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, login);
		
		if( uhNonPersistent==null)
		{
			displayText(StringDecoder.decode(""));
			// Only the failed lookup is recorded through logAccess; successful lookups are not
			// logged here.
			reqTracker.logAccess(request, uid, login, false);
			return;
		}

		// A null command falls through every test to the default response.
		if( command!=null && command.equals(StringDecoder.decode("")))
		{
			scanProfileFolder( uhNonPersistent, profileName);
		}
		else if( command!=null && command.equals(StringDecoder.decode("")))
		{
			deleteRepository( uhNonPersistent);
		}
		else if( command!=null && command.equals(StringDecoder.decode("")))
		{
			notifyUser( uid, profileName, request.getParameter(StringDecoder.decode("")));
		}
		else if( command!=null && command.equals(StringDecoder.decode("")))
		{
			applyAccessSettings( uid, profileName);
		}
		else
		{
			displayText(StringDecoder.decode(""));
		}
		
	}
	
}
