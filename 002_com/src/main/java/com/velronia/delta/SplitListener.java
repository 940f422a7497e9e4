/*
 * Callback interface with separate notifications for bytes, part index and size, part file,
 * percent, offset and completion.
 */
package com.velronia.delta;

import java.io.File;

public interface SplitListener {
	public void onBytes(long bytes);

	public void onPartIndex(int index);

	public void onPartSize(int size);

	public void onSizeLong(long size);

	public void onPartFile(File file);

	public void onPercent(int percent);

	public void onOffset(long offset);

	public void onDone();
}
