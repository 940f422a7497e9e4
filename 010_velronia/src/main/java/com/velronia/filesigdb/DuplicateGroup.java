/*
 * Collects the files found to share one signature and size; callers add to the returned list
 * directly.
 */
package com.velronia.filesigdb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DuplicateGroup {

	private List<File> files;
	public DuplicateGroup(  ) {
		files = new ArrayList<File>();
	}
	public List<File> getFiles() {
		return files;
	}
}
