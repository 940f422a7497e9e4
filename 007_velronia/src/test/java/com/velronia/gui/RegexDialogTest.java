/*
 * Fills a RegexGrid with rows of pattern, instance and group cells, turns them into
 * RegexSearchParam values, and runs MatchingEngine.search over a fixed three-line text. The tests
 * check the returned text and the span that search records in MatchedPosition.
 */
package com.velronia.gui;

import static org.junit.Assert.assertEquals;

import com.velronia.commons.util.regex.MatchedPosition;
import com.velronia.gui.table.RegexGrid;
import com.velronia.util.helper.regex.MatchingEngine;
import com.velronia.util.helper.regex.RegexSearchParam;

import org.junit.Test;

/** The regex builder's job: the grid's regex rows find their match in the text. */
public class RegexDialogTest {

	private static final String TEXT = "From: alice@example.org\nTo: bob@example.net\nSubject: hi\n";

	/**
	 * Writes the three cells of each row at that row's index; the grid's listener does nothing.
	 */
	private RegexGrid grid(String[][] rows) {
		RegexGrid grid = new RegexGrid(e -> { });
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 3; j++) {
				grid.setValueAt(rows[i][j], i, j);
			}
		}
		return grid;
	}

	@Test
	public void regexRowFindsItsMatchAndPosition() {
		// With instance 1 and group 2, the first "To:" match gives "example.net"; the span runs
		// from "To:" to the newline before "Subject", because \S+ stops at that newline.
		RegexSearchParam[] params = grid(new String[][] { { "To: (\\w+)@(\\S+)", "1", "2" } }).getRegexSearchParams();
		MatchedPosition pos = new MatchedPosition();
		assertEquals("example.net", MatchingEngine.search(TEXT, params, pos));
		assertEquals(TEXT.indexOf("To:"), pos.getStartPosition());
		assertEquals(TEXT.indexOf("\nSubject"), pos.getEndPosition());
	}

	@Test
	public void rowsChainAndPickTheInstance() {
		RegexSearchParam[] params = grid(new String[][] { { "\\w+@\\S+", "2", "1" }, { "@(.*)", "1", "1" } })
				.getRegexSearchParams();
		assertEquals("example.net", MatchingEngine.search(TEXT, params, new MatchedPosition()));
	}

	@Test
	public void badNumbersFallBackToOneAndNoMatchGivesEmpty() {
		// "x" and "" are not numbers and become 1, so the first "word@" match gives group 1,
		// "alice".
		RegexSearchParam[] params = grid(new String[][] { { "(\\w+)@", "x", "" } }).getRegexSearchParams();
		assertEquals(1, params[0].getInstanceNumber());
		assertEquals(1, params[0].getGroupNumber());
		assertEquals("alice", MatchingEngine.search(TEXT, params, new MatchedPosition()));
		// A pattern that does not occur in the text gives an empty string.
		params = grid(new String[][] { { "nothing-here", "1", "1" } }).getRegexSearchParams();
		assertEquals("", MatchingEngine.search(TEXT, params, new MatchedPosition()));
	}
}
