package com.velronia.xeams.util;

import com.velronia.xeams.rulesengine.EngineSettings;

/**
 * Decides whether a rule is to be applied.
 * */
public interface RuleFilter {

	/**
	 * @return true if the supplied EngineSettings match this filter.
	 * */
	public boolean matches(EngineSettings s);

	/**
	 * @return true if the rule applies to the supplied EngineSettings.
	 * */
	public boolean appliesTo(EngineSettings s);
	
	/** Return true if the rule is active. */
	public boolean isActive(); 
}
