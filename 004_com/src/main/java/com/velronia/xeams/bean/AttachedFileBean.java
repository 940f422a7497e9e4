/*
 * Describes one file attached to a message by its name, byte size and index, and decides whether
 * it can be viewed. isViewable first requires a valid license, then accepts the file if any one of
 * the type checks matches. Most checks compare the lowercased name's ending against decoded
 * constants. isPdf and isRar also require a freshly built TextExtractor to report its PDF path or
 * its external tool as available.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.extract.TextExtractor;
import com.velronia.xeams.util.LicenseManager2;

import unnamed.StringDecoder;

public class AttachedFileBean {

	/**
	 * Stores the values as given; fileName must be non-null, because every type check calls
	 * toLowerCase or equalsIgnoreCase on it.
	 */
	public AttachedFileBean( String fileName, long size, int index  ) {
		super();
		this.fileName = fileName;
		this.size = size;
		this.index = index;
	}
	
	/**
	 * The fields are public, so callers can change them after construction; the type checks always
	 * read the current fileName.
	 */
	public String fileName;
	public long size;
	public int index;
	
	public String getSizeAsStr() {
		return TGlob.formatFileSize( size );
	}
	
	/**
	 * The license check comes first, so with an invalid license no name test runs and no
	 * TextExtractor is created.
	 */
	public boolean isViewable() {
		// Check for valid license
		if (! LicenseManager2.getInstance().isLicenseValid() ) {
			return false;
		}
		
		// Check if MS Office, HTML, Text, PDF or RTF
		if (! ( isMsOffice() || isHtml() || isText() || isPdf() || isRTF() || isCompressed() || isArchived() || isSevenZ() || isRar() || isWinmailDat() ) ) {
			return false;
		}

		return true;
	}
	
	public boolean isMsOffice() {
		// Only the file name is lowercased, so the suffix tests ignore case in the name but not in
		// the decoded constants.
		final String lower = fileName.toLowerCase();
		if (
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 		
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 		
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	||	
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 		
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 		
			lower.endsWith( StringDecoder.decode( "" ) ) 	||			
			lower.endsWith( StringDecoder.decode( "" ) ) 
			) {
			return true;
		} else
			return false;
	}
	
	public boolean isRTF() {
		return fileName.toLowerCase().endsWith( StringDecoder.decode( "" ) );
	}
	
	public boolean isPdf() {			
		// A new TextExtractor is built on every call, and PDFs count only when its jvmPathOk field
		// equals 1.
		final TextExtractor ext = new TextExtractor();
		if ( ext.jvmPathOk != 1 )
			return false;
		
		return fileName.toLowerCase().endsWith( StringDecoder.decode( "" ) );
	}
	
	public boolean isText() {
		final String lower = fileName.toLowerCase();
		if (
				lower.endsWith( StringDecoder.decode( "" ) ) 	|| 			
				lower.endsWith( StringDecoder.decode( "" ) )		|| 
				lower.endsWith( "" ) 					|| 
				lower.endsWith( StringDecoder.decode( "" ) ) 	
			) {
				return true;
			} else
				return false;

	}
	
	public boolean isHtml() {
		final String lower = fileName.toLowerCase();
		if (
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 			
			lower.endsWith( "" ) 
		) {
			return true;
		} else
			return false;
	}	

	/**
	 * The first matching suffix returns true, so the order of the five tests does not change the
	 * result.
	 */
	public boolean isArchived() {
		final String lower = fileName.toLowerCase();
		if (
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 			
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 
			lower.endsWith( StringDecoder.decode( "" ) ) 
		) {
			return true;
		} else		
			return false;
	}

	public boolean isSevenZ() {
		return fileName.toLowerCase().endsWith( StringDecoder.decode( "" ) );
	}	
	
	public boolean isRar() {			
		// RAR files count only when the new TextExtractor reports toolInstalled as 1; otherwise
		// the suffix is never checked.
		final TextExtractor ext = new TextExtractor();
		if ( ext.toolInstalled != 1 )
			return false;
		
		return fileName.toLowerCase().endsWith( StringDecoder.decode( "" ) );
	}
	
	public boolean isCompressed() {
		final String lower = fileName.toLowerCase();
		if (
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 			
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 
			lower.endsWith( StringDecoder.decode( "" ) ) 	|| 
			lower.endsWith( StringDecoder.decode( "" ) ) 
		) {
			return true;
		} else		
			return false;
	}
	
	public boolean isWinmailDat() {
		// Compares the whole name, ignoring case, rather than a suffix, so only a file with
		// exactly that name qualifies.
		return fileName.equalsIgnoreCase( StringDecoder.decode( "" ) );
	}
}
