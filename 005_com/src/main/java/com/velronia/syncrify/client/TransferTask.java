/*
 * Collects progress reported through MergeListener callbacks for one merge and exposes it through
 * getters and a multi-line toString. Each callback only stores its argument, often in a field with
 * a different name: setBlockSize fills code, setMatchCount fills retries, setTotalLength fills
 * deadline, setElapsed fills offset, setBytesCopied fills totalBytes and setProgress fills state.
 * A value of -1 means that callback has not been called yet.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.synamerge.MergeListener;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class TransferTask implements MergeListener {

	private File file;
	private int code = -1;
	private int retries;
	private int state;
	private long deadline = -1;
	private long offset;
	private long totalBytes;
	private boolean finished = false;

	/**
	 * Sets state, totalBytes, offset and retries to -1 here; code and deadline already start at -1
	 * from their initializers, so all six numbers share the same unset marker.
	 */
	public TransferTask() {
		state = -1;
		finished = false;
		totalBytes = -1;
		offset = -1;
		retries = -1;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getOffset() {
		return offset;
	}

	@Override
	public void setOutputFile(File temporaryTargetFile) {
		this.file = temporaryTargetFile;
	}

	public int getCode() {
		return code;
	}

	@Override
	public void setBlockSize(int blockSize) {
		code = blockSize;
	}

	public long getDeadline() {
		return deadline;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void setMatchCount(int matchingCount) {
		this.retries = matchingCount;
	}

	@Override
	public void setTotalLength(long totalLength) {
		this.deadline = totalLength;
	}

	@Override
	public String toString() {
		String str = "\r\n";
		return StringDecoder.xorDecode("") + this.file.getAbsolutePath() + str + StringDecoder.xorDecode("") + CommonUtil.formatSize(this.file.length()) + str + StringDecoder.xorDecode("")
		      + CommonUtil.formatSize(totalBytes) + str + StringDecoder.xorDecode("") + code + str + StringDecoder.xorDecode("") + CommonUtil.formatSize(deadline) + str + StringDecoder.xorDecode("") + state
		      + str + StringDecoder.xorDecode("") + CommonUtil.formatTime(offset) + str + StringDecoder.xorDecode("") + retries;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public void setProgress(int state) {
		this.state = state;
	}

	public int getRetries() {
		return retries;
	}

	public int getState() {
		return state;
	}

	@Override
	public void setElapsed(long elapsed) {
		this.offset = elapsed;
	}

	@Override
	public void setBytesCopied(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * Marks the task done; setFinished can later set it back to false.
	 */
	@Override
	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

}
