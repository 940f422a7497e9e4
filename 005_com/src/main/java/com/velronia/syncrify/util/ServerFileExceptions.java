/*
 * Decides whether a file may be handled by testing its path and size against rules read from a
 * text file in the configuration folder. A single shared instance loads the rules when it is built
 * and reloads them from isAllowed once they are more than ten minutes old; each reload empties the
 * rule list first. A file is allowed only if every rule's match test passes, so an absent or empty
 * rule file allows everything.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ServerFileExceptions {
	
	private static final String EXCEPTION_FILE_NAME = "ServerFileException.txt";
	private static ServerFileExceptions instance = null;
	private List<ExceptionFilter> filters = new ArrayList<ExceptionFilter>();
	private long lastLoadedMillis = 0;
	
	public File getExceptionFile() {
		// The folder path and file name are joined by plain concatenation, so the folder path must
		// end with a separator for the file to sit inside it.
		return new File(StaticConfig.getInstance().getConfigFolder() + EXCEPTION_FILE_NAME); 
	}
	
	// Reload the name and size rules from the exception file
	private void reloadFilters() {
		
		File exceptionFile = getExceptionFile();
		
		// With no file the rules are dropped and the load time is left unchanged, so every later
		// isAllowed call tries to load again.
		if (!exceptionFile.exists()) {
			filters.clear();
			return;
		}

		LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
		filters.clear();
		List<String>lines = new ArrayList<String>();
		boolean success = true;
		try {
			CommonUtil.readLines(lines, exceptionFile);
		} catch (IOException e) {
			// On a read error the list stays empty while the load time is still updated, so every
			// file is allowed until the next reload.
			success = false;
		}
		
		if (success) {
			for (int i = 0; i < lines.size(); i++) {
				ExceptionFilter filter = new ExceptionFilter();
				// Lines that fail to parse are skipped; the remaining lines still become rules.
				if (filter.parseLine(lines.get(i))) {
					filters.add(filter);
				}				
			}
		}
		lastLoadedMillis = System.currentTimeMillis();
	}

	/*
	 * Tests a file and its size against every loaded rule. The rules are
	 * reloaded when they are older than ten minutes.
	 */
	public boolean isAllowed(File f, long size) {

		// Should the filters be reloaded?
		if (lastLoadedMillis < (System.currentTimeMillis() - (10*60*1000L))) {
			// Example: rules loaded at time T are kept for every call up to T plus 600000 ms and
			// reloaded by the first call after that.
			reloadFilters();
		}
		
		for (int i = 0; i < filters.size(); i++) {
			// The first rule that rejects ends the scan with false.
			if (!filters.get(i).matches(f, size)) {
				return false;
			}
		}
		return true;
	}
	

	public static ServerFileExceptions getInstance() {
		if (instance == null) {
			instance = new ServerFileExceptions();
		}
		return instance;
		
	}
	private ServerFileExceptions() {
		reloadFilters();
	}
	
	// --------------------------------------------------------------
	private static class ExceptionFilter {
		/**
		 * A rule is either a name rule or a size rule; kind stays 0 until a line parses.
		 */
		static final int KIND_NAME = 2;
		static final int KIND_SIZE = 1;
		private int kind = 0;

		private static final int COMPARE_LESS = 1;
		private static final int COMPARE_EQUAL = 2;
		private static final int COMPARE_GREATER = 3;

		private int comparison = 0;
		/**
		 * -1 marks the size limit as not yet parsed; matches fills it from text on first use.
		 */
		private long size = -1;
		private String text;
		
		private boolean parseLine(String l) {
			
			if (l == null) {
				return false;
			}
			
			TokenHolder df = new TokenHolder(l, " ");
			// A line needs at least a kind word and an operator token, split on spaces; shorter
			// lines are rejected without logging.
			if (df.getTokenCount() < 2) {
				return false;
			}
			
			// The kind word is matched ignoring case; any other word is logged and the line
			// rejected.
			if (df.getTokenAt(0).equalsIgnoreCase("name")) {
				kind = KIND_NAME;
			} else if (df.getTokenAt(0).equalsIgnoreCase("size")) {
				kind = KIND_SIZE;
			} else {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + l + StringDecoder.xorDecode(""));
				return false;
			}
			
			// The second token selects the comparison and must match exactly; an unknown operator
			// is logged and the line rejected.
			if (df.getTokenAt(1).equals(StringDecoder.xorDecode(""))) {
				comparison = COMPARE_GREATER;
			} else if (df.getTokenAt(1).equals(StringDecoder.xorDecode(""))) {
				comparison = COMPARE_LESS;
			} else if (df.getTokenAt(1).equals(StringDecoder.xorDecode(""))) {
				comparison = COMPARE_EQUAL;
			} else {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + l + StringDecoder.xorDecode(""));
				return false;
			}
			
			String value = df.getTokenAt(1);
			if (value == null || value.trim().length() == 0) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + l + StringDecoder.xorDecode(""));
				return false;
			}
			text = value;
			return true;
		}

		private boolean matches(File f, long size) {
			// A size rule rejects when the size lies on the stated side of the limit, for example
			// a greater-than rule with limit 100 rejects 150 but lets 100 through.
			if (kind == KIND_SIZE) {
				if (this.size == -1) {
					// The parsed limit is cached; if parsing yields -1 it is parsed again on the
					// next call.
					this.size = CommonUtil.parseSize(text);
				}

				if (comparison == COMPARE_GREATER && size > this.size) {
					return false;
				} else if (comparison == COMPARE_LESS && size < this.size) {
					return false;
				} else if (comparison == COMPARE_EQUAL && size == this.size) {
					return false;
				} 
			} 
			if (kind == KIND_NAME) {
				if (f != null && f.getAbsolutePath().equalsIgnoreCase(text)) {
					return true;
				}
			}
			
			return true;
		}
			
	}
}
