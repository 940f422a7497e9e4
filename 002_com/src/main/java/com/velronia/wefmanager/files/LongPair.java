package com.velronia.wefmanager.files;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

/**
 * 
 * This class takes in a string holding two values and converts it into two longs.
 *
 */
public class LongPair {

    
    LongPair(String data) {
        if (data == null) {
            return;
        }
        
        if (data.trim().length() == 0) {
            return;
        }
        
        String s[] = data.split(StringDecoder.decode(""));
        if (s == null) {
            return;
        }
        
        first = FileUtils.parseLong(s[0], 1);
        if (s.length >= 2) {
            second = FileUtils.parseLong(s[1], 0);
        }
    }
    
    long first;
    long second;
    
	@Override
	public String toString() {
		return first + StringDecoder.decode("") + second;
	}
}
