package com.velronia.sradef.newsite;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

/**
 * A page model that also holds a primary name, a secondary name, a suffix and a label, and builds
 * the URLs of its action from the controller path and the page path.
 */
public class ActionModel extends PageModel {

	protected String primaryName;
	protected String secondaryName = null;
	protected String suffix = "";
	protected String label;

	/**
	 * @return the action path
	 */
	public String getActionPath() {

		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
				+ this.path + StringDecoder.decode("") + this.path + StringDecoder.decode("");
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {

		this.label = label;
	}

	/**
	 * @return the ActionUrl
	 */
	public String getActionUrl() {

		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
				+ this.path + StringDecoder.decode("") + this.path + StringDecoder.decode("");
	}

	/**
	 * @param sfix the suffix to set
	 */
	public void setSuffix(String sfix) {

		this.suffix = sfix;
	}

	/**
	 * @param prim the primaryName to set
	 */
	public void setPrimaryName(String prim) {

		this.primaryName = prim;
	}

	/**
	 * @return the secondaryName
	 */
	public String getSecondaryName() {

		return this.secondaryName;
	}

	/**
	 * @return the ControllerPath
	 */
	public String getControllerUrl() {

		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
				+ this.path + StringDecoder.decode("");
	}

	/**
	 * Returns the relative path for this action, built from the path and the suffix
	 * 
	 * @return the relative path
	 */
	public String getRelativePath() {

		return StringDecoder.decode("") + this.path + StringDecoder.decode("") + this.suffix
				+ StringDecoder.decode("") + this.path + StringDecoder.decode("");
	}

	/**
	 * @return the label
	 */
	public String getLabel() {

		return this.label;
	}

	/**
	 * @return the request path
	 */
	public String getRequestPath() {

		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
				+ this.path + StringDecoder.decode("") + StringDecoder.decode("");
	}

	/**
	 * @param sec the secondaryName to set
	 */
	public void setSecondaryName(String sec) {

		this.secondaryName = sec;
	}

	/**
	 * @return the primaryName
	 */
	public String getPrimaryName() {

		return this.primaryName;
	}
}
