/*
 * Decides whether a file passes rules read, one per line, from a text file in the config folder.
 * The singleton loads the rules when it is created, and accepts reloads them once the last load is
 * more than ten minutes old. accepts then rejects the file as soon as one rule rejects it. With no
 * rule file, or no parsable lines, every file is accepted.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerFileExceptions {

	/**
	 * Appended to the config folder path with no separator, so that path must end with one.
	 */
	private static final String EXCEPTION_FILE_NAME = "ServerFileException.txt";

	private List<ExceptionRule> filters;
	private long lastLoaded;

	private static ServerFileExceptions instance = null;

	public static ServerFileExceptions getInstance() {
		if (instance == null) {
			instance = new ServerFileExceptions();
		}

		return instance;
	}

	public File getExceptionFile() {
		return new File(StaticConfig.getInstance().getConfigFolder() + ServerFileExceptions.EXCEPTION_FILE_NAME);
	}

	private ServerFileExceptions() {
		this.filters = new ArrayList<ExceptionRule>();
		this.lastLoaded = 0;
		this.reload();
	}

	private void reload() {
		File srcFile = getExceptionFile();
		// A missing file clears the rules but leaves lastLoaded unchanged, so until a successful
		// load each accepts call checks for the file again.
		if (!srcFile.exists()) {
			this.filters.clear();
			return;
		}
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		this.filters.clear();

		List<String> lines = new ArrayList<String>();
		if (FileUtil.readLinesInto(lines, srcFile)) {

			for (int i=0; i<lines.size(); i++) {
				ExceptionRule rule = new ExceptionRule();
				if (rule.parse(lines.get(i))) {
					this.filters.add(rule);
				}
			}
		}


		this.lastLoaded = System.currentTimeMillis();
	}

	public boolean accepts(File file, long referenceTimeInMillis) {
		// Example: loaded at 0 ms and called at 660000 ms, 0 < 60000 triggers a reload.
		if (this.lastLoaded < System.currentTimeMillis() - 10 * 60 * 1000) {
			this.reload();
		}

		for (int i=0; i<this.filters.size(); i++) {
			if (this.filters.get(i).accepts(file, referenceTimeInMillis) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * One rule built from one line: the first token picks name or size, case-insensitively, and
	 * the second is matched against three decoded constants to pick the mode.
	 */
	private static class ExceptionRule {
		static final int KIND_SIZE = 1;
		static final int KIND_NAME = 2;

		private String value;
		private int kind;
		private int mode;

		static final int MODE_ONE = 1;
		static final int MODE_TWO = 2;
		static final int MODE_THREE = 3;

		private long referenceTime;

		ExceptionRule() {
			// -1 marks the reference time as not yet read; accepts fills it on first use and keeps
			// it until a reload builds new rules.
			this.referenceTime = -1;
			this.kind = 0;
			this.mode = 0;
		}

		private boolean parse(String value2) {
			if (value2 == null) {
				return false;
			}

			CommandLine cmdLine = new CommandLine(value2, " ");

			if (cmdLine.count() < 2) {
				return false;
			}

			if (cmdLine.get(0).equalsIgnoreCase("name")) {
				this.kind = KIND_NAME;
			} else if (cmdLine.get(0).equalsIgnoreCase("size")) {
				this.kind = KIND_SIZE;
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + value2 + StringDecoder.decode(""));
				return false;
			}

			if (cmdLine.get(1).equals(StringDecoder.decode(""))) {
				this.mode = MODE_THREE;
			} else if (cmdLine.get(1).equals(StringDecoder.decode(""))) {
				this.mode = MODE_ONE;
			} else if (cmdLine.get(1).equals(StringDecoder.decode(""))) {
				this.mode = MODE_TWO;
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + value2 + StringDecoder.decode(""));
				return false;
			}

			String temp = cmdLine.getToken(1);

			if (temp == null || temp.trim().length() == 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + value2 + StringDecoder.decode(""));
				return false;
			}
			this.value = temp;

			return true;
		}

		private boolean accepts(File file, long referenceTimeInMillis) {

			if (this.kind == KIND_SIZE) { // file is ignored
				if (this.referenceTime == -1) {
					this.referenceTime = FileUtil.lastModifiedOf(this.value);
				}

				// Mode one rejects reference times at or before the cached time, mode three
				// rejects later ones, and any other mode passes; e.g. with a cached 5000, mode one
				// rejects 5000 and accepts 6000.
				if (this.mode == MODE_ONE && referenceTimeInMillis < this.referenceTime) {
					return false;
				}

				if (this.mode == MODE_THREE && referenceTimeInMillis > this.referenceTime) {
					return false;
				}

				if (this.mode == MODE_ONE && referenceTimeInMillis == this.referenceTime) {
					return false;
				}
			}

			// Name rules return true whether or not the absolute path matches, so only size rules
			// can reject a file.
			if (this.kind == KIND_NAME) {
				if (file != null && file.getAbsolutePath().equalsIgnoreCase(this.value)) {
					return true;
				}
			}

			return true;
		}
	}
}
