/*
 * Deletes one file or directory from a user's area on request. The uid and password first pass
 * RequestTracker and then a user lookup. The target is then resolved from the name, path and sub
 * parameters through SyncManager, and a read-only listing can still refuse it. Every outcome
 * answers with a decoded text reply, and a successful delete also hands the path to
 * BackupScheduler.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Deletes a file or folder of a user after checking the credentials.
 */
public class RemoveTopLevelFolder extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String xuid     = request.getParameter("uid");
		String xpwd     = request.getParameter("");
		String xname    = request.getParameter("");
		String xpath    = request.getParameter(StringDecoder.decode(""));
		String xsub     = request.getParameter(StringDecoder.decode(""));
		
    	// A true result from tryHandle ends the request before any user lookup takes place.
    	if ( RequestTracker.getInstance().tryHandle(request, xuid, xpwd)) {

    		LoggingFW.log(30000, this, StringDecoder.decode("") +xuid+ StringDecoder.decode(""));
    		displayText(StringDecoder.decode(""));
    		return;
    	}     		
        
		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(xuid, xpwd);
		if (  user == null ) {
			 displayText(StringDecoder.decode(""));
			 // A failed lookup is reported to the tracker with false; this method never reports a
			 // successful one.
			 RequestTracker.getInstance().onRequest(request, xuid, xpwd, false);
			 return;
		} 
		
		// Resolve the file to delete
		SyncManager sm = SyncManagerFactory.createSyncManager();
		File absRealFile = sm.getAbsoluteFile(xuid , xname ,xpath, xsub, SyncManager.SMFileType.regular);
		
		// A null result and a path that does not exist on disk get separate replies.
		if ( absRealFile == null ) {
			displayText(StringDecoder.decode(""));
			return;
		}
		
		if ( ! absRealFile.exists() ) {
			displayText(StringDecoder.decode(""));
			return;
		}
		
        // Refuse the request when the read-only flag applies to it
        ReadOnlyFlag rofs = new ReadOnlyFlag(user, xname);
        // The read-only check runs only after the target is known to exist, so a listed caller
        // with a bad path still gets the missing-file reply.
        if ( rofs.isRequestUserListed(request)) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+ClientIpResolver.getClientAddress(request)+StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return;
        }
		
        LoggingFW.log(20000, this, StringDecoder.decode("")+ absRealFile + StringDecoder.decode("") + 
                 ClientIpResolver.getClientAddress(request));
        
        boolean status;
         
            
		// Directories go through FileUtil.deleteDirectory, because File.delete removes only empty
		// directories.
		if ( absRealFile.isDirectory() ) {
			status = FileUtil.deleteDirectory(absRealFile);
		} else {
			status = absRealFile.delete();
		}
		
		if ( status ) {
			displayText(StringDecoder.decode(""));
			
            // The backup call is made only after a successful delete and after the reply text is
            // written.
            BackupScheduler.getInstance().backupFileAsync(absRealFile);
		} else {
        	// A failed delete logs the absolute path, and no backup is started.
        	LoggingFW.log(40000, this, StringDecoder.decode("")+ absRealFile.getAbsolutePath());
        	displayText(StringDecoder.decode(""));
		}
	} 
}
