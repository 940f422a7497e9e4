/*
 * Worker that writes the shared payload into its own temp file one byte at a time through a
 * buffered stream, then sets its slot in the shared flag array to 1; ParallelWriter polls that
 * slot. If the file cannot be created or written, the task prints its index and the message and
 * leaves the slot at 0.
 */
package com.velronia.commons.diskspeed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class WriteTask implements Runnable {

	int[] doneFlags;
	int index;
	final ParallelWriter writer; 
	byte[] data;
	
	WriteTask(ParallelWriter handle, int index, byte[] data, int[] flags) {
		this.writer = handle;
		this.index = index;
		this.data = data;
		this.doneFlags = flags;
	}
	
	@Override
	public void run() {
		writeTempFile();
	}
	
	private void writeTempFile() {
		File temp = null;
		try {
			// The prefix joins the task index and the current time, so each thread's name starts
			// differently. The file is deleted when the VM exits.
			temp = File.createTempFile("" + index + (System.currentTimeMillis() + ""), unnamed.G.L(""));
			temp.deleteOnExit();
		} catch (IOException ioe) {
			System.err.println(unnamed.G.L("") + index + unnamed.G.L("") + ioe.getMessage());
			return;
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp));
			for (int i=0;i<data.length;i++) {
				bos.write(data[i]);
			}
			bos.close();
			System.out.print(unnamed.G.L(""));
			// The flag is set only after close has flushed the buffer, so a 1 tells the poller
			// that the file is fully written.
			doneFlags[index] = 1;
		} catch (IOException ioe) {
			System.err.println(unnamed.G.L("") + index +  unnamed.G.L("") + ioe.getMessage());
			return;
		}
	}
}
