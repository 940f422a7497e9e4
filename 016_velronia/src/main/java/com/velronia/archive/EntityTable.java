package com.velronia.archive;

import org.apache.commons.lang.StringEscapeUtils;

/** Known HTML character entities, through commons-lang's table. */
public class EntityTable {

	/** Length of the longest entity, "&" and ";" included. */
	public static int maxEntityLength() {
		return 10;
	}

	/** true if the text (like "&amp;") is a known entity. */
	public static boolean isKnownEntity(String entity) {
		return !StringEscapeUtils.unescapeHtml(entity).equals(entity);
	}
}
