package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton holding one combined regular expression built from two rule
 * files. It returns the parts of an input string that match the combined
 * expression.
 */
public class PatternMatcher {

	private static PatternMatcher instance = null;
	private String baseDir = "";
	private Pattern pattern = null;
	private boolean enabled;

	/**
	 * Returns whether any rules were loaded.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns an instance of this matcher
	 */
	public static PatternMatcher getInstance() {
		if (instance == null) {
			instance = new PatternMatcher();
		}
		return instance;
	}

	/**
	 * Changes base directory for locating pattern files.
	 */
	public void setBaseDir(String path) {
		baseDir = path;
	}

	/**
	 * Scans the input string and returns a set of strings that match the pattern
	 * specified in the singleton.
	 */
	public Collection<String> findMatches(String input) {
		Collection<String> matches = new ArrayList<String>();
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			// Extract the matched substring
			String match = matcher.group();
			matches.add(match);
		}

		return matches;
	}

	/**
	 * Builds the path for the given context relative to the configured base
	 * location.
	 */
	private String resolvePath(final String context) throws IOException {
		String value = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));

		final StringBuilder newPath = new StringBuilder(unnamed.F.c("")).append(value).append("").append(context);
		return newPath.toString();
	}

	/**
	 * Reads the rule file and appends each rule to the combined expression.
	 * Lines that are blank, start with the ignored prefix or contain no ';' are
	 * skipped; only the part before the ';' is used.
	 * 
	 * @throws IOException
	 */
	private void readRules(final String context, final StringBuilder combinedRegEx, final File inFile) throws IOException {
		final String checkContent = readFileText(context, inFile);

		String patternString = unnamed.F.c("");
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher("");
		LineNumberReader checkerReader = new LineNumberReader(new StringReader(checkContent));
		String strLine = "";
		while ((strLine = checkerReader.readLine()) != null) {
			if (strLine.trim().isEmpty()) {
				// - skip blank lines
				continue;
			}
			if (strLine.startsWith(unnamed.F.c(""))) {
				continue;
			}
			int ind = strLine.indexOf(";");
			if (ind < 0) {
				// -- Invalid line - As it does not contain a semicolon
				continue;
			}
			String rule = strLine.substring(0, ind);
			if (combinedRegEx.length() > 0) {
				combinedRegEx.append(""); // - For subsequent rules
			}
			if (matcher.reset(rule).find()) {
				String group = matcher.group(1);
				String group2 = matcher.group(2);
				combinedRegEx.append(unnamed.F.c(""));

				combinedRegEx.append(group).append(unnamed.F.c(""));
				combinedRegEx.append(unnamed.F.c("")).append(group2).append(unnamed.F.c(""));
			} else {
				Scanner scanner = new Scanner(rule);
				try {
					while (scanner.hasNext()) {
						String r = scanner.next();
						combinedRegEx.append(unnamed.F.c(""));

						combinedRegEx.append(r).append(unnamed.F.c(""));
					}
				} finally {
					scanner.close();
				}
			}
		}
		checkerReader.close();
	}

	/**
	 * Main constructor which loads both rule files and compiles the combined
	 * pattern.
	 */
	private PatternMatcher() {
		enabled = false;
		StringBuilder combinedRegEx = new StringBuilder();
		File inFile = new File(baseDir, unnamed.F.c(""));
		File inFileB = new File(baseDir, unnamed.F.c(""));
		try {
			final String paths = unnamed.F.c("");
			readRules(resolvePath(paths), combinedRegEx, inFile);
			readRules(resolvePath(unnamed.F.c("")), combinedRegEx, inFileB);
			// Compiles the combined pattern
			pattern = Pattern.compile(combinedRegEx.toString());
			enabled = combinedRegEx.length() > 0;
		} catch (Throwable th) {
			LoggingFW.log(40000, this, unnamed.F.c("") + th.getMessage());
		}
	}

	/**
	 * Returns the text of the given rule file.
	 */
	private String readFileText(final String filePath, final File inFile) throws IOException {
		return CommonUtil.readFileText(inFile);
	}

}
