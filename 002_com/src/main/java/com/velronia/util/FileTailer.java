/*
 * Returns the last lines of a text file as one newline-joined string, without loading the whole
 * file. When a filter is given, only lines that match it as a regular expression are kept. The
 * kept lines can optionally be cleaned, and they are output oldest first. They can also be copied
 * into a caller's list. Failures come back as text starting with "ERROR: " instead of an
 * exception.
 */
package com.velronia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

import com.velronia.text.regex.RegexUtils;

import unnamed.StringDecoder;

public class FileTailer {

	private File file;
	
	public static void main(String[] args) {
		FileTailer t = new FileTailer(StringDecoder.decode(""));
		long t1 = System.currentTimeMillis();
		String tail = t.readTail(20, null, false);
		System.out.println(StringDecoder.decode("")+(System.currentTimeMillis() - t1)+StringDecoder.decode(""));
		System.out.println(tail);
	}

    /**
     *
     * @param fileName String
     */
    public FileTailer(String fileName) {
        this.file = new File(fileName);
    }
	
    public FileTailer(File file) {
        this.file = file;
    }
    
	public String readTail(int size, String filter, boolean unformat) {
		return readTail(size, filter, unformat, null);
	}
	
	/**
	 * Lines go into a ring buffer of size linesToShow. The index last is the next slot to write,
	 * and it wraps to 0 when it reaches the end, so older lines are overwritten.
	 */
	public String readTail(int linesToShow, String filter, boolean unformat, List<String> displayed) {
		// the last lines are kept in a ring buffer
		String headers[] = new String[linesToShow];
	    String line = null;
	    LineNumberReader ln = null;
	    int last = 0;
	    try {
	    	ln = new LineNumberReader(new BufferedReader(new FileReader(file)));
			while ((line = ln.readLine()) != null) {
				if (filter != null && filter.length() > 0) {
					if (RegexUtils.contains(line, filter)) {
						if (last >= linesToShow) {
	                        last = 0;
	                    }
	                    headers[last++] = line;
					}
				}
				else
				{
					if (last >= linesToShow) {
	                    last = 0;
					}
					headers[last++] = line;					
				}
			}
			ln.close();

	        if (unformat) {
        		for (int i=0; i < headers.length; i++) {
        			headers[i] = FileUtils.clean(headers[i]);
        		}
	        }	        
	        
			StringBuffer sb = new StringBuffer(32000);
	        // Once the buffer has wrapped, last points at the oldest line, so reading from last to
	        // the end and then from 0 gives oldest first. For example, with capacity 3 and lines
	        // a, b, c, d, the buffer is [d, b, c] with last=1, and the output is b, c, d. Empty
	        // slots are skipped.
	        for (int i = last; i < linesToShow; i++) { if (headers[i] != null) {sb.append(headers[i]).append(FileUtils.NL); if (displayed != null) {displayed.add(headers[i]);}}}
	        for (int i = 0; i < last; i++)           { if (headers[i] != null) {sb.append(headers[i]).append(FileUtils.NL); if (displayed != null) {displayed.add(headers[i]);}}}
	        return sb.toString();
	    }
	    catch (FileNotFoundException fne) {
	        return "ERROR: "+file.getAbsolutePath()+StringDecoder.decode("");
	    }
	    catch (IOException ioe) {
	        return "ERROR: "+ioe.getMessage();
	    }
	}
}
