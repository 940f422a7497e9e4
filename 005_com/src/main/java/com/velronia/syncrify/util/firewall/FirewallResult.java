/*
 * Carries a firewall script's exit code and, optionally, its parsed output. The code-only
 * constructor leaves config null, and toString then returns a fixed text instead of printing the
 * document.
 */
package com.velronia.syncrify.util.firewall;

import com.velronia.commons.util.config.ConfigurationAdapter;

public class FirewallResult {
	private int code;
	private ConfigurationAdapter config = null;
	
	public int getCode() {
		return code;
	}
	
	public void setConfig(ConfigurationAdapter config) {
		this.config = config;
	}
	
	public ConfigurationAdapter getConfig() {
		return config;
	}
	
	@Override
	public String toString(){
		if(config==null) {
			return unnamed.F.c("");
		}
		return config.printDocument();
	}
	
	public FirewallResult(int code, ConfigurationAdapter config) {
		this.code = code;
		this.config = config;
	}
	
	public FirewallResult(int code) {
		this.code = code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
