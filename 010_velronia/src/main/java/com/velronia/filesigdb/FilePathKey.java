/*
 * Identifies a file by its name and parent path, both held as byte arrays, so it can serve as a
 * hash key that subclasses such as FileSigEntry share. Equality looks only at these two arrays, so
 * extra subclass fields never split two keys for the same path.
 */
package com.velronia.filesigdb;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public	class FilePathKey{
	protected byte name[];
	protected byte parentPath[];

	public boolean equals( Object obj ) {
		if ( obj instanceof FilePathKey ) {
            FilePathKey recPath = (FilePathKey) obj;
			if( Arrays.equals( recPath.name, this.name ) && Arrays.equals( recPath.parentPath, this.parentPath ) )
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * The hash is built from the decoded parent path and name joined together, while equals
	 * compares the raw bytes.
	 */
	public int hashCode() {
	    String identifier = getParentPath() + getName();
	    return identifier.hashCode();
	}
	
	/**
	 * The copy points at the same byte arrays and is a plain FilePathKey, so any subclass fields
	 * are dropped.
	 */
	public FilePathKey copy() {
		FilePathKey p = new FilePathKey();		// Make a copy of this object
		p.name = this.name;
		p.parentPath = this.parentPath;
		return p;
	}
	
    public String getParentPath() {
        try {
            return new String( parentPath, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String( parentPath );
        }
    }
    
    public void setParentPath( String path ) {
        this.parentPath = path.getBytes();
    }
   
    public String getName() {
        try {
            return new String( name, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String( name );
        }
    }
    
    public void setName( String name ) {
        this.name = name.getBytes();
    }    
}
