/*
 * Parses one header record in the constructor. It skips the first five characters, splits the rest
 * into exactly six columns and stores them in order as primary key, hash code, transaction,
 * description, entry and the validated-to-pass flag. Any failure logs through LoggingFW with 40000
 * and returns with validHeader false, but columns stored before the failure stay set. The
 * reference and the parsed entry list are never filled by parsing and only come from their
 * setters.
 */
package com.velronia.sradef.draft;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import unnamed.StringDecoder;

public class RecordHeader {
	private boolean validHeader = false;
	private String entry;
	private String reference;
	private String primaryKey;
	private String hashCode;
	private String txn;
	private String description;
	private boolean validatedToPass;
	private List <ParsedEntry> parsedEntries;
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setEntry(String entry) {
		this.entry = entry;
	}
	public String getPrimaryKey() {
		return primaryKey;
	}
	public String getHashCode() {
		return hashCode;
	}
	public void setHashCode(String hashCode) {
		this.hashCode = hashCode;
	}
	public boolean isValidatedToPass() {
		return validatedToPass;
	}
	public String getEntry() {
		return entry;
	}

	public RecordHeader(String record) {
		// The record must not be null; with five characters or fewer there is nothing left to
		// split.
		if (   record.length() <= 5 ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + record);
			validHeader = false;
			return;
		}
		
		// String.split drops trailing empty strings, so a record whose last columns are empty
		// yields fewer than six pieces and is rejected below.
		String arr[] = (record.substring(5)).split(StringDecoder.decode(""));
		int counter = 0;
		
		// Assuming that the header always has six columns
		if ( arr.length != 6 )
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + record);
			validHeader = false;
			return;
		}
		String col;
		for (int i = 0; i < arr.length; i++) {
			col = arr[i];
			if (counter == 0) {
				this.primaryKey = col;
				counter ++;
				if ( this.primaryKey == null || this.primaryKey.equals("") ) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					validHeader = false;
					return;
				}
			} else if (counter == 1) {
				this.hashCode = col;
				counter ++;
			} else if (counter == 2) {
				this.txn = col;
				// A blank transaction is accepted; any other value must contain the StringDecoder
				// fragment, or the header is invalid.
				if ( !this.txn.trim().equals("") && txn.indexOf(StringDecoder.decode("")) == -1 ) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					validHeader = false;
					return;
				}
				counter ++;
			} else if (counter == 3) {
				this.description = col;
				counter ++;
			} else if (counter == 4) {
				this.entry = col;
				counter ++;
			} else if (counter == 5) {
				try {
					// Boolean(String) yields true only for "true" in any letter case, so "TRUE"
					// gives true while "yes" or an empty column gives false.
					this.validatedToPass = new Boolean (col).booleanValue();
				} catch (Exception ex) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + col, ex);
					validHeader = false;
					return;
				}
			}
		}
		validHeader = true;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public void setTxn(String txn) {
		this.txn = txn;
	}
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}
	public String getDescription() {
		return description;
	}
	public boolean isValidHeader() {
		return validHeader;
	}
	public void setParsedEntries(List <ParsedEntry> parsedIndex) {
		this.parsedEntries = parsedIndex;
	}
	public String getReference() {
		return reference;
	}
	public void setValidatedToPass(boolean validatedToPass) {
		this.validatedToPass = validatedToPass;
	}
	public List <ParsedEntry> getParsedEntries() {
		return this.parsedEntries;
	}
	public String getTxn() {
		return txn;
	}
}
