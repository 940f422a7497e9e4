/*
 * Scores a message when an attachment whose lower-cased decoded name ends with a configured suffix
 * holds a zip entry with a blocked extension. parseMessage walks the parser's attachment list. For
 * each matching attachment, searchForExe extracts the bytes from the MIME message, lists the entry
 * names and tests each one with isBlockedExtension. The offending entry name comes back through a
 * StringBuffer so it can go into the score string. The first hit returns the inherited weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.xeams.util.MailPart;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Looks for blocked file names inside zipped attachments
 * 
 */

public class ZippedExe extends CustomFilter {

	/**
	 * Returns true and appends the first blocked entry name to message. Returns false when the
	 * attachment cannot be extracted, no entry is blocked, or a VelroniaException is caught.
	 */
	protected boolean searchForExe(String file_name, MailParser em, StringBuffer message) {
	
		try { 
			byte[] bytes = JavaMailWrapper.extractFileFromEmail(em.getMimeMessage(), file_name);
			if ( bytes == null ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file_name); 
				return false;
			}
				
			List list = ZipUtil.listZipBytesEntryNames(bytes);
			
			int count = 0;
			for (int i=0; i<list.size(); i++) {
				if ( !((String)list.get(i)).trim().endsWith("") && !((String)list.get(i)).trim().endsWith(StringDecoder.decode("")) ){
					count++;
				}
			}
			if ( count > 4 ) {
				return false;
			}
			
			if (list != null){
				for(int j=0; j< list.size(); j++) {
					String zipEntry = (String) list.get(j);
					if ( zipEntry != null && isBlockedExtension(zipEntry.toLowerCase())) { 
						// Scanning stops at the first blocked entry, so only that name is
						// reported.
						message.append(zipEntry);
						return true; 
					}
				}
				
				return false;
			}
		}
		
		/**
		 * Errors with code 200 are not logged; any other error is logged.
		 */
		catch(VelroniaException se){
			if( se.getErrorCode() != 200) {
				LoggingFW.log(40000, this, se.getMessage());
			}
		}
		
		// Reached when a VelroniaException was caught, whether or not it was logged.
		return false;
	}
	
	public String getFilterDescription(){
		return StringDecoder.decode("");
	}
	
	public int parseMessage(EmailMessage emailMessage, StringBuffer message, SMProfile pr, MessageDetail md) {
		
		List attachment_infos = ((MailParser)emailMessage).getAttachmentInfos();
		if ( attachment_infos == null || attachment_infos.size() == 0) {
			return 0;
		}
		
		for (int i=0; i<attachment_infos.size(); i++) {
			MailPart mp = (MailPart)attachment_infos.get(i);
			
			// file_name is used to locate the part in the MIME message, while the lower-cased lfn
			// is used for the suffix test and the score text.
			String file_name = mp.getDecodedText(false);
			String lfn = mp.getDecodedText(true).toLowerCase();
			
			if ( lfn.endsWith(StringDecoder.decode("")) ) { 
				
				// A fresh buffer for each attachment keeps a failed search from leaving text in
				// message.
				StringBuffer buffer = new StringBuffer();
				if ( searchForExe(file_name, ((MailParser)emailMessage), buffer) ) {
					printScoreString(message, weight, StringDecoder.decode("")
						+ lfn
						+ StringDecoder.decode("")
						+ buffer.toString()
						+ StringDecoder.decode(""));
					return weight; 
				}
				
			}
			
		}
		
		return 0;
	}

	public String getFilterName(){
		return StringDecoder.decode("");
	}

	/**
	 * 
	 * Checks if the given file name ends with one of the blocked extensions,
	 * which are read as a comma separated list from a system property.
	 *
	 * @param ext		File name to check
	 * @return			True if the specified name has a blocked extension, 
	 * 					false otherwise
	 */
	private boolean isBlockedExtension(String ext) {
		
		// The list is rebuilt from a system property on every call, falling back to a decoded
		// default when the property is unset.
		List fileExts = TGlob.csvToList(System.getProperty("", StringDecoder.decode("")), "");
		for(Iterator it = fileExts.iterator();it.hasNext();){
			// The test is a case-sensitive suffix match on the already lower-cased name, so list
			// entries containing upper case never match.
			if(ext.endsWith((String) it.next())){
				return true;
			}
		}
		
		return false;
	}

}
