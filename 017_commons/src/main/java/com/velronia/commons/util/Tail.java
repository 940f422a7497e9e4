package com.velronia.commons.util;

import com.velronia.commons.util.regex.MatchingEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

/**
 * 
 * This class reads the last so many lines in a file. The file is read one 
 * line at a time and only the last n lines are kept, in a circular buffer.
 * 
 */

public class Tail {

	private File file;

	public Tail(String fileName) {
		file = new File(fileName);
	}

	public Tail(File file) {
		this.file = file;
	}

	/**
	 * Returns last so many lines from the file
	 * @param numberOfLines Number of lines to return
	 * @param filterRegex Regex pattern to use to filter the lines. Pass null not filter
	 * @param formatHtml If it needs to be HTML friendly pass true
	 * @return String containing the last lines
	 */
	public String displayLines(int numberOfLines, String filterRegex, boolean formatHtml) {
		return displayLines(numberOfLines, filterRegex, formatHtml, null);
	}

	/**
	 * Returns last so many lines from the file
	 * @param numberOfLines Number of lines to return
	 * @param filterRegex Regex pattern to use to filter the lines. Pass null not filter
	 * @param formatHtml If it needs to be HTML friendly pass true
	 * @param lineList Returns the list <code>lineList</code> containing the last lines
	 * @return String containing the last lines
	 */
	public String displayLines(int numberOfLines, String filterRegex, boolean formatHtml, List<String> lineList) {

		// Circular buffer with numberOfLines slots; index is the next slot to write. numberOfLines
		// must be at least 1, or writing the first line fails.
		String[] lines = new String[numberOfLines];

		int index = 0;
		try {
			LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(file)));

			String oneLine;

			while (true) {
				oneLine = reader.readLine();
				if (oneLine == null)
					break;

				// If filter is active, let's see if the line matches what we want
				if (filterRegex != null && filterRegex.length() > 0) {
					if (!MatchingEngine.search(oneLine, filterRegex)) {
						continue;
					}
				}

				// Example: n=3 and five lines leave slots [4,5,3] with index at 2.
				if (index >= numberOfLines)
					index = 0;

				lines[index] = oneLine;
				index++;
			}

			// If specified by user, we need to format the string to be displayed in
			// HTML format. That means we need to replace all special characters with
			// their corresponding HTML equivalent.

			reader.close();

			if (formatHtml) {
				for (int i = 0; i < lines.length; i++) {
					lines[i] = TGlob.fixHtmlString(lines[i]);
				}
			}

			StringBuffer result = new StringBuffer(32000);
			// Oldest first. Slots from index to the end hold the older lines once the buffer has
			// wrapped, then slots 0 to index-1 hold the newest. Continuing the example, the output
			// is 3,4,5. Null slots, present when fewer lines exist than requested, are skipped.
			for (int i = index; i < numberOfLines; i++) {
				if (lines[i] != null) {
					result.append(lines[i]).append(TGlob.LINE_SEP);
					// lineList receives the same lines in the same order, appended after any
					// existing content.
					if (lineList != null)
						lineList.add(lines[i]);
				}
			}

			for (int i = 0; i < index; i++) {
				if (lines[i] != null) {
					result.append(lines[i]).append(TGlob.LINE_SEP);
					if (lineList != null)
						lineList.add(lines[i]);
				}
			}

			return result.toString();

		} catch (FileNotFoundException ex) {
			// Errors come back as text starting with "ERROR: " rather than being thrown. lineList
			// is left untouched in that case.
			return "ERROR: " + file.getAbsolutePath() + " not found";
		} catch (IOException ioe) {
			return "ERROR: " + ioe.getMessage();
		}

	}

	public static void main(String[] args) {
		Tail tail1 = new Tail("logs/SMTPProxyConversation.log");

		long start = System.currentTimeMillis();

		String answer = tail1.displayLines(20, null, false);

		long stop = System.currentTimeMillis();
		System.out.println("It took " + (stop - start) + " ms to read the file");
		System.out.println(answer);

	}
}
