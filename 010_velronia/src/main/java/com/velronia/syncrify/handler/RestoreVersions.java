/*
 * Serves version history for a single file in a user's repository. handle first calls
 * resolveVersionFile, which checks the request tracker, decodes the posted value of the form
 * repository$relative-path, confirms the user holder, and resolves the path inside either a
 * SettingsStore folder or the user's repository root. A null result means an error response was
 * already sent, so handle stops there. Otherwise the file goes to one of three actions: showing a
 * version through FileVersions, deleting a version file, or listing the versions as text lines.
 * Version files sit next to the file they belong to, named by getFileBasedOnVersion.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.util.VersionEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.StringDecoder;

public class RestoreVersions extends PageHandler {

	@Override
	protected void send401() {
		// send401 and send404 are overridden to forward through worker to a page instead of using
		// the inherited behaviour.
		worker.forward(  StringDecoder.decode( "" ), request, response);
	}

	private void deleteVersion(File file) {
		int version;

		try {
			// Integer.parseInt throws NumberFormatException for both a missing and a non-numeric
			// parameter, and either case ends in send500.
			version = Integer.parseInt( request.getParameter(  StringDecoder.decode( "" )));
		} catch (Throwable e) {
			send500();
			return;
		}

		File versionFile = getFileBasedOnVersion( file, version);

		// A failed delete is only logged, and the same text reply is sent whether or not the
		// delete succeeded.
		if (!versionFile.delete()) {
			LoggingFW.log( 40000 , this, new StringBuilder( StringDecoder.decode( "" )).append(versionFile.getAbsolutePath()).toString());
		}

		displayText( StringDecoder.decode( "" ));

	}

	private File resolveVersionFile() {
		
		String postedBody = request.getParameter( StringDecoder.decode( "" ));
		String uid = request.getParameter( "uid" );
		String profileName = request.getParameter( "" );
		
		// A true result from tryHandle ends the request with a logged 404 before the body is
		// decoded.
		if( RequestTracker.getInstance().tryHandle( request, uid, profileName)) {
			LoggingFW.log(30000  , this, new StringBuilder(   StringDecoder.decode( "" )).append(uid).append( StringDecoder.decode( "" )).toString());
			send404();
			return null;
		}
		
		String decodedBody = decodePostedString(postedBody);
		
		// The value has the form <repository>$<relative path>
		String hashEquivalent = FileUtil.replace(decodedBody, StringDecoder.decode(""), "", true);
		
		// Only the first '$' splits the value. For example, "docs$a$b.txt" gives repository "docs"
		// and relative path "a$b.txt".
		int index = hashEquivalent.indexOf('$');
		
		// Return 404 if $ character was not found
		if( index < 0) {
			
			Auditor.getInstance().log( request, 14, new StringBuilder( StringDecoder.decode( "" )).append(hashEquivalent).toString());
			send404();
			return null;
		} 

		String repoName = hashEquivalent.substring(0, index);

		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, profileName);
		// An unknown user gets a 401, and the failed attempt is reported to RequestTracker with
		// false. The 404 paths do not report to it.
		if( uh == null) {
			Auditor.getInstance().log( request, 14, new StringBuilder( StringDecoder.decode( "" )).append(uid).append( StringDecoder.decode( "" )).append( hashEquivalent).toString());
			send401();
			RequestTracker.getInstance().onRequest( request, uid, profileName, false);
			return null;
		}
		
		// When SettingsStore supplies a folder for this uid and repository, the relative part
		// resolves inside it. Otherwise the code falls back to the user holder's full repository
		// path.
		File repositoryFolder = SettingsStore.getInstance().getOrCreateFolder( uid, repoName);
		if( repositoryFolder != null) {
			File target = new File( repositoryFolder, hashEquivalent.substring( index + 1));
			if( !isInside( repositoryFolder, target)) {
				send404();
				return null;
			}
			return target;	
		} 

		String relativePath = new StringBuilder(String.valueOf(repoName)).append(FileUtil.FILE_SEPARATOR).append(
					hashEquivalent.substring(index + 1)).toString();
		File userRoot = new File(String.valueOf(uh.getFullRepositoryPath()));
		File repoBase = new File(uh.getFullRepositoryPath(), repoName);
		File target = new File(uh.getFullRepositoryPath(), relativePath);
		// The repository name must stay inside the user root, and the target must stay inside the
		// repository folder. So a name like ".." or a relative path that climbs out with ".."
		// segments ends in 404.
		if( !isInside( userRoot, repoBase) || !isInside( repoBase, target)) {
			send404();
			return null;
		}
		return target;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links. A separator is appended to the
	 * base so that "/data/repo2" is not taken as inside "/data/repo". Equal paths count as inside,
	 * and an IOException counts as outside.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void showVersionDiff(File file) {
		int version;

		try {
			version = Integer.parseInt( request.getParameter(  StringDecoder.decode( "" )));
		} catch (Throwable e) {
			send500();
			return;
		}

		File versionFile = getFileBasedOnVersion( file, version);
		// Both the current file and the version file are passed in, and a null result is replaced
		// by a fixed text reply.
		String output = new FileVersions().applyVersions( file, versionFile, version);

		if (output == null) {
			displayText( StringDecoder.decode( "" ));
			return;
		}

		displayText(output);

	}

	/**
	 * Version file names are the file name prefixed with the value returned by
	 * {@link VersionEntry#formatSuffix(int)}.
	 * Given a version number and a file, this function returns a file object
	 *  which can be used for references
	 * @param file
	 * @param version
	 * @return the file holding the given version
	 */
	public static File getFileBasedOnVersion(File file, int version) {
		// For example, for /r/a.txt and version 3, the result is a file in /r whose name is
		// formatSuffix(3) followed by "a.txt".
		return new File(file.getParentFile(), new StringBuilder(String.valueOf(
				VersionEntry.formatSuffix( version))).append(file.getName()).toString());
	}

	private void listVersions( File file) {
		
		List versions = new FileVersions().listVersions( file, false);
		
		StringBuffer buffer = new StringBuffer();
		// The synthetic current-file entry, with revision -1 and type 0, is written first, and
		// only when at least one stored version exists.
		if( versions != null && versions.size() > 0) {
			/*
			 * First line contains current revision. Easier to add as FileVersion object
			 */
			FileVersion fv = new FileVersion();
			fv.setType(0);
			fv.setSize(file.lastModified());
			fv.setTimestamp(file.length());
			fv.setRevision(-1);
			buffer.append(fv.toString()).append("\r\n");
			
			for( int i = 0; i < versions.size(); i++) {
				buffer.append(((FileVersion)versions.get(i)).toString()).append("\r\n");
			}
		}
		if (buffer.length() == 0) {
			buffer.append( "" );
		}
		
		displayText(buffer.toString());
	}

	@Override
	protected void send404() {
		worker.forward(  StringDecoder.decode( "" ), request, response);
	}

	@Override
	public boolean handle() {
		
		// The action is read first, but resolveVersionFile runs for every action, including the
		// default listing.
		String action = request.getParameter( StringDecoder.decode( "" ));
		
		File file = resolveVersionFile();
		if( file == null ) {
			return true;
		}

		if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			showVersionDiff( file);
		} else if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			deleteVersion( file);
		} else {
			listVersions( file);
		}
		return true;
	}
}
