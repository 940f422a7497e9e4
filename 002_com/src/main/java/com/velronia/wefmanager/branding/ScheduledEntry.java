/*
 * Wraps an import record and adds display helpers for it. The constructor fills the fields it
 * inherits from a DefaultRecordEntity. getStatusLabel builds text from the subject, recipient and
 * description, and getCategoryLabel maps the recipient to a fixed label. Entries sort by
 * timestamp, and getDateText formats that timestamp.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.dbimport.DefaultRecordEntity;
import com.velronia.wefmanager.dbimport.ImportRecord;

public class ScheduledEntry extends ImportRecord implements Comparable<ScheduledEntry> {
	/**
	 * Each field is read from the entity once; the entity itself is not kept, so later changes to
	 * it are not seen here.
	 */
	public ScheduledEntry(DefaultRecordEntity dre) {
		timestamp = dre.getTimestamp();
		description = dre.getDescription();
		address = dre.getAddress();
		label = dre.getLabel();
		sender = dre.getSender();
		remark = dre.getRemark();
		sequence = dre.getSequence();
		recipient = dre.getRecipient();
		category = dre.getCategory();
		priority = dre.getPriority();
		key = dre.getKey();
		subject = dre.getSubject();
		body = dre.getBody();
		attachment = dre.getAttachment();
		ownerDomain = dre.getOwnerDomain();
		message = dre.getMessage();
		checksum = dre.getChecksum();
		
		host = dre.getHost();
		folder = dre.getFolder();
		level = dre.getLevel();

	}
	
	/**
	 * A null subject gives empty text. The prefix checks run in order and the first match returns,
	 * so later branches only see subjects that no earlier prefix matched. If no check matches, a
	 * fixed default is returned.
	 */
	public String getStatusLabel() {
		if( subject == null) {
			return "";
		}
		if( subject.startsWith("") || subject.startsWith("")) {
			return unnamed.b.g("");
		}
		if( subject.startsWith("")) {
			String label = "";
			// In this branch recipient must be non-null, because equals is called on it directly.
			if( recipient.equals("")) {
				label = unnamed.b.g("");
			}
			else {
				label = unnamed.b.g("");
			}
			// A null description, or one equal to a fixed text, is replaced by a fixed suffix; any
			// other description is appended as it is.
			if( description == null || description.equals(unnamed.b.g("")))  {
				label += unnamed.b.g("");
			}
			else {
				label += description;
			}
			return label;
		}
		if( subject.startsWith("")) {
			String label = unnamed.b.g("");
			// indexOf must be greater than 0, so text found at position 0 of the lowercased
			// subject adds nothing. Only the first matching check extends the label.
			if( subject.toLowerCase().indexOf(unnamed.b.g("")) > 0) {
				label += unnamed.b.g("");
			}
			else if( subject.toLowerCase().indexOf(unnamed.b.g("")) > 0) {
				label += unnamed.b.g("");
			}
			return label;
		}
		if( subject.startsWith("")) {
			return unnamed.b.g("");
		}
		return unnamed.b.g("");
	}
	
	public String getCategoryLabel() {
		// A null recipient gets its own label. Otherwise the first exact, case-sensitive match
		// decides, and any unmatched value falls through to the final label.
		if( recipient == null) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}
		
		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}
		
		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}

		if( recipient.equals("")) {
			return unnamed.b.g("");
		}
		return unnamed.b.g("");
	}
	
	@Override
	public int compareTo(ScheduledEntry o) {
		// A null timestamp on either side makes the two entries compare as equal, which avoids a
		// NullPointerException during sorting.
		if( this.timestamp == null || o.timestamp == null) {
			return 0;
		}
		return this.timestamp.compareTo(o.timestamp);
	}

	/**
	 * A null timestamp gives fixed text; otherwise its millisecond value goes to
	 * FileUtils.formatDate.
	 */
	public String getDateText() {
		if( this.timestamp == null) {
			return unnamed.b.g("");
		}
		return FileUtils.formatDate(this.timestamp.getTime());
	}
}
