/*
 * Checks CommandLine on a pipe-separated record line and on a space-separated line with a quoted
 * argument.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CommandLineTest {

	@Test
	public void parsesARecordLineAsItsCallersRead() {
		// FileSnapshot's record: "name|lastModified|length|isDir|path with | inside"
		CommandLine cl = new CommandLine("f|1700000000|42|0|a|b.txt", "|");
		assertEquals(6, cl.getTokenCount());
		assertEquals("42", cl.getToken(2));
		assertEquals("a|b.txt", cl.getRemainder(3));
		assertEquals("", cl.getArg(9));
		assertEquals("x", cl.getTokenWithDefault(9, "x"));
	}

	@Test
	public void keepsAQuotedArgumentWhole() {
		// With includeQuote false, the quotes are dropped and "My Share" stays one token despite
		// its space.
		String[] args = new CommandLine("mount \"My Share\" /mnt", " ", '"', false).getTokens();
		assertArrayEquals(new String[] { "mount", "My Share", "/mnt" }, args);
	}
}
