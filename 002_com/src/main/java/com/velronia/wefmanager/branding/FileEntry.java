/*
 * Wraps a recycle bin entry for display: its sizes, deletion date and user, and its path relative
 * to the root it came from. An empty origin means the deleting user's own area, found through
 * LicenseCatalog.findUser. Any other origin is looked up as a shared folder by name.
 */
package com.velronia.wefmanager.branding;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.recyclebin.RecycleEntry;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileEntry {
	private RecycleEntry source;

	public FileEntry( RecycleEntry source ){
		this.source = source;
	}

	/**
	 * Shows the original size and the on-disk size of the recycled file, each formatted.
	 * File.length gives 0 if the recycled file is gone.
	 */
	public String getSizeText(){
		long compressed = new File( source.getRecycledPath() ).length();
		return FileUtils.formatSize( source.getOriginalSize() )+ decode("") + FileUtils.formatSize(compressed);
	}
	public String getRelativePath(){
		Path fromPath;
		String name;
		if ( this.source.getOrigin().equals("")){
			com.velronia.wefmanager.files.FileEntry entry = LicenseCatalog.getInstance().findUser( source.getDeletedBy() );
			if ( entry == null ){
				// An unknown user or folder yields a decoded fallback string instead of a path.
				return decode("");
			}
			fromPath = Paths.get( entry.getPath() );
		} else {
			FileInfo info = LicenseCatalog.getInstance().findSharedFolderByName( this.source.getOrigin() );
			if ( info == null ){
				return decode("");
			}
			fromPath = Paths.get( info.getRoot() );
		}
		// now find the relative path
		name = this.source.getOriginalPath();
		// For folders, the parent of the stored original path is joined with the folder name. For
		// /root/docs/old and folder name new, this gives /root/docs/new.
		if ( this.source.isFolder() ){
			// Find the folder name also
			File guess = new File( name );
			name = guess.getParentFile().getAbsolutePath() + FileUtils.SEPARATOR + this.source.getFolderName();
		}
		// relativize needs both paths to be absolute or both relative. Root /root and
		// /root/docs/new give docs/new.
		return fromPath.relativize( Paths.get( name )).toString();
		
	}
	public String getName(){ return source.getDeletedBy();}
	public String getFormattedDate(){ return FileUtils.formatDate( source.getDeletedTime() );}
	public boolean isFolder(){ return source.isFolder();}
	public String getPath(){ return this.source.getRecycledPath();}
}
