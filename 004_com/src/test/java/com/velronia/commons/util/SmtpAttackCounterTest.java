/*
 * Calls the record method of the shared tracker from getInstance eleven times for one address with
 * type atSmtp420. It expects counts 1 through 11 in order and the address to stay unblocked after
 * each call.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class SmtpAttackCounterTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAttackCounter() {
		String ip = StringDecoder.decode("");
		// The count must start at 1, so no earlier code in the same JVM may have recorded this
		// address on the singleton; setUp and tearDown only delegate and reset nothing.
		assertEquals(1, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(2, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(3, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(4, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(5, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(6, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(7, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(8, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(9, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		assertEquals(10, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
		// Even after the eleventh record the address must not be blocked, so the test requires
		// that eleven records of this type alone do not trigger a block.
		assertEquals(11, AttackerTracker.getInstance().recordAttack(ip, AttackerTracker.AttackerType.atSmtp420));
		assertFalse(AttackerTracker.getInstance().isBlocked(ip));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
