package com.velronia.xeams.rulesengine;

import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RulesEngineTest {

	@Test
	public void testRuleScoring() {
		boolean showResult = false;

		
		/*
		 * Step One: Get hand on an instance of the engine
		 */
		RulesEngine engine = RulesRegistry.getInstance().getRuleSet(101);
		RulesEngine exportTo = RulesRegistry.getInstance().getRuleSet(1);
		
		if (showResult) {
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getFilterList3().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getFilters().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getWarnings().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getRuleSet().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getNoticeList().size()).toString());
		}
		
		
		/*
		 * Once instance is obtained, let us create a 'filter' (aka rule)
		 */
		int score = 20;
		ContentFilterRule rule = null;

		BodyFilter e1 = new BodyFilter();
		e1.setOperator(1);
		e1.setKind(1);
		e1.setValue(unnamed.h.k(""));
		e1.setWeight(score);
		engine.addFilter(e1);
		
		rule = new SubjectFilter();
		rule.setOperator(1);
		rule.setKind(1);
		rule.setValue(unnamed.h.k(""));
		rule.setWeight(score);
		exportTo.addFilter(rule);

		/*
		 * Add a subject rule with a different weight to the engine
		 */
		rule = new SubjectFilter();
		rule.setOperator(1);
		rule.setKind(1);
		rule.setValue(unnamed.h.k(""));
		rule.setWeight(10);
		engine.addFilter(rule);



		/*
		 * Add first IP Filter 
		 */
		CountryFilter ipFilter1 = new CountryFilter();
		ipFilter1.setCountryCode(unnamed.h.k(""));
		ipFilter1.setScore(40);
		
		CountryFilter ipFilter2 = new CountryFilter();
		ipFilter2.setCountryCode(unnamed.h.k("")); 
		ipFilter2.setScore(40);

		exportTo.mergeIpEntry(ipFilter1);
		engine.mergeIpEntry(ipFilter2);


		/*
		 * Add second IP Filter
		 */
		ipFilter1 = new CountryFilter();
		ipFilter1.setCountryCode(unnamed.h.k("")); 
		ipFilter1.setScore(40);
		
		ipFilter2 = new CountryFilter();
		ipFilter2.setCountryCode(unnamed.h.k("")); 
		ipFilter2.setScore(60);

		exportTo.mergeIpEntry(ipFilter1);
		engine.mergeIpEntry(ipFilter2);
		



		
		
		engine.setRetryCount(exportTo.getMaxFilterCount() + 200);
		int defaultIpFilters = engine.getMatchedRules().size();
		
		
		/*
		 * Step 2: Export
		 */
		FilterSynchronizer synchronizer = new FilterSynchronizer();
		List<ContentFilterRule> rules = null;
		Assert.assertNotNull(rules = synchronizer.collectChanges(engine));
		
		
		
		
		/*
		 * Ensure weights are updated
		 */
		FilterLookup lookup = new FilterLookup();
		lookup.loadFilters(engine);
		ContentFilterRule fetched = lookup.getFilter(1, unnamed.h.k(""));
		Assert.assertNotNull(fetched);
		Assert.assertEquals(e1.getWeight(), fetched.getWeight());
		
		ContentFilterRule temp = lookup.getFilter(2, unnamed.h.k(""));
		Assert.assertNotNull(temp);
		Assert.assertEquals(-10, temp.getWeight());
		
		/*
		 * Ensure the count is 200 and one country filter was removed
		 */
		Assert.assertEquals(200, engine.getMaxFilterCount());
		Assert.assertEquals(defaultIpFilters - 1, engine.getMatchedRules().size());
		
		/*
		 * Ensure the country filter's score is now 20
		 */
		boolean found = false;
		for (CountryFilter f : engine.getMatchedRules()) {
			if (f.getCountryCode().equals(unnamed.h.k(""))) {
				found = true;
				Assert.assertEquals(20, f.getScore());
			}
		}
		Assert.assertTrue(found);
		
		if (showResult) {
			System.out.println("");		
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getFilterList3().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getFilters().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getWarnings().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getRuleSet().size()).toString());
			System.out.println(new StringBuilder().append(unnamed.h.k("")).append(engine.getNoticeList().size()).toString());
			System.out.println();

			System.out.println(unnamed.h.k(""));
			Iterator iter = rules.iterator();
			while (iter.hasNext()) {
				ContentFilterRule cf = (ContentFilterRule) iter.next();
				System.out.println(cf.toString());
			}
		}
	}

	@After
	public void tearDown() throws Exception {
	}
	
	
	
	@SuppressWarnings("deprecation")
	@Test
	/**
	 * 1. Create a temporary rules with one rule
	 * 2. Import it into profile 101
	 * 3. Body rule must be imported
	 * 4. Importing into profile 5555 must report false
	 */
	public void testRuleMatching() {
		System.setProperty(unnamed.h.k(""), "");
		
		/*
		 * Step One: Get hand on an instance of the engine
		 */
		RulesEngine engine = RulesRegistry.getInstance().getRuleSet(101);
		RulesEngine engine2 = RulesRegistry.getInstance().getRuleSet(5555);
		RulesEngine engine3 = new RulesEngine(50);
		
		/*
		 * Once instance is obtained, let us create a 'filter' (aka rule)
		 */
		BodyFilter filter = new BodyFilter();
		filter.setOperator(1);
		filter.setKind(3);
		filter.setValue(unnamed.h.k(""));
		filter.setWeight(20);
		engine3.addFilter(filter);
		
		FilterLookup lookup = new FilterLookup();
		lookup.loadFilters(engine);
		ContentFilterRule rule = lookup.getFilter(1, unnamed.h.k(""));
		Assert.assertNull(rule);
		
		FilterSynchronizer synchronizer = new FilterSynchronizer();
		boolean result = synchronizer.importProfile(engine, engine3);
		Assert.assertTrue(result);
		
		
		//
		// Filter must be imported
		//
		lookup = new FilterLookup();
		lookup.loadFilters(engine);
		rule = lookup.getFilter(1, unnamed.h.k(""));
		Assert.assertNotNull(rule);
		
		
		//
		// Importing into profile 5555 must report false
		//
		result = synchronizer.importProfile(engine2, engine3);
		Assert.assertFalse(result);
		
		
		
		
	}

	@Before
	public void setUp() throws Exception {
	}

}
