package com.velronia.commons.merge.test;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * <p>Description: This class is a placeholder. Its tests always fail as reminders of pending merge work</p>
 */
public class PlaceholderTest  extends TestCase	{

	@Override
	protected void tearDown() throws Exception {	super.tearDown();	}
	public void testNotWritten () { fail(StringDecoder.decode("")); }
	public void testPending () { fail(StringDecoder.decode(""));	}
	@Override
	protected void setUp() throws Exception {super.setUp();	}

	public void testTodo() {
		fail(StringDecoder.decode(""));
	}

	public void testStub() {
		fail(StringDecoder.decode(""));
	}

}
