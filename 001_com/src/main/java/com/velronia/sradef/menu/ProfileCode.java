package com.velronia.sradef.menu;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import unnamed.StringDecoder;

/**
 * This class represents a profile code parsed from a string.
 */
public class ProfileCode {
	private String type;
	private String category;
	private String host;
	private String owner;
	private String region;
	private String mode;
	private boolean secure;
	private boolean valid = false;

	private List<ParsedName> entries;

	/**
	 * Set the type
	 */
	public void setType(String type2) {
		this.type = type2;
	}

	/**
	 * Set the mode
	 */
	public void setMode(String mode2) {
		this.mode = mode2;
	}

	/**
	 * Get the entries
	 */
	public List<ParsedName> getEntries() {
		return entries;
	}

	/**
	 * Set the host
	 */
	public void setHost(String host2) {
		this.host = host2;
	}

	/**
	 * Set the category
	 */
	public void setCategory(String category2) {
		this.category = category2;
	}

	/**
	 * Set the region
	 */
	public void setRegion(String region2) {
		this.region = region2;
	}

	/**
	 * Set the secure flag
	 */
	public void setSecure(boolean s) {
		this.secure = s;
	}

	/**
	 * Return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Return the secure flag
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * Return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Set the entries
	 */
	public void setEntries(List<ParsedName> entries2) {
		this.entries = entries2;
	}

	/**
	 * Set the owner
	 */
	public void setOwner(String owner2) {
		this.owner = owner2;
	}

	/**
	 * Return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Indicates whether the profile code was parsed successfully
	 */
	public boolean isValid() {
		return valid;
	}

	public ProfileCode(String profileCode) {
		String s = "";
		String temp[];

		if (profileCode.length() <= 5) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + profileCode);
			this.valid = false;
			return;
		}

		s = profileCode.substring(5);
		temp = s.split("");
		if (temp.length != 6) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ profileCode);
			this.valid = false;
			return;
		}

		int count = 0;
		for (String val : temp) {
			if (count == 0) {
				this.type = val;
				if ((this.type == null) || (this.type == "")) {
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
					valid = false;
					return;
				}
			} else if (count == 1) {
				this.category = val;
			} else if (count == 2) {
				this.host = val;
				if ((!this.host.trim().equals(""))
						&& (this.host.indexOf(StringDecoder.decode("")) == -1)) {
					LoggingFW.log(
							40000,
							this,
							StringDecoder.decode(""));
					valid = false;
					return;
				}
			} else if (count == 3) {
				this.owner = val;
			} else if (count == 4) {
				this.region = val;
			} else if (count == 5) {
				try {
					this.secure = Boolean.parseBoolean(val);
				} catch (Exception e) {
					LoggingFW.log(40000, this,
							StringDecoder.decode("") + val, e);
					valid = false;
					return;
				}
			}

			count++;
		}

		this.valid = true;
		return;
	}

	/**
	 * Returns the region
	 */
	public String getRegionText() {
		return this.region;
	}
}
