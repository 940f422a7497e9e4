/*
 * Callback contract a drop target uses to hand over each dropped file.
 */
package com.velronia.filedrop;

import java.io.File;

public interface FileDropListener {

	public void fileDropped(Object obCaller, File f, int nCount, int nIndex);

}
