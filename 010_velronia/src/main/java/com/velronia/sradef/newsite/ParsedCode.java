package com.velronia.sradef.newsite;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Parses a given code string into its six parts.
 */
public class ParsedCode {

	private String prefix;
	private String code;
	private String check;
	private String region;
	private String suffix;
	private String ownerId;
	private boolean flag;
	private boolean valid = false;
	private List<PatternRule> items;

	/**
	 * @param code the text to parse; its first five characters are skipped
	 */
	public ParsedCode(final String code) {

		if (code.length() > 5) {
			final String str = code.substring(5);
			String[] strs = str.split("");
			if (strs.length == 6) {
				for (int i = 0; i < strs.length; i++) {
					String s = strs[i];
					if (i == 0) {
						this.prefix = s;
						if (this.prefix == null || this.prefix == "") {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
							this.valid = false;
							break;
						}
					} else if (i == 1) {
						this.code = s;
					} else if (i == 2) {
						this.check = s;
						if (!this.check.trim().equals("")
								&& this.check.indexOf(StringDecoder.decode("")) == -1) {
							LoggingFW.log(40000, this,
									StringDecoder.decode(""));
							this.valid = false;
							break;
						}
					} else if (i == 3) {
						this.region = s;
					} else if (i == 4) {
						this.suffix = s;
					} else if (i == 5) {
						try {
							this.flag = Boolean.parseBoolean(s);
						} catch (Exception e) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + s, e);
							this.valid = false;
							break;
						}
						this.valid = true;
					}
				}
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + code);
				this.valid = false;
			}
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + code);
			this.valid = false;
		}
	}

	/**
	 * Returns the prefix part
	 * 
	 * @return the prefix
	 */
	public String getPrefix() {

		return this.prefix;
	}

	/**
	 * @param flag the flag to set
	 */
	public void setFlag(boolean flag) {

		this.flag = flag;
	}

	/**
	 * @return the check
	 */
	public String getCheck() {

		return this.check;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<PatternRule> items) {

		this.items = items;
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {

		this.prefix = prefix;
	}

	/**
	 * @param check the check to set
	 */
	public void setCheck(String check) {

		this.check = check;
	}

	/**
	 * Returns the code part
	 * 
	 * @return the code
	 */
	public String getCode() {

		return this.code;
	}

	/**
	 * Returns the region
	 * 
	 * @return the region
	 */
	public String getRegion() {

		return this.region;
	}

	/**
	 * @return the flag
	 */
	public boolean isFlag() {

		return this.flag;
	}

	/**
	 * @return the suffix
	 */
	public String getSuffix() {

		return this.suffix;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {

		this.code = code;
	}

	/**
	 * @return the ownerId
	 */
	public String getOwnerId() {

		return this.ownerId;
	}

	/**
	 * @return the items
	 */
	public List<PatternRule> getItems() {

		return this.items;
	}

	/**
	 * @return true if the code was parsed successfully
	 */
	public boolean isValid() {

		return this.valid;
	}

	/**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(String ownerId) {

		this.ownerId = ownerId;
	}

	/**
	 * Sets the region to the given value
	 *
	 * @param region
	 */
	public void setRegion(final String region) {

		this.region = region;
	}

	/**
	 * Sets the suffix to the given value
	 *
	 * @param suffx
	 */
	public void setSuffix(final String suffx) {

		this.suffix = suffx;
	}
}
