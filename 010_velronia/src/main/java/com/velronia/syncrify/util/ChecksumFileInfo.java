/*
 * Holds the state of one file during a checksum-based transfer: its digest and checksum, size,
 * block checksums, chunk size, temp and target files, changed and verified flags, retry count and
 * sequence. The constructor records the creation time and raises a static counter that finalize
 * lowers again. The version-file helpers build a file name from a numeric key and place it either
 * through TempFileManager or next to the target file, depending on a system property. describe
 * joins the main fields into one line of text.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

public class ChecksumFileInfo {		
	
	/**
	 * Shared by all instances: it counts objects constructed minus objects finalized, so it is
	 * only as current as the garbage collector.
	 */
	public static long instanceCount = 0;
	
	private String digest;
	private long fileSize;
	private ChecksumBlock[] blocks;
	private long chunkSize;
	private File tempFile;
	private File targetFile;
	private boolean changed = false;
	private boolean verified = false;
	private long createdTime;			
	private String relativePath;
	private String checksum;
	private int retryCount;
	private long sequence;
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	/**
	 * targetFile must already be set and must have a parent directory, because getParentFile is
	 * used without a null check.
	 */
	public void createParentDirs () {
		File d = targetFile.getParentFile();
		if (d.exists() == false) {
			d.mkdirs();
		}
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String getDigest() {
		return digest;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public void finalize()  {
        instanceCount--;				
	}
	
	
	/**
	 * Block count and target start as placeholder text, so describe works before setBlocks or
	 * setTargetFile has been called.
	 */
	public String describe () {
		String blockCount = unnamed.G.L("");
		String target = unnamed.G.L("");
		
		if (blocks !=null) {
			blockCount = blocks.length+"";
		}
		if (targetFile != null) { 
			target = targetFile.getAbsolutePath();
		}
		
		return 	unnamed.G.L("") + relativePath
				+ unnamed.G.L("") + digest
				+ unnamed.G.L("") + checksum
				+ unnamed.G.L("") + retryCount
				+ unnamed.G.L("") + blockCount
				+ unnamed.G.L("") + target
				+ unnamed.G.L("") + FileUtil.formatDateTime(createdTime);				
	}
	
	public void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * The int chunk size is widened to long, and the creation time is taken at construction.
	 */
	public ChecksumFileInfo (int chunkSize) {
		instanceCount++;
		createdTime = System.currentTimeMillis();
		this.chunkSize = chunkSize;
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public ChecksumBlock[] getBlocks() {
		return blocks;
	}

	public File getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}

	public boolean isVerified() {
		return verified;
	}

	public File getTempFile() {
		return tempFile;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public boolean isChanged() {
		return changed;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Type 4 returns the target file itself and ignores the key. Any other type checks the system
	 * property: on a match it asks TempFileManager for a temp file named from the key, passing
	 * true. Otherwise it builds a file named from the key in targetFile's directory, for example
	 * key 7 with target /a/b.txt gives a file in /a whose name starts with 7.
	 */
	public File getVersionFile(long key, int type) {

		if (type == 4) {
			return targetFile;
		}
		
		String str= System.getProperty(
				unnamed.G.L(""), unnamed.G.L(""));
		if (str.equalsIgnoreCase(unnamed.G.L(""))) {
			return TempFileManager.getInstance().createTempFile(key+unnamed.G.L(""), true);
		} else {
			String parent = targetFile.getParent();
			return new File(parent, key+unnamed.G.L(""));
		}
	}

	public void setBlocks(ChecksumBlock[] blocks) {
		this.blocks = blocks;
	}

	public long getSequence() {
		return sequence;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Works like getVersionFile without the type shortcut, but passes false to createTempFile
	 * instead of true.
	 */
	public File getPlainVersionFile(long key) {
		String str= System.getProperty(
				unnamed.G.L(""), unnamed.G.L(""));
		if (str.equalsIgnoreCase(unnamed.G.L(""))) {						
			return TempFileManager.getInstance().createTempFile(key+unnamed.G.L(""), false);
		} 
		String parent = targetFile.getParent();
		return new File(parent, key+unnamed.G.L(""));
	}

	
	public int getRetryCount() {
		return retryCount;
	}
}
