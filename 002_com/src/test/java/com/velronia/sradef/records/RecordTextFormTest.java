package com.velronia.sradef.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * A page record and a key record read from their delimited text form land in the columns their DAO bases persist,
 * and are written back unchanged.
 */
public class RecordTextFormTest {

	@Test
	public void pageRecordKeepsItsColumns() {
		String line = "7;Home;/index;site1;page;2;b;Start;2024-01-02 03:04:05.0;2024-02-03 04:05:06.0;3;notes;";
		Document2 page = new Document2();
		assertNull(page.parseRecord(line, ";"));
		assertEquals(Integer.valueOf(7), page.getRank());
		assertEquals("Home", page.getText());
		assertEquals("site1", page.getCategory());
		assertEquals(Integer.valueOf(3), page.getSequence());
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), page.getStartTime());
		assertEquals(Timestamp.valueOf("2024-02-03 04:05:06"), page.getEndTime());
		assertEquals(line, page.toDelimitedString(";"));
	}

	@Test
	public void keyRecordKeepsItsColumns() {
		UpdatableRecord key = new UpdatableRecord();
		assertNull(key.parseRow("5;2;home;12 14;note;", ";"));
		assertEquals(Integer.valueOf(5), key.getId());
		assertEquals("home", key.getName());
		assertEquals("5;2;home;12 14;note;", key.toLine(";"));
	}
}
