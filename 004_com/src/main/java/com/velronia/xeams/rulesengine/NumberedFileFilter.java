package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

public class NumberedFileFilter implements FilenameFilter{
	private int number = -1;
	private String prefix;
	
	public NumberedFileFilter (int number) {
		this.number = number;
		prefix = TGlob.padStringR(number + "", 5, '0');
	}
	public NumberedFileFilter() {
		this.number = -1;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}

    @Override
    public boolean accept(File dir,String name)
    {
    
    	// * no number specified ==> only the extension is checked
    	// * number specified
    	//   - Check if there are any ~ in the name
    	//   - Check if the task part of the name matches the specified number
    	if (number == -1) {
    		return name.toLowerCase().endsWith(StringDecoder.decode(""));
    	} else {
        	int i = name.indexOf('~');
        	if (i == -1) {
        		if (name.toLowerCase().endsWith(StringDecoder.decode("")) && name.startsWith(prefix)) {
        			return true;
        		} else {
        			return false;
        		}
        	} else {
        		try {
        			// Check if the number specified is a substring of the named passed in
        			String substr = name.substring(i + 1);
            		if (name.toLowerCase().endsWith(StringDecoder.decode("")) && substr.startsWith(prefix)) {
            			return true;
            		} else {
            			return false;
            		}
        		} catch (Throwable t) {
        			return false;
        		}
        	}
    	}
    }
}
