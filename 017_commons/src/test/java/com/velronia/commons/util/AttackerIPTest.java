/*
 * Feeds repeated atSmtp420 events for one address into the shared AttackerIP instance, checking
 * that the returned count rises by one per call and that the address is not reported as an
 * attacker. Counts start at 1 only if nothing earlier in the same JVM used this address and type,
 * since the singleton keeps its table.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class AttackerIPTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddDelayedAttacker() {
		
		String ip = "1.2.3.4";
		int count;
		
		// Each call returns -1 instead if delayed.ip.blacklisting.enabled is set to something
		// other than true or the address counts as friendly.
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(1, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(2, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(3, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));

		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(4, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(5, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));

		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(6, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(7, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));

		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(8, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(9, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));

		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(10, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
		// With the default threshold of 10, this eleventh call is the first above it; isAttacker
		// stays false only if isIPWhitelisted matches the resolved host name or a higher threshold
		// is configured.
		count = AttackerIP.getInstance().addDelayedAttacker(ip, AttackerIP.AttackerType.atSmtp420);
		assertEquals(11, count);
		assertFalse(AttackerIP.getInstance().isAttacker(ip));
		
	}

}
