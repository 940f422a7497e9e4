/*
 * Pairs a folder name with bit flags and renders the set flags as IMAP mailbox attributes in a
 * fixed order. Each constant is a distinct bit, so options combine with bitwise OR. For example,
 * NO_INFERIORS | MARKED = 0x05 produces "\Noinferiors \Marked".
 */
package com.velronia.commons.util.net.imap.server;

public class ImapFolderHolder {

	public static final int NONE 		= 0x00;
	public static final int NO_INFERIORS 	= 0x01;
	public static final int NO_SELECT 	= 0x02;
	public static final int MARKED 		= 0x04;
	public static final int UNMARKED	= 0x08;

	
	private String folderName;
	private int folderOption;
	

	public ImapFolderHolder(String folderName, int folderOption) {
		this.folderName = folderName;
		this.folderOption = folderOption;
	}
	
	public String getFolderName() {
		return folderName;
	}
	
	public int getFolderOption() {
		return folderOption;
	}
	
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public void setFolderOption(int folderOption) {
		this.folderOption = folderOption;
	}
	
	@Override
	public String toString() {
		// A value of NONE yields an empty string, meaning no attributes.
		if (folderOption == 0) {
			return "";
		}
		
		StringBuffer answer = new StringBuffer(32);
		
		if ((folderOption & NO_INFERIORS) == NO_INFERIORS) {
			answer.append("\\Noinferiors");
		}
		
		if ((folderOption & NO_SELECT) == NO_SELECT) {
			// A separating space is added only when an attribute was already written, so there is
			// no leading space.
			if (answer.length() > 0) {
				answer.append(" ");
			}
			answer.append("\\Noselect");
		}
		
		if ((folderOption & MARKED) == MARKED) {
			if (answer.length() > 0) {
				answer.append(" ");
			}
			answer.append("\\Marked");
		}
		
		if ((folderOption & UNMARKED) == UNMARKED) {
			if (answer.length() > 0) {
				answer.append(" ");
			}
			answer.append("\\Unmarked");
		}
		
		return answer.toString();
	}
}
