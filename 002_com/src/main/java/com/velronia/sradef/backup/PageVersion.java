package com.velronia.sradef.backup;

/** One saved version of a page: the name of its file in the site's version folder; versions sort by name. */
public class PageVersion implements Comparable<PageVersion> {

	private final String name;

	public PageVersion(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(PageVersion other) {
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
