/*
 * Provides the FileIO operations on top of java.nio.file: attribute and type queries, copy, rename
 * and append, owner capture and restore, and Windows-only DOS attribute and ACL changes. Most
 * queries turn a java.io.File into a Path and, where attribute reads fail, fall back to
 * java.io.File results. copyFile and createSymbolicLink record failure text in lastError, while
 * the rename methods log through LoggingFW instead. readOwnerInfo must run before the one-argument
 * saveOwnerInfo, since the two share lastOwner and lastOwnerFile. renameFile falls back to
 * copyFile, and listFiles escapes its pattern through fixPatchMatcher before matching.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class provides File I/O functionality based on java.nio.file
 *
 *
 */
public class FileIOForJDK17 extends FileIOBase implements FileIO {
	
	/**
	 * Passed as the log source only by renameOrAppend; the other log calls pass this.
	 */
	private static final String LOG_STR = "FileIOJdk7";

	/**
	 * Null until readOwnerInfo succeeds once; while null, saveOwnerInfo(File) does nothing and
	 * returns false.
	 */
	private UserPrincipal lastOwner = null;
	
	/**
	 * Compared with File.equals, which compares path strings, so a relative and an absolute path
	 * to the same file do not match.
	 */
	private File lastOwnerFile = null;
	
	/**
	 * Written only by copyFile and createSymbolicLink, and successes leave it unchanged.
	 */
	private String lastError;
	/**
	 * Copies source to target, creating the parent folders of target if needed.
	 * On failure, the reason is available from getLastError().
	 */
	@Override
	public boolean copyFile(File source, File target){
		
		try {
			// Check source exists or not
			if(source.exists()==false) {
				// A missing source is reported through lastError rather than by throwing, as with
				// every failure in this method.
				lastError = source + " not found. Cannot copy";
				return false;
			}
			
			// Check destination parent exists or not - if not, we need to create folders
			if(target.getParentFile()!=null && target.getParentFile().exists()==false) {
				// getParentFile is null for a bare file name, which has no parent folder to
				// create.
				if(target.getParentFile().mkdirs()==false) {
					lastError = "Unable to create folder " + target.getParentFile() + ". Cannot copy " + source + " to " + target;
					return false;
				}
			}
			
			// REPLACE_EXISTING lets an existing target file be overwritten, and COPY_ATTRIBUTES
			// carries over attributes such as timestamps.
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			
			return true;
	} catch (FileAlreadyExistsException faee) {
		lastError = "Target file " + target + " already exists. " + faee.getMessage();
		return false;
	} catch (DirectoryNotEmptyException dnee) {
		// Reached when the target is a non-empty directory, which REPLACE_EXISTING cannot replace.
		lastError = "Target directory " + target + " is not empty. " + dnee.getMessage();
		return false;
	} catch (IOException e) {
		lastError = e.getMessage();
		// The cause's message is appended so that a wrapped low-level reason reaches getLastError.
		if(e.getCause()!=null) {
			lastError += ". Caused by: " + e.getCause().getMessage();
		}
		return false;
	}
	}

	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#createSymbolicLink(java.io.File, java.io.File)
	 */
	@Override
	public boolean createSymbolicLink(File link, File target) {
		
		try {
			Path result = Files.createSymbolicLink(link.toPath(), target.toPath());
			// TODO: Test if this works (if the link is working)
			return result.toFile().exists();
		} catch (IOException e) {
			// Only IOException is caught; unchecked exceptions from link creation reach the
			// caller.
			lastError = e.getMessage();
			return false;
		}
		
	}
	
