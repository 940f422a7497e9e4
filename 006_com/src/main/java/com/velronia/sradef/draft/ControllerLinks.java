/*
 * Builds link strings by joining StringDecoder fragments with the debugMode inherited from
 * PageBase and either the controller path from the StaticConfig singleton or, in
 * getClearPrefixLink, the clearPrefix field. Every getter rebuilds its string on each call, so
 * later changes to debugMode or to the configured path show up in the next result. The import,
 * check-in and url fields are plain holders that no link method reads.
 */
package com.velronia.sradef.draft;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

public class ControllerLinks extends PageBase {
	/**
	 * Starts as an empty string rather than null, so getClearPrefixLink never splices in the text
	 * null when setClearPrefix was not called.
	 */
	protected String clearPrefix = "";
	protected String importURL;
	protected String checkInURL;
	protected String url;

	public String getClearPrefixLink() {
		return StringDecoder.decode("") + debugMode + StringDecoder.decode("") + this.clearPrefix + StringDecoder.decode("") + debugMode + StringDecoder.decode("");
	}

	public String getDebugLink() {
		return StringDecoder.decode("")+StaticConfig.getInstance().getControllerPath()+StringDecoder.decode("") + debugMode + StringDecoder.decode("")+debugMode+StringDecoder.decode("");
	}
	/**
	 * Builds the same string as getDebugLink, from the same pieces in the same order.
	 */
	public String getDebugUrl() {
		return StringDecoder.decode("")+StaticConfig.getInstance().getControllerPath()+StringDecoder.decode("") + debugMode + StringDecoder.decode("")+debugMode+StringDecoder.decode("");
	}
	public void setUrl(String url){
		this.url = url;
	}
	public String getControllerActionLink(){
		return StringDecoder.decode("")+StaticConfig.getInstance().getControllerPath()+StringDecoder.decode("") + debugMode + StringDecoder.decode("") + StringDecoder.decode("");
	}
	public void setClearPrefix(String clearPrefix) {
		this.clearPrefix = clearPrefix;
	}
	public void setImportURL(String importURL) {
		this.importURL = importURL;
	}

	public String getImportURL() {
		return importURL;
	}
	public String getUrl(){
		return url;
	}
	public void setCheckInURL(String checkInURL) {
		this.checkInURL = checkInURL;
	}

	public String getCheckInURL() {
		return this.checkInURL;
	}

	public String getControllerUrl(){
		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + debugMode + StringDecoder.decode("");
	}

}
