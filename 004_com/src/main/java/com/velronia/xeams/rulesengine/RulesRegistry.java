package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class RulesRegistry  {
	private static RulesRegistry instance = null;

	private Hashtable<Integer, RulesEngine> rules = new Hashtable<Integer, RulesEngine>(11);
	
	
	/**
	 * Private default constructor to enforce singleton
	 */
	private RulesRegistry() {
	}
	
	
	
	
	public void removeRuleSet(int ruleSet) {
		rules.remove(new Integer(ruleSet));
	}
	
	
	
	public void clearRules() {
		rules = new Hashtable<Integer, RulesEngine>(11);
	}
	
	
	public RulesEngine getOrCreateRuleSet(int id, boolean createNew) {
		RulesEngine engine = rules.get(new Integer(id));
		if (engine == null) {
			engine = new RulesEngine(id, createNew);
			
			if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(10000, this, new StringBuilder().append(unnamed.h.k("")).append(id).append(unnamed.h.k("")).append(engine.getFilterList3().size()).append(unnamed.h.k("")).append(engine.getFilters().size()).append(unnamed.h.k("")).append(engine.getWarnings().size()).toString());
			rules.put(new Integer(id), engine);
		}
		return engine;
	}

	
	
	/**
	 * Returns the rules for the given profile ID. If no such rule is
	 * present then new rule set will be created and will be associated with
	 * the given ID. 
	 * @param ruleSetID Profile ID
	 * @return the rules for the given profile ID.
	 */
	public RulesEngine getRuleSet(int ruleSetID) {
		return getOrCreateRuleSet(ruleSetID, false);
	}

	


	public static void resetRuleSet(int ruleSetID) {
		
		//
		// Get or create the rule set and reset it
		//
		RulesEngine ruleSet = getInstance().getOrCreateRuleSet(ruleSetID, true);
		ruleSet.getRuleSet().clear();
		ruleSet.getFilters().clear();
		ruleSet.getWarnings().clear();
		ruleSet.getFilterList3().clear();
		ruleSet.getNoticeList().clear();
		ruleSet.getMatchedRules().clear();
		ruleSet.getBlacklist().clear();
		ruleSet.getWhitelist().clear();

		//
		// Disable all custom filters and blacklist servers
		//
		Iterator iterCustomFilter = ruleSet.getCustomFilters().iterator();
		while (iterCustomFilter.hasNext()) {
			CustomFilter cf = (CustomFilter) iterCustomFilter.next();
			cf.setEnabled(false);
		}
		
		Iterator iterRDNS = ruleSet.getReportEntries().iterator();
		while (iterRDNS.hasNext()) {
			BlacklistServer r = (BlacklistServer) iterRDNS.next();
			r.setEnabled(false);
		}
		ruleSet.setActive(true);
		
		ruleSet.refreshFilters();

		//
		// Propagate the profile change
		//
		ruleSet.propagateProfileChange();
	}
	
	
	
	
	/** Resets the rule set of every profile loaded (as {@link #resetRuleSet(int)} resets one). */
	public static void resetRuleProfiles() {
		java.util.List<RulesEngine> engines = java.util.Collections.list(getInstance().getRuleSets());
		for (RulesEngine engine : engines) {
			resetRuleSet(engine.getProfileId());
		}
	}

	/**
	 * Returns the instance of the class
	 * @return the instance of the class
	 */
	public static RulesRegistry getInstance() {
		if (instance == null) instance = new RulesRegistry();
		return instance;
	}


	public Enumeration<RulesEngine> getRuleSets() {
		return rules.elements();
	}
	

	


}
