/*
 * Declares an operation applied to a File together with an int depth.
 */
package com.velronia.task;

import java.io.File;

public interface FileAction {
	public void apply(File f, int depth);

}
