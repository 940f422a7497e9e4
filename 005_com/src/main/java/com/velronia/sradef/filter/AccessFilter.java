package com.velronia.sradef.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pages that may be asked for directly: the startup object adds their paths, and the page
 * filter ({@code syncrify.bean.WebFilter}) lets them through.
 */
public class AccessFilter {

	private static final AccessFilter instance = new AccessFilter();

	private final List<String> paths = new CopyOnWriteArrayList<String>();

	private AccessFilter() {
	}

	public static AccessFilter getInstance() {
		return instance;
	}

	public void addPath(String path) {
		if (!paths.contains(path)) {
			paths.add(path);
		}
	}

	public boolean isAllowed(String path) {
		return paths.contains(path);
	}
}
