/*
 * Exercises MultiCommandRunner by passing command arrays to its run methods and asserting the
 * returned codes. One check sends output to byte streams and prints what was captured. The other
 * runs one command to buffers with no timeout, then another with a timeout. setUp and tearDown
 * only delegate to the superclass.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class CommandRunnerTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void checkRunCapturesOutput() {

		String cmd[] = { unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode("") };

		MultiCommandRunner cr = new MultiCommandRunner();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream baos_error = new ByteArrayOutputStream();

		// Standard output goes to baos and error output to baos_error; only the returned code is
		// asserted, not the captured text.
		assertEquals(5, cr.runToStreams(cmd, baos, baos_error, null,
		new String[] { unnamed.StringTable.decode("") },
		0));

		String out = new String(baos.toByteArray());
		String err = new String(baos_error.toByteArray());

		// Give the started processes time to flush their streams
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} // wait

		// The captured text is printed for inspection only; nothing here checks its content.
		System.out.println(unnamed.StringTable.decode("") + out);
		System.out.println(unnamed.StringTable.decode("") + err);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void checkRunWithTimeout() {
		final String cmd1[] = { unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode("") };

		MultiCommandRunner cr1 = new MultiCommandRunner();
		// Without a timeout, this command is expected to exit normally with 0.
		int ret = cr1.runToBuffers(cmd1, new StringBuffer(), new StringBuffer());
		assertEquals(0, ret);

		String cmd2[] = { unnamed.StringTable.decode(""),
				unnamed.StringTable.decode(""),
				unnamed.StringTable.decode("") };

		// -100 is returned when the command does not finish within the timeout
		MultiCommandRunner cr2 = new MultiCommandRunner();
		// A separate runner instance is used, and 5000 is passed as the timeout argument.
		ret = cr2.runWithTimeout(cmd2, new StringBuffer(), new StringBuffer(), 5000);
		assertEquals(-100, ret);
	}
}
