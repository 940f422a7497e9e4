package com.velronia.xeams.obcampaign;

import com.velronia.commons.net.mail.StringCodec;
import com.velronia.commons.util.Converter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.HtmlAttributeRewriter;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

/**
 * Rewrites the HTML of a campaign message: wraps URLs for tracking and
 * adds a web bug.
 *
 */
public class CampaignUrlRewriter implements StringCodec, Converter {
	private Campaign campaign;
	private String tniUniqueMessageIDForTracking;

	public CampaignUrlRewriter( Campaign campaign, String tniUniqueMessageIDForTracking ){
		this.campaign = campaign;
		this.tniUniqueMessageIDForTracking = tniUniqueMessageIDForTracking;
	}

	@Override
	public String decode(String url) {
		return null;
	}

	@Override
	public String encode(String c) {
		if( campaign == null ) return null;
		
		if( AppConfig.getInstance().isDev()){
			TGlob.saveToFile(new File( unnamed.h.k(""), unnamed.h.k("") ), c);
		}

		// First, rewrite the URLs through this converter
		c = new HtmlAttributeRewriter().rewriteAttributes(c, this);

		if( AppConfig.getInstance().isDev()){
			TGlob.saveToFile(new File( unnamed.h.k(""), unnamed.h.k("") ), c);
		}
		
		// Insert the web bug URL before the marker if present, else append it
		String newHtml;
		int index = c.toLowerCase().indexOf(unnamed.h.k(""));
		if( index == -1 ){
			newHtml = c + "\r\n" + campaign.generateUrlForWebBug( tniUniqueMessageIDForTracking );
		} else {
			newHtml = c.substring(0, index) + "\r\n" + 
					  campaign.generateUrlForWebBug( tniUniqueMessageIDForTracking ) + 
			          c.substring(index);
		}
		
		if( AppConfig.getInstance().isDev()){
			TGlob.saveToFile(new File( unnamed.h.k(""), unnamed.h.k("") ), newHtml);
		}

		return newHtml;
	}

	/**
	 * Rewrite the URL to something the HTTP server understands
	 */
	@Override
	public String convert(String url) {
		// Let's convert it to new link
		url = campaign.wrapUrl(tniUniqueMessageIDForTracking, url );
		return url;	
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}
}
