/*
 * Keeps a message's status as bit flags stored in text lines inside a per-message reason file,
 * with a separate user line and admin line. createReasonFile writes the reason text and initial
 * status, then calls addStatusFlag once per requested option, for both the user and the admin
 * line. addStatusFlag reads the file, adds the boundary marker if it is missing, and ORs the new
 * bits into the matching prefixed ten-digit line, creating that line if needed. getStatusFlag
 * parses such a line back out of the string it is given, and getDirection turns the direction bits
 * into the codes 1, 2 and 3, the same codes createReasonFile accepts.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

public class MessageReason  {

	/**
	 * Flag indicating the message has been viewed by the user
	 */
	public static final int ST_VIEWED							= 0x01;
	
	/**
	 * Flag indicating the message has been resurrected from user's mailbox
	 */
	public static final int ST_RESTORED							= 0x02;

	/**
	 * Flags are combined with | and tested with &, so each constant must be a distinct single bit.
	 */
	public static final int ST_RECEIVED_VIA_TLS							= 0x80;
	public static final int ST_TLS_USED							= 0x40;

	public static final int ST_E2E_ENCRYPTION					= 0x100;

	public static final int ST_MARKED_AS_GOOD					= 0x08;
	public static final int ST_MARKED_AS_JUNK					= 0x04;
	
	/**
	 * This relates to outbound messages. 
	 * This flag indicates that the message could not be delivered at least once.
	 */
	public static final int ST_DELIVERY_FAILED_AT_LEAST_ONCE	= 0x20;

	/**
	 * This relates to outbound messages.
	 * This flag indicates that the message has been delivered at least once.
	 */
	public static final int ST_DELIVERED						= 0x10;
	
	/**
	 * This flag is set when the message was relayed.
	 */
	public static final int ST_RELAYED							= 0x200;
	
	public static final int ST_DIRECTION_INTERNAL				= 0x800;
	public static final int ST_DIRECTION_OUTBOUND				= 0x400;
	/**
	 * 0x01 << 12 is 0x1000, the next free bit after 0x800.
	 */
	public static final int ST_VIA_HTTP = 0x01 << 12;
	
	public static final String REASON_BOUNDARY				= "----EXTRA_PARAMS-----";
	public static final String REASON_FILE_EXT				= "";

	public static final String USER_STATUS_PREFIX			= "__USER_STATUS:";
	/**
	 * Matches the prefix followed by exactly ten digits, the width addStatusFlag writes.
	 */
	public static final String USER_STATUS_REGEX			= USER_STATUS_PREFIX + "[\\d]{10}";

	public static final String ADMIN_STATUS_PREFIX			= "__ADMIN_STATUS:";
	public static final String ADMIN_STATUS_REGEX			= ADMIN_STATUS_PREFIX + "[\\d]{10}";

	
	/**
	 * Internal is checked first, so a status with both direction bits (0xC00) yields 3. A status
	 * with neither bit yields inbound.
	 */
	public static int getDirection(int status) {
		if ((status & ST_DIRECTION_INTERNAL) == ST_DIRECTION_INTERNAL) {
			return 3; // internal
		}

		if ((status & ST_DIRECTION_OUTBOUND) == ST_DIRECTION_OUTBOUND) {
			return 1; // outbound
		}
		return 2; // inbound
	}
	
	/**
	 * 
	 * @param fileName
	 * @param statusFlag
	 * @param isAdmin
	 */
	public void addStatusFlag(String fileName, int statusFlag, boolean isAdmin) {
		if (fileName == null) {
			return;
		}
		
		// A name ending in the decoded suffix is first mapped to its reason-file name, so callers
		// may pass either kind of name.
		if (fileName.endsWith(StringDecoder.decode(""))) {
			fileName = MessageFileHolder.getReasonFileNameFromEml(fileName);
		}
		addStatusFlag(new File(fileName), statusFlag, isAdmin); 
	}


	public static boolean createReasonFile(String fileName, String reason, int status, boolean viaTls, boolean e2eEncrypted, boolean relayed, int direction){
		// Create the reason file
		File f = new File(fileName + MessageReason.REASON_FILE_EXT);
		String str = reason + TGlob.LINE_SEP 
						+ status 
						+ StringDecoder.decode("");

		// If the save fails, the method returns false and no flags are written.
		boolean rc = TGlob.saveToFile(f, str);
		if (!rc) {
			return false;
		}
		
		// Each option is written to both the user line and the admin line, so both start with the
		// same bits.
		if (viaTls) {
			// file, status, isAdmin
			new MessageReason().addStatusFlag(f, (int)MessageReason.ST_RECEIVED_VIA_TLS, false);
			new MessageReason().addStatusFlag(f, (int)MessageReason.ST_RECEIVED_VIA_TLS, true);
		}

		
		if (e2eEncrypted) {
			// file, status, isAdmin
			new MessageReason().addStatusFlag(f, MessageReason.ST_E2E_ENCRYPTION, false);			
			new MessageReason().addStatusFlag(f, MessageReason.ST_E2E_ENCRYPTION, true);			
		}
		
		if (relayed) {
			// file, status, isAdmin
			new MessageReason().addStatusFlag(f, MessageReason.ST_RELAYED, false);			
			new MessageReason().addStatusFlag(f, MessageReason.ST_RELAYED, true);			
		}
		
		// Uses getDirection's codes. Inbound (2) or any other value sets no direction bit, which
		// getDirection reads back as inbound.
		if (direction == 3) {
			// file, status, isAdmin
			new MessageReason().addStatusFlag(f, MessageReason.ST_DIRECTION_INTERNAL, false);			
			new MessageReason().addStatusFlag(f, MessageReason.ST_DIRECTION_INTERNAL, true);			
		} else if (direction == 1) {
			// file, status, isAdmin
			new MessageReason().addStatusFlag(f, MessageReason.ST_DIRECTION_OUTBOUND, false);			
			new MessageReason().addStatusFlag(f, MessageReason.ST_DIRECTION_OUTBOUND, true);			
		} 
		return true;
	}

	public void addStatusFlag(File file, int status, boolean isAdmin) {
		if (file == null) {
			return;
		}
		
		String newLine = "\r\n";
		// A missing file is only logged. No file is created and no flag is added.
		if (!file.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
			return;
		}
		
		try {
			// [0] contents of the file
			String str = TGlob.getFileContents(file, "UTF-8");
			
			int idx = str.indexOf(MessageReason.REASON_BOUNDARY);
			// The boundary is appended only once. Status lines are always appended after it at the
			// end of the text.
			if (idx == -1) {
				str += newLine + MessageReason.REASON_BOUNDARY;
			}
			
			String REgex = MessageReason.USER_STATUS_REGEX;
			String PREFIX = MessageReason.USER_STATUS_PREFIX;
			
			if (isAdmin) {
				REgex = MessageReason.ADMIN_STATUS_REGEX;
				PREFIX = MessageReason.ADMIN_STATUS_PREFIX;
			}
			
			// [1] the original status flag
			String originalStatus = RegexUtil.findFirstMatch(str, REgex);
			// With no existing line for this prefix, the new value is appended as a fresh line,
			// formatted by TGlob.padStringR to width 10 with '0'.
			if (originalStatus == null || originalStatus.isEmpty()) {
				String temp = str + newLine + PREFIX + TGlob.padStringR(status + "", 10, '0');
				TGlob.saveToFile(file, temp, "UTF-8");
				return;
			}
				
			// A ten-digit value above Integer.MAX_VALUE makes parseInt throw
			// NumberFormatException, which the catches below do not handle.
			int originalStatusVal = Integer.parseInt(originalStatus.substring(PREFIX.length()));
			status = status | originalStatusVal;
			
			// If the bits are already present, nothing is written. For example, original 4 plus
			// flag 4 stays 4, while original 4 plus 0x80 gives 132 and is rewritten.
			if (status == originalStatusVal) {
				return;
			}
			
			String newStatus = PREFIX + TGlob.padStringR(status + "", 10, '0');
			// reuse this
			str = TGlob.replaceStr(str, originalStatus, newStatus);
			TGlob.saveToFile(file, str, "UTF-8");
		} catch(FileNotFoundException fnfe) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + fnfe.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
	}

	public static int getStatusFlag(String fileName, boolean isAdmin){
		// [1] the original status flag
		String REgex = MessageReason.USER_STATUS_REGEX;
		String PREFIX = MessageReason.USER_STATUS_PREFIX;
		
		if (isAdmin) {
			REgex = MessageReason.ADMIN_STATUS_REGEX;
			PREFIX = MessageReason.ADMIN_STATUS_PREFIX;
		}

		// The regex runs over the text of the given string itself. If there is no match, the
		// result is 0, meaning no flags.
		String originalStatus = RegexUtil.findFirstMatch(fileName, REgex);
		if (originalStatus == null || originalStatus.isEmpty()) {
			return 0;
		}
			
		return Integer.parseInt(originalStatus.substring(PREFIX.length()));
	}
	

}
