/*
 * Plain mutable holder of an instance id, a config file name, a mapping, a prefix and one boolean
 * flag. It has no defaults or checks, so the strings stay null and the flag stays false until
 * their setters run.
 */
package com.velronia.sradef.draft;

public class SiteConfig {
	private String instanceId;
	private String configFileName;
	private String mapping;
	private String prefix;
	private boolean citrix;
	
	public String getMapping() {
		return mapping;
	}
	public void setMapping(String mapping) {
		this.mapping = mapping;
	}
	public String getInstanceId() {
		return instanceId;
	}

	public void setCitrix(boolean citrix) {
		this.citrix = citrix;
	}
	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}

	public String getConfigFileName(){
		return configFileName;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public boolean isCitrix(){
		return this.citrix;
	}
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
