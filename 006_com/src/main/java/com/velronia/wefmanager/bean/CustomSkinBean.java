/*
 * Singleton bean that holds no state and forwards each call to the BrandingManager singleton, so
 * every value reflects BrandingManager at call time.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.util.BrandingManager;

public class CustomSkinBean {

	public boolean enabled() {
		return BrandingManager.getInstance().isEnabled();
	}

	public String getCustomCss() {
		return BrandingManager.getInstance().getCustomCss();
	}

	public String getFooter() {
		return BrandingManager.getInstance().getFooter();
	}

	public String getEndingHead() {
		return BrandingManager.getInstance().getEndingHead();
	}

	public String getFromEndingHeadToBody() {
		return BrandingManager.getInstance().getFromEndingHeadToBody();
	}

	public String getEntireHeaderAfterBody() {
		return BrandingManager.getInstance().getEntireHeaderAfterBody();
	}

	private static CustomSkinBean instance = null;
	private CustomSkinBean(){}
	/**
	 * Creates the one instance lazily; the private constructor keeps other code from making more.
	 */
	public static CustomSkinBean getInstance() {
		if ( instance == null ) { instance = new CustomSkinBean(); }
		return instance;
	}
}
