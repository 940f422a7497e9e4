/*
 * Checks that BeanLoader.readAll, given a BeanMapper whose bean type is Item, turns a header row
 * and the data rows below it into a list of Item beans in row order.
 */
package com.velronia.commons.beanmapping;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

/** Rows of a delimited text (header row names the properties) become beans; a quoted field keeps its comma. */
public class BeanLoaderCsvTest {

	/**
	 * A bean with name and count properties that match the header's column names; the count text,
	 * such as "3", ends up in an int field.
	 */
	public static class Item {
		private String name;
		private int count;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
	}

	@Test
	public void readsRowsIntoBeans() {
		BeanMapper<Item> mapper = new BeanMapper<>();
		mapper.setBeanType(Item.class);
		// The text holds a header and two data rows, and the second row's first field is quoted,
		// so it reads as two fields and not three.
		List<Item> items = new BeanLoader<Item>().readAll(mapper,
				new StringReader("name,count\nplain,3\n\"with, comma\",7\n"));
		assertEquals(2, items.size());
		assertEquals("plain", items.get(0).getName());
		assertEquals(3, items.get(0).getCount());
		assertEquals("with, comma", items.get(1).getName());
		assertEquals(7, items.get(1).getCount());
	}
}
