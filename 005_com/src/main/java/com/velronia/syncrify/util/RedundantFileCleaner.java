package com.velronia.syncrify.util;

import com.velronia.commons.util.fileio.FileSystemProbe;

import java.io.File;

public class RedundantFileCleaner {

	/**
	 * @param src
	 * @param suffix
	 * @param srcParent
	 * When this variable is null, the file is deleted in place. When it is a directory, the file is moved to this directory before deletion
	 * @return
	 * true only if this file was deleted, that is when a file with the name without the suffix exists inside the same directory
	 * otherwise false 
	 */
	public boolean cleanRedundantCopy( File src, String suffix,  File srcParent )  {
		if( src == null ||  suffix == null ) {
			return false;
		}
		
		if( !src.getName().endsWith( suffix ) ) {
			return false;
		}

		int baseNameEnd;
		if( ( baseNameEnd = src.getName().indexOf( suffix ) ) < 0 ) {
			return false;
		}
		
		String maybeBaseName = src.getName().substring( 0, baseNameEnd );
		File inPlace =  new File( src.getParentFile(), maybeBaseName );
		if( inPlace.exists() ) {
			if( srcParent != null && srcParent.isDirectory() ) {
				File dest = new File( srcParent, src.getName());
				FileSystemProbe.createOperations().moveFile( src, dest );
			} 
			src.delete(); 
			return true;
		} 
		
		return false;

	}	

}
