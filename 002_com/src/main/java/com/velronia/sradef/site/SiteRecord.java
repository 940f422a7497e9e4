/*
 * Parses one site descriptor string in its constructor into a key, type, code, author, date and
 * published flag, and records in valid whether parsing succeeded; the page list is only set
 * through setEntries. Failures are logged at level 40000 and leave valid false, while fields
 * parsed before the failure keep their values.
 */
package com.velronia.sradef.site;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.List;

import strings.StringDecoder;

public class SiteRecord {
	private String key;
	private String type;
	private String code;
	private boolean valid = false;
	private String date;
	private String summary;
	private String author;
	private boolean published;
	private List<PageInfo> entries; 
		
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setEntries(List<PageInfo> entries) {
		this.entries = entries;
	}
	public String getAuthor() {
		return author;
	}
	public List<PageInfo> getEntries() {
		return entries;
	}
	public String getSummary() {
		return summary;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getDate() {
		return date;
	}
	public String getCode() {
		return code;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public String getType() {
		return type;
	}
	public boolean isPublished() {
		return published;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * The first five characters are skipped and the rest must split into exactly six parts, taken
	 * in order as key, type, code, author, date and published; text of five characters or fewer is
	 * rejected, and a null argument throws. The type part replaces the argument just used as
	 * input.
	 */
	public SiteRecord(String type) {
		if (type.length() > 5) {

			String[] parts = type.substring(5).split("");
			if (parts.length == 6) {
				int i = 0;
				for (String part : parts) {
					if (i  == 0) {
						this.key = part;
						if (this.key == null || this.key.equals("")) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
							this.valid = false;
							return;
						}
					} else if (i == 1) {
						this.type = part;
					} else if (i == 2) {
						this.code = part;
						// A blank code is accepted; a non-blank one must contain a decoded marker.
						if ( ! this.code.trim().equals("")) {
							if (this.code.indexOf(StringDecoder.decode("")) == -1) {
								LoggingFW.log(40000, this, StringDecoder.decode(""));
								this.valid = false;
								return;
							}
						}
					} else if (i == 3) {
						this.author = part;
					} else if (i == 4) {
						this.date = part;
					} else if (i == 5) {
						try {
							// parseBoolean yields true only for the text true in any letter case,
							// and false for everything else.
							this.published = Boolean.parseBoolean(part);
						} catch (Exception e) {
							LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(part).toString(), e);
							this.valid = false;
							return;
						}
					}
					++i;
				}
				// Reached only after all six parts were accepted, so valid is true only for a
				// complete descriptor.
				this.valid = true;
			} else {
				LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(type).toString());
				this.valid = false;
			}
		} else {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(type).toString());
			this.valid = false;
		}
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setPublished(boolean published) {
		this.published = published;
	}
	public String getKey() {
		return key;
	}
}
