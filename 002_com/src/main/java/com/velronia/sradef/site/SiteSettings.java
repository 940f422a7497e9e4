/*
 * Plain container for a site's enabled flag, name, home path, domain and description; nothing is
 * checked, and values stay null and enabled stays false until set.
 */
package com.velronia.sradef.site;

public class SiteSettings {
	private boolean enabled;
	private String siteName;
	private String homePath;
	private String domain;
	private String description;

	public String getDescription() {
		return description;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getDomain() {
		return domain;
	}
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSiteName() {
		return siteName;
	}
	public String getHomePath() {
		return homePath;
	}
}
