/*
 * Singleton that exposes sections of the BrandingTemplate singleton under bean-style names for
 * pages. Each getter asks BrandingTemplate.getInstance() on every call and keeps nothing here.
 * Mapping: getEndingHead gives the prefix, getFromEndingHeadToBody the header section,
 * getEntireHeaderAfterBody the footer section and getFooter the tail.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.util.BrandingTemplate;

public class CustomSkinBean {
	
	private static CustomSkinBean instance = null;


	public String getEntireHeaderAfterBody() {
		return BrandingTemplate.getInstance().getFooterSection();
	}
	
	private CustomSkinBean () {
		
	}

	public String getFooter() {
		return BrandingTemplate.getInstance().getTail();
	}

	public static CustomSkinBean getInstance() {
		if (instance == null) {
			instance = new CustomSkinBean ();
		}		
		return instance;
	}

	public String getEndingHead() {
		return BrandingTemplate.getInstance().getPrefix();
	}

	public String getFromEndingHeadToBody() {
		return BrandingTemplate.getInstance().getHeaderSection();
	}

	public boolean enabled() {
		return BrandingTemplate.getInstance().isEnabled();
	}

	public String getCustomCss() {
		return BrandingTemplate.getInstance().readBrandingFile();
	}

}
