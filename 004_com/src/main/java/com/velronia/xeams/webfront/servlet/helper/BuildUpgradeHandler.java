/*
 * Applies the settings chosen after an upgrade (two config flags, the queue alert, auto-login days
 * and the sensitive-word suffix switch) through the AppConfig singleton and saves them.
 * handleRequest returns null at once when the stored last-feature build is 6311 or more. When its
 * form parameter is absent it forwards to a JSP view instead. Otherwise it runs one or both apply
 * branches, and each branch stamps UpdateManager.baseId as the last build before calling
 * saveConfig.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.pdf.SensitiveWordFilter;
import com.velronia.xeams.util.UpdateManager;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class BuildUpgradeHandler extends RequestHandlerBase {

	public BuildUpgradeHandler(HttpServletRequest request) {
		super(request);
	}

	/**
	 * The build that added new features to the configuration
	 */
	private static final int newFeatureBuild = 6311;
	private static final String EMPTY = "";
	
	@Override
	public HandlerResponse handleRequest() {
		
		// Nothing to do when the configuration is already current
		if (AppConfig.getInstance().getLastBuildForNewFeatureConfig() >= newFeatureBuild) {
			// Returning null here skips every step below, so nothing is read from the request or
			// saved.
			return null;
		}

		if (request.getParameter("") == null || request.getParameter("").equals("") == false) {
			HandlerResponse result = new HandlerResponse(request);
			result.forward = true;
			result.view = "";
			result.responseType = HandlerResponse.HandlerResponseType.JSP_FILE;
			// The attribute gives the forwarded JSP the build the stored configuration was last
			// updated for.
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getLastBuildForNewFeatureConfig());
			return result;
		}
		
		if (request.getParameter(StringDecoder.decode("")).equals("") ) {
			// Each flag depends on whether its parameter is present, not on its value: any value
			// sets the flag and an absent parameter clears it.
			AppConfig.getInstance().setConfigFlag(33554432L, request.getParameter(StringDecoder.decode("")) != null);
			AppConfig.getInstance().setConfigFlag(134217728L, request.getParameter(StringDecoder.decode("")) != null);
			// The second argument to strToInt is the fallback: 0 for the queue alert here and 14
			// for auto-login days below.
			AppConfig.getInstance().setPrQueueAlert(TGlob.strToInt(request.getParameter(StringDecoder.decode("")), 0));
			AppConfig.getInstance().setLastBuildForNewFeatureConfig(UpdateManager.baseId);
			AppConfig.getInstance().setAutoLoginDays(TGlob.strToInt(request.getParameter(StringDecoder.decode("")), 14));
			
			AppConfig.getInstance().saveConfig();
		}
		
		if (request.getParameter(StringDecoder.decode("")).equals("") ) {
			// Settings are only applied when the stored configuration predates build 6302
			if (AppConfig.getInstance().getLastBuildForNewFeatureConfig() < 6302) {
				AppConfig.getInstance().setConfigFlag(33554432L, request.getParameter(StringDecoder.decode("")) != null);
				AppConfig.getInstance().setConfigFlag(134217728L, request.getParameter(StringDecoder.decode("")) != null);
				AppConfig.getInstance().setPrQueueAlert(TGlob.strToInt(request.getParameter(StringDecoder.decode("")), 0));
				AppConfig.getInstance().setAutoLoginDays(TGlob.strToInt(request.getParameter(StringDecoder.decode("")), 14));
			}
			// The suffix switch belongs to SensitiveWordFilter, not AppConfig, and is set whatever
			// build the check above finds.
			SensitiveWordFilter.getInstance().setSuffixEnabled(request.getParameter(StringDecoder.decode("")) != null);
			
			// The stamp comes after the build check above, so that check still compares against
			// the previous build.
			AppConfig.getInstance().setLastBuildForNewFeatureConfig(UpdateManager.baseId);
			AppConfig.getInstance().saveConfig();
		}
			
		return null;
	}
}
