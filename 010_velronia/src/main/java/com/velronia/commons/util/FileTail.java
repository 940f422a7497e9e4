package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

import unnamed.StringDecoder;

public class FileTail {

	private File 				file;

	public FileTail(File file_) {
		file = file_;
	}
	
	public FileTail(String fileName) {
		file = new File(fileName);
	}
	
	/**
	 * A simple implementation of the tail utility that uses little memory. The file is read
	 * line by line and only the last lines are kept in a ring buffer, which is returned at the end.
	 * 
	 * @param numLines		number of lines to return
	 * @param filterText	when not empty, only lines matching this text are kept
	 * @param bFormatText	true to format each kept line
	 * @param allLines		will be populated with the lines in the file that are being returned. this is useful when
	 * 						the filterText is used to grab only the lines that match a certain text in the file.
	 * 
	 * @return				the lines, each followed by a line separator, or an error message
	 */
	public String tail(int numLines, String filterText, boolean bFormatText, List<String> allLines) {
		StringBuffer 		buff 		= new StringBuffer(32000);
		String[] 			lines 		= new String[numLines];
		String 				line 		= null;
		LineNumberReader 	rdr 	= null;
		int 				next 		= 0;
		int i = 0;
		
		try{
			rdr = new LineNumberReader(new BufferedReader(new FileReader(file)));
			while ((line = rdr.readLine()) != null) {
				
				if (filterText != null && filterText.length() > 0) {
					if (!RegexUtils.containsMatchIgnoreCase(line, filterText)) {
						continue;
					}
				}
				
				if (next >= numLines) next = 0;
				lines[next++] = line;
			}
			rdr.close();
			
			if (bFormatText) {
				for (i = 0; i < lines.length; i++) {
					lines[i] = FileUtil.formatText(lines[i]);
				}
			}
			
			
			i = next;
			for (; i < numLines; i++) {
				if (lines[i] != null) {
					buff.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
					if (allLines != null) allLines.add(lines[i]);
				}
			}
			for (i = 0; i < next; i++) {
				if (lines[i] != null) {
					buff.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
					if (allLines != null) allLines.add(lines[i]);
				}
			}
		} catch (FileNotFoundException e) {
			return "" + file.getAbsolutePath() + StringDecoder.decode("");
		} catch (IOException e) {
			return "" + e.getMessage();
		}
		return buff.toString();
	}
	
	public static void main(String[] args) {
		FileTail t = new FileTail(StringDecoder.decode(""));
		long ms = System.currentTimeMillis();
		String sR = t.tailSimple(20, null, false);
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - ms) + StringDecoder.decode(""));
		System.out.println(sR);
	}

	/**
	 * Same as tail() without collecting the returned lines.
	 */
	public String tailSimple(int numLines, String filterText, boolean bFormatText) {
		return tail(numLines, filterText, bFormatText, null);
	}
}
