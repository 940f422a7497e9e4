package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

/**
 * This class returns the last lines of a file
 * 
 *
 */
public class FileTailer {

	private File file;

	public FileTailer(File in_file) {
		file = in_file;
	}

	/**
	 * Constructs the object that reads the specified file
	 * 
	 * @param in_file
	 *            Full path name to the file to be read
	 */
	public FileTailer(String in_file) {
		file = new File(in_file);
	}

	/**
	 * Returns specified number of lines from the file
	 * 
	 * @param aLineCount Number of lines to read
	 * @param pattern if not null and not empty, only lines containing the pattern are kept
	 * @param trimLeadingTimestamp if true, then the leading timestamp is removed from each kept line. This is done AFTER the pattern check.
	 * 
	 * @return Lines of the file as a string extracted by tailing
	 */
	public String readLastLines(int aLineCount, String pattern, boolean trimLeadingTimestamp) {
		return readLastLines(aLineCount, pattern, trimLeadingTimestamp, null);
	}
	/**
	 * Returns specified number of lines from the file
	 * 
	 * @param aLineCount Number of lines to read
	 * @param pattern if not null and not empty, only lines containing the pattern are kept
	 * @param trimLeadingTimestamp if true, then the leading timestamp is removed from each kept line. This is done AFTER the pattern check.
	 * @param result If not null, also return the tailed lines here
	 * 
	 * @return Lines of the file as a string extracted by tailing
	 */
	public String readLastLines(int aLineCount, String pattern, boolean trimLeadingTimestamp, List<String> result) {

    int lineIndex = 0;

    // Save the lines here
    String[] lines = new String[aLineCount];

      LineNumberReader aReader;
      try {
      	aReader = new LineNumberReader(new BufferedReader(new FileReader(file)));
      String aLine;
      while ((aLine = aReader.readLine()) != null) {
      	
      	// Should we include this line
      	if (pattern != null && pattern.length() > 0 && !RegexUtils.contains(aLine, pattern)) {
      	} else {      	
      		if (lineIndex >= aLineCount) {
      			lineIndex = 0;
      		}
      		lines[lineIndex++] = aLine;
      	}
      }

      aReader.close();
      
      if (trimLeadingTimestamp) {
      	for (int i =0; i < lines.length; i++) {
      		lines[i] = FileUtil.trimLeadingTimestamp(lines[i]);
      	}
      }
      
      // Now, append from lineIndex till end and then lines[0] to lines[lineIndex]
      
      StringBuffer headers = new StringBuffer(32000);
      for (int i = lineIndex; i < aLineCount; i++) {
      	if (lines[i] != null) {
      		headers.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
      		if (result != null) {
      			result.add(lines[i]);
      		}
      	}
      }
      for (int i = 0; i < lineIndex; i++) {
      	if (lines[i] != null) {
      		headers.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
      		if (result != null) {
      			result.add(lines[i]);
      		}
      	}
      }
      
      return headers.toString();
      
    } catch (FileNotFoundException e) {
      return "" + file.getAbsolutePath() + unnamed.I.C("");
    } catch (IOException e) {
      return "" + e.getMessage();
    }
	}
	
	public static void main(String[] args) {
		FileTailer f = new FileTailer(unnamed.I.C(""));
		long st = System.currentTimeMillis();
		String l = f.readLastLines(20, null, false);
		System.out.println(unnamed.I.C("") + (System.currentTimeMillis() - st) + unnamed.I.C(""));
		System.out.println(l);
	}
	
	
}
