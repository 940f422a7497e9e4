/*
 * Presents one recycle-bin entry for display, and each call derives its value again from the
 * wrapped RecycleEntry. The size text puts the original size beside the current size of the
 * recycled file on disk. getPath rebuilds where the entry lived, relative to the home or shared
 * folder it was deleted from.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.recyclebin.RecycleEntry;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.StringDecoder;

public class RbArtifactBean
{
	private RecycleEntry artifact;
	
	public RbArtifactBean( RecycleEntry artifact )
	{
		this.artifact = artifact;
	}
	
	public String getSize()
	{
		// File.length returns 0 for a missing recycled file, so that case still formats a size.
		File file = new File( artifact.getRecycledPath() );
		long fileSize = file.length();
		return FileUtil.formatSize( artifact.getOriginalSize() ) + StringDecoder.decode("") + FileUtil.formatSize( fileSize );
	}
	
	public String getDeleteDate()
	{
		return FileUtil.formatDate( artifact.getDeletedTime() );
	}
	
	public String getPath()
	{
		Path folderPath = null;
		
		// An empty origin sends the lookup to the deleting user's home path; any other origin is
		// looked up as a shared folder by name, and a failed lookup returns fixed text.
		if ( artifact.getOrigin().equals( "" ) )		// User Home
		{
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin( artifact.getDeletedBy() );
			if ( userHolder == null )
				return StringDecoder.decode("");
			
			folderPath = Paths.get( userHolder.getHomePath() );
		}
		else
		{
			FolderHolder folderHolder = UserManager.getInstance().getFolderByName( artifact.getOrigin() );
			if ( folderHolder == null )
				return StringDecoder.decode("");
			
			folderPath = Paths.get( folderHolder.getPath() );
		}
		
		String fqPathOfTheArtifact = artifact.getOriginalPath();
		// If it is a folder, add the name of the folder. Otherwise, first found folder would be the path without the name of the artifact
		if ( artifact.isFolder() )
		{
			// E.g. original path /home/u/old with folder name docs becomes /home/u plus the
			// separator plus docs.
			fqPathOfTheArtifact = new File( fqPathOfTheArtifact ).getParentFile().getAbsolutePath() + FileUtil.FILE_SEPARATOR + artifact.getFolderName();
		}
		Path artifactFQPath = Paths.get( fqPathOfTheArtifact );
		// relativize gives the path from the base to the artifact, e.g. base /home/u and artifact
		// /home/u/docs/a.txt give docs/a.txt.
		Path relativePath = folderPath.relativize( artifactFQPath );
		return relativePath.toString();
	}
	
	public String getArtifactKey()
	{
		return artifact.identityKey();
	}
	
	public String getUserWhoDeleted()
	{
		return artifact.getDeletedBy();
	}
	
	public boolean isFolder()
	{
		return artifact.isFolder();
	}
}
