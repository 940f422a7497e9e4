package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;

import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Applies the default settings to the rule set profiles.
 */
public class ProfileInitializer {

	public ProfileInitializer() {
		applyDefaults();
	}
	
	/**
	 * Just like the name of this function, this just applies the default settings on the profiles
	 */
	@SuppressWarnings("unchecked")
	private void applyDefaults() {
		RulesRegistry registry = RulesRegistry.getInstance();
		Enumeration<RulesEngine> e = registry.getRuleSets();
		String masterProfile = null;
		RulesEngine engine;
		String version = BrandingSettings.getInstance().getUpdateUrl();
		masterProfile = UrlFetcher.fetchUrl(version + StringDecoder.decode(""));
		boolean loadLegacy = masterProfile == null || masterProfile.isEmpty();
		if (loadLegacy) {
			masterProfile = TGlob.unGarber(StringDecoder.decode(""));
		}
		while (e.hasMoreElements()) {
			engine = e.nextElement();
			if (engine.getProfileId() == 0) {
				/*
				 * Profile 0 is left unchanged
				 */
			} else if (engine.getProfileId() == 99) {
				/*
				 * Profile 99 is left unchanged
				 */
			} else {
				engine.setTrainingFlag(true);
				engine.setEnabledFlag(true);
				engine.setCheckEnabled(false);
				engine.setEnabled(false);
				engine.loadProfile(masterProfile);
				engine.propagateProfileChange();
			}
		}
	}
}
