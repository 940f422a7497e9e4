package com.velronia.sradef.backup;

/** One saved version of a page: the name of the file that holds it. Written from its caller (PageProcessor). */
public class PageVersion {

	private final String name;

	public PageVersion(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
