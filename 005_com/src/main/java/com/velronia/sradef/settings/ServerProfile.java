package com.velronia.sradef.settings;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import unnamed.StringDecoder;

/**
 * A server profile parsed from a delimited profile string.
 */
public class ServerProfile {

	private String	name;

	/**
	 * Domain name of the profile
	 */
	private String	domain;

	/**
	 * Title of the profile
	 */
	private String	title;

	/**
	 * It will be set to <code>true</code> if constructor succeeded and parsed 
	 * the profile into the object
	 */
	private boolean	valid	= false;

	/**
	 * Pattern entries of this profile
	 */
	private List<PatternEntry>	entries;

	private String	token;

	private String	owner;

	/**
	 * Description about the profile.
	 */
	private String	description;
	private boolean	enabled;

	/**
	 * Returns the name of the profile.
	 * 
	 * @return Profile name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Construct a profile object from the string. The text after the first 
	 * five characters is split into six parts: name, title, domain, 
	 * description, token and enabled flag.
	 * 
	 * @param text
	 *              Profile string
	 */
	public ServerProfile(String text) {
		if (text.length() > 5) {
			String s[] = text.substring(5).split("");
			if (s.length == 6) {
				for (int i = 0; i < s.length; i++) {
					String v = s[i];
					if (i == 0) {
						name = v;
						if (name == null || "".equals(name)) {
							LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
							valid = false;
							return;
						}
					}
					else if (i == 1) {
						title = v;
					}
					else if (i == 2) {
						domain = v;
						if (domain.trim().equals("") || domain.indexOf(StringDecoder.xorDecode("")) != -1) {
							// OK to have empty domain name
						}
						else {
							LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
							valid = false;
							return;
						}
					}
					else if (i == 3) {
						description = v;
					}
					else if (i == 4) {
						token = v;
					}
					else if (i == 5) {
						try {
							enabled = Boolean.parseBoolean(v);
						}
						catch (Exception e) {
							LoggingFW.log(40000, this, StringDecoder.xorDecode("") + v, e);
							valid = false;
							return;
						}
					}
				}
				valid = true;
				return;
			}
			else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + text);
				valid = false;
				return;
			}
		}
		else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + text);
			valid = false;
			return;
		}
	}

	public String getTitle() {
		return title;
	}

	public boolean isValid() {
		return valid;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwner() {
		return owner;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEntries(List<PatternEntry> entries) {
		this.entries = entries;
	}

	public String getDescription() {
		return description;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<PatternEntry> getEntries() {
		return entries;
	}

	public String getToken() {
		return token;
	}
}
