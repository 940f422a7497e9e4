/*
 * JUnit 3 tests for the shared EffectiveTldLookup instance. Each test first asserts that the rule
 * set loaded, then checks input hosts against their expected registered domains or against null.
 */
package com.velronia.commons.publicsuffix;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EffectiveTldLookupTest extends TestCase {
	private EffectiveTldLookup lookup;

	/**
	 * Each pair holds the expected registered domain first and the input host second, so index 0
	 * is compared with the lookup of index 1.
	 */
	String[][] domainCases = {
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
			{unnamed.I.C(""),	unnamed.I.C("")	},
	};

	/**
	 * Hosts expected to yield null. Readiness is asserted first, so a null here must come from the
	 * rule walk and not from unloaded rules.
	 */
	String[] invalidHosts = {
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
			unnamed.I.C(""),
	};

	public EffectiveTldLookupTest(String arg0) {
		super(arg0);
	}

	public static Test suite() {
		return new TestSuite(EffectiveTldLookupTest.class);
	}

	public void testRegisteredDomains() {
		// getRegisteredDomain returns null whenever the rules failed to load, so this guard keeps
		// a load failure from looking like wrong answers.
		assertTrue(EffectiveTldLookup.getInstance().isReady());
		for (String hosts[] : domainCases) {
			assertEquals(hosts[0], lookup.getRegisteredDomain(hosts[1]));
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// getInstance lazily creates a singleton, so the tests share one instance and the rule
		// file is read once.
		lookup = EffectiveTldLookup.getInstance();
	}

	public void testUnregisteredDomains() {
		assertTrue(EffectiveTldLookup.getInstance().isReady());
		for (String host : invalidHosts) {
			assertNull(lookup.getRegisteredDomain(host));
		}
	}
}
