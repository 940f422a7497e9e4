/*
 * Wraps one File as a TaskBase, adding only this field.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TaskBase;

import java.io.File;

class FileSource  extends TaskBase {

	File file;

	FileSource(File file) {
		
		this.file = file;
	}

}