	/**
	 * Escapes the glob special characters ( ) [ ] { } so that they are matched literally. For example, (xyz) is in
	 * fact a group. \(xyz\) however is literal (xyz)
	 */
	private String fixPatchMatcher(String globRules) {
		// A null pattern becomes an empty glob rather than an exception.
		if(globRules==null) {
			return "";
		}
		// The extra 10 characters leave room for a few escapes; the buffer grows if more are
		// needed.
		StringBuffer buffer = new StringBuffer(globRules.length()+10);
		for(char oneChar: globRules.toCharArray()) {
			switch(oneChar) {
			// For example "(CA)4{2}" becomes "\(CA\)4\{2\}"; * and ? are not escaped, so they
			// still act as wildcards.
			case '(' : case ')': case '{' : case '}' : case '[' : case ']' :
				buffer.append('\\').append(oneChar);
				break;
			default : 
				buffer.append(oneChar);
			}
		}
		
		return buffer.toString();
	}
	
	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#getCreationTime(java.io.File)
	 */
	@Override
	public long getCreationTime(File candidate) {
		Path filePath = candidate.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class); 
			
			return attrs.creationTime().toMillis();
		} catch (IOException e) {
			System.out.println("Unable to get file attributes. " + e.getMessage());
			// File.lastModified returns 0 when the file does not exist, so a missing file yields 0
			// instead of an error.
			return candidate.lastModified();
		}
	}
	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#getLastAccessTime(java.io.File)
	 */
	@Override
	public long getLastAccessTime(File candidate) {
		Path filePath = candidate.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class); 
			return attrs.lastAccessTime().toMillis();
		} catch (IOException e) {
			System.out.println("Unable to get file attributes. " + e.getMessage());
			// Falls back to the modification time, so callers cannot tell a failed read from a
			// real access time.
			return candidate.lastModified();
		}
	}

	

	@Override
	public String getLastError() {
		return lastError;
	}



	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#getLastModifiedTime(java.io.File)
	 */
	@Override
	public long getLastModifiedTime(File candidate) {
		Path filePath = candidate.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class); 
			return attrs.lastModifiedTime().toMillis();
		} catch (IOException e) {
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return candidate.lastModified();
		}
	}


	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isDirectory(java.io.File)
	 */
	@Override
	public boolean isDirectory(File candidate) {
		Path filePath = candidate.toPath();
		// Follows symbolic links and returns false, without throwing, when the path is missing or
		// unreadable.
		return Files.isDirectory(filePath);
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isExecutable(java.io.File)
	 */
	@Override
	public boolean isExecutable(File candidate) {
		Path filePath = candidate.toPath();
		return Files.isExecutable(filePath);
	}



	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isHidden(java.io.File)
	 */
	@Override
	public boolean isHidden(File candidate) {
		Path filePath = candidate.toPath();
		try {
			return Files.isHidden(filePath);
		} catch (IOException e) {
			// Falls back to the java.io.File view of hidden when the nio check fails with an
			// IOException.
			return candidate.isHidden();
		}
	}


	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isOtherKind(java.io.File)
	 */
	@Override
	public boolean isOtherKind(File candidate) {
		
		try {
			Path filePath = candidate.toPath();
			// NOFOLLOW_LINKS examines a link itself, so a symbolic link is never reported as other
			// even if its target is.
			BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			return attrs.isOther();
		} catch(InvalidPathException ipe) {
			System.out.println("Unable to get file attributes. " + ipe.getMessage());
			return false;
		}catch (IOException e) {
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return false;
		}
	}

	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isReadable(java.io.File)
	 */
	@Override
	public boolean isReadable(File candidate) {
		Path filePath = candidate.toPath();
		return Files.isReadable(filePath);
	}


	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isRegularFile(java.io.File)
	 */
	@Override
	public boolean isRegularFile(File candidate) {
		Path filePath = candidate.toPath();
		return Files.isRegularFile(filePath);
	}

	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isSymbolicLink(java.io.File)
	 */
	@Override
	public boolean isSymbolicLink(File candidate) {
		
		try {
			// toPath throws InvalidPathException for names invalid on this platform; that case
			// counts as not a link.
			return Files.isSymbolicLink(candidate.toPath());
		} catch(InvalidPathException ipe) {
			return false;
		}
		
	}



	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isWritable(java.io.File)
	 */
	@Override
	public boolean isWritable(File candidate) {
		Path filePath = candidate.toPath();
		return Files.isWritable(filePath);
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#isWritableAbsolute(java.io.File)
	 */
	@Override
	public boolean isWritableAbsolute(File candidate) {
		FilePermChecker checker = new FilePermChecker();
		String result = checker.checkWriteAccess(candidate);
		// A null result from checkWriteAccess is taken as writable, and any returned string as not
		// writable.
		if(result==null) {
			return true;
		} 
		return false;
	}



	/**
	 * Lists the entries of candidateFolder whose names match the glob pattern. Returns null on error.
	 */
	@Override
	public List<File> listFiles(File candidateFolder, String globRules) {
		// Escaping must come before the glob is compiled, otherwise brackets would form character
		// classes and braces alternatives.
		globRules = fixPatchMatcher(globRules);
		
		Path dir = candidateFolder.toPath();
		try {List<File> answer = new ArrayList<File>();
			// The glob is matched against each entry's file name only, and subfolders are not
			// searched.
			DirectoryStream<Path> stream = Files.newDirectoryStream(dir, globRules);
			Iterator<Path> iterator = stream.iterator();
		    while (iterator.hasNext()) {
		    	Path onePath = iterator.next();
		        answer.add(onePath.toFile());
		    }
		    stream.close(); //don't forget to close the stream
		    
		    return answer;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch directory contents for " + candidateFolder + ". Error: " + e.getMessage());
			// Null signals an error such as a missing folder, while an empty list means the folder
			// was read but nothing matched.
			return null;
		}
		
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#readOwnerInfo(java.io.File)
	 */
	@Override
	public boolean readOwnerInfo(File candidate) throws IOException {

			Path filePath = candidate.toPath();
			// NOFOLLOW_LINKS reads the owner of a link itself; an IOException propagates and
			// leaves the previous captured state untouched.
			lastOwner = Files.getOwner(filePath, LinkOption.NOFOLLOW_LINKS);
			lastOwnerFile = candidate;
			return true;
	}



	@Override
	public boolean renameFile(File oldName, File newName) {
		// The two-argument form always enables the copy fallback.
		return renameFile(oldName, newName, true);
	}
	


	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#renameFile(java.io.File, java.io.File, boolean)
	 */
	@Override
	public boolean renameFile(File source, File target, boolean copyIfRenameFails) {
		try {
			// The size is taken before the move because the source no longer exists afterwards.
			long sizeBefore = source.length();
			// No REPLACE_EXISTING option is given, so an existing target raises
			// FileAlreadyExistsException.
			Path targetPath = Files.move(source.toPath(), target.toPath());
			if(targetPath.toFile().exists()==false) {
				return false;
			} else if(target.length()==sizeBefore) {
				return true;
			} else { // Something happened during rename process...
				LoggingFW.log(40000, this, "The size of the renamed file does not match original. Original size: " 
				+ TGlob.formatNumber(sizeBefore) + ". Renamed size: " + TGlob.formatNumber(targetPath.toFile().length()));
				return false;
			}
		} catch (FileAlreadyExistsException fae) {
			// This catch precedes the IOException one, so an existing target never triggers the
			// copy fallback.
			return false;
		} catch (UnsupportedOperationException uo) {
			// Not an IOException, so it returns false without logging and without trying a copy.
			return false;
		} catch (IOException ioe) {
			// copyFile leaves the source in place, so after a fallback copy both files exist; its
			// failure text stays in lastError.
			if(copyIfRenameFails && copyFile(source, target)==true) {
				return true;
			}
			LoggingFW.log(40000, this, "Unable to rename " + source + " to " + target + ". Error: " + ioe.getMessage());
			return false;
		}
	}	
	
	

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#renameOrAppend(java.io.File, java.io.File)
	 */
	@Override
	public boolean renameOrAppend(File source, File destination) {
		if(destination.exists()) {
			try {
				// Opened in append mode, so the source bytes are added after the existing
				// destination contents.
				FileOutputStream output = new FileOutputStream(destination, true);
				TGlob.file2OutputStream(source, output);
				// The source is removed only after its data has been written into the destination.
				source.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, LOG_STR, "Unable to rename or append data from " + source.toString() 
								+ " to " + destination.toString() + ". " + e.getMessage());
				return false;
			}
		} else {
			// With no destination yet, a plain rename is done, with the copy fallback enabled.
			return renameFile(source, destination);
		}
	}	
	
	
	
	@Override
	public boolean saveOwnerInfo(File candidate) throws IOException {
		
		// Only restore the owner that was read for this same file
		if(lastOwner==null || lastOwnerFile.equals(candidate)==false) {
			return false;
		}
		// lastOwner is kept afterwards, so the same owner can be applied again to the same file.
		Files.setOwner(candidate.toPath(), lastOwner);
		return true;
	
	}



	@Override
	public boolean saveOwnerInfo(File candidate, File templateFile) throws IOException {
		// Both owners are read with NOFOLLOW_LINKS, so links are compared as links.
		UserPrincipal templateOwner = Files.getOwner(templateFile.toPath(), LinkOption.NOFOLLOW_LINKS);
		UserPrincipal candidateOwner = Files.getOwner(candidate.toPath(), LinkOption.NOFOLLOW_LINKS);
		
		// Only update owner IF it is different
		if(candidateOwner.equals(templateOwner)==true) {
			// False here means no change was needed; real failures surface as IOException.
			return false;
		}
		Files.setOwner(candidate.toPath(), templateOwner);
		return true;
	}



	@Override
	public boolean saveOwnerInfo(File candidate, String owner) throws IOException {
		Path path = candidate.toPath();
		
		// Get the Service
		UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
		// An unknown name throws UserPrincipalNotFoundException, an IOException that propagates to
		// the caller.
		UserPrincipal johnDoe = lookupService.lookupPrincipalByName(owner);
		Files.setOwner(path, johnDoe);
		
		return true;
	}



	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#setHidden(java.io.File)
	 */
	@Override
	public boolean setHidden(File candidate) throws IOException {
		if(OSInfo.isWindows()) {
			// Uses the DOS attribute view; on other platforms the file is left untouched and false
			// is returned.
			Files.setAttribute(candidate.toPath(), "dos:hidden", true);
			return true;
		}
		return false;
	}

	/**
	 * Grants the given user full control of the file by adding an ALLOW entry to its ACL.
	 * Only done on Windows.
	 * @param candidate The file whose permissions need to be set
	 * @param userName The user name
	 * @return True if successful; false otherwise.
	 */
	@Override
	public boolean setPermissionsToReadWriteOnWindows(File candidate, String userName) {

		// We only set permissions for Windows machines
		if(OSInfo.isWindows()==false) {
			return false;
		}
		
		try {
			// Ask the file path
			Path file = candidate.toPath();
			// The view is null where ACLs are unsupported; the resulting exception is caught by
			// the Throwable handler below.
			AclFileAttributeView aclAttr = Files.getFileAttributeView(file, AclFileAttributeView.class);

			// Get the user name
			UserPrincipalLookupService upls = file.getFileSystem().getUserPrincipalLookupService();
			UserPrincipal user = upls.lookupPrincipalByName(userName);

			// Construct new ACE predicated to this user name and the valid permission flags
			AclEntry.Builder builder = AclEntry.newBuilder();
			Set<AclEntryPermission> neededPermissions = getPermissionFlagsForFullControl();
			builder.setPermissions(neededPermissions);
			builder.setPrincipal(user);
			builder.setType(AclEntryType.ALLOW);
			AclEntry entry = builder.build();

			// Read existing ACL which contains the permission
			// Insert our new ACE to the ACL
			List<AclEntry> acl = aclAttr.getAcl();
			// The new entry is appended after the existing ones, so earlier entries are kept.
			acl.add(entry);

			// The whole modified list is written back, replacing the file's ACL.
			aclAttr.setAcl(acl);
			return true;
		}catch(UserPrincipalNotFoundException upnf) {
			LoggingFW.log(30000, this, "User " + userName + " not found. Could not set file permissions for "
				+ candidate + ". ");
			return false;
		} catch (Throwable t) {
			LoggingFW.log(30000, this, "Unable to set file permissions of " + candidate + " for " + userName + ". " + t.getMessage());
			return false;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#setReadOnly(java.io.File)
	 */
	@Override
	public boolean setReadOnly(File candidate, boolean readonly) throws IOException {
		
		// A null or missing file returns false before any attribute is touched.
		if(candidate==null || candidate.exists()==false) {
			return false;
		}
		
		if(OSInfo.isWindows()) {
			// On Windows the DOS read-only flag is set or cleared directly.
			Files.setAttribute(candidate.toPath(), "dos:readonly", readonly);
			return true;
		} else {
			if(readonly) {
				candidate.setReadOnly();
			} else {
				// setWritable(true) grants write permission to the owner only, so this branch does
				// not undo setReadOnly for other users.
				candidate.setWritable(true);
			}
			return true;
		}
	}



	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#setSystem(java.io.File)
	 */
	@Override
	public boolean setSystem(File candidate) throws IOException {
		if(OSInfo.isWindows()) {
			Files.setAttribute(candidate.toPath(), "dos:system", true);
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.fileio.FileIO#setSystemAndHidden(java.io.File)
	 */
	@Override
	public boolean setSystemAndHidden(File candidate) throws IOException {


		if(OSInfo.isWindows()) {

			try {
				// Passing an argument array keeps a path with spaces as a single argument to
				// attrib.
				String cmd1[] = new String[]{ "attrib", "+h", "+s", candidate.getAbsolutePath() };
				// exec starts the process without waiting, so true means the command was launched,
				// not that the attributes were applied.
				Runtime.getRuntime().exec(cmd1);
				return true;
			} catch (Exception e) {
				return false;
			} 

		}
		return false;

	}	
	
	

	private Set<AclEntryPermission> getPermissionFlagsForFullControl() {
		// Built fresh on each call so callers can change the set; granting and checking share it
		// so they agree on the 14 flags listed.
		Set<AclEntryPermission> neededPermissions = EnumSet.of(
				AclEntryPermission.READ_DATA
				, AclEntryPermission.EXECUTE
				, AclEntryPermission.READ_ACL
				, AclEntryPermission.READ_ATTRIBUTES
				, AclEntryPermission.READ_NAMED_ATTRS
				, AclEntryPermission.WRITE_ACL
				, AclEntryPermission.DELETE
				, AclEntryPermission.WRITE_ATTRIBUTES	
				, AclEntryPermission.WRITE_DATA
				, AclEntryPermission.WRITE_NAMED_ATTRS			
				, AclEntryPermission.APPEND_DATA
				, AclEntryPermission.SYNCHRONIZE	
				, AclEntryPermission.DELETE_CHILD
				, AclEntryPermission.WRITE_OWNER
				);
		return neededPermissions;
	}



	/**
	 * Returns 1 if the user has full control of the file, 2 if not, and 0 if the check failed
	 * or the platform is not Windows.
	 */
	@Override
	public int checkIfFullPermissionIsAvailable(File candidate, String user) {
		if(OSInfo.isWindows()==false) {
			return 0;
		}
		
		
		
		try {
			Path file = candidate.toPath();
			AclFileAttributeView aclAttr = Files.getFileAttributeView(file, AclFileAttributeView.class);
			
			List<AclEntry> aclList = aclAttr.getAcl();
			for(AclEntry aclEntry : aclList) {
				// Names are compared case-insensitively, either bare or with a leading backslash;
				// for user "Admins", "admins" and "\Admins" match but "HOST\Admins" does not.
				if(aclEntry.principal().getName().equalsIgnoreCase(user)==true
						|| aclEntry.principal().getName().equalsIgnoreCase("\\" + user)==true) {
					
					Set<AclEntryPermission> actualPermissions = aclEntry.permissions();
					Set<AclEntryPermission> desiredPermissions = getPermissionFlagsForFullControl();
					
					// A single entry must hold all 14 flags; permissions spread across several
					// entries for the same user are not combined.
					if(actualPermissions.containsAll(desiredPermissions)) {
						return 1;	
					}
				}				
			}
			
		} catch(IOException e) {
			LoggingFW.log(30000, this, "Unable to check permissions for " + candidate + ". " + e.getMessage());
			return 0;
		}	
		
		// Reached when no matching entry holds every flag, including when the user has no entry at
		// all.
		return 2;
	}
	
}
