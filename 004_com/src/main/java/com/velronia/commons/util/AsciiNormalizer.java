package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.text.Normalizer;
import java.util.regex.Pattern;
import unnamed.StringDecoder;

/**
 * This class allows you to convert strings which have special characters in them to 
 * regular characters. In latin based languages, German, Spanish, French having 
 * many accented characters.
 */
public class AsciiNormalizer {
	public static final String EMPTY = "";

	
	public String toAscii(String fOldString) throws VelroniaException {
		if (fOldString == null) {
			return null;
		}
		
		// This just removes all the accents. 
		String s = this.stripAccents(fOldString);
		
		for (char c: s.toCharArray()) {
			if (c > 0x7F) {
				throw new VelroniaException(StringDecoder.decode("") + fOldString);
			}
		}
		
		return s;
	}
    
 
    private static void replaceStrokedLetters(StringBuilder builder)
    {
        // \u0142 -> l
        // \u0141 -> L
        int len = builder.length();
        for(int i=0;i<len;i++) {
            if(builder.charAt(i)=='\u0141') {
                builder.deleteCharAt(i);
                builder.insert(i, 'L');
            }else if(builder.charAt(i)=='\u0142') {
                builder.deleteCharAt(i);
                builder.insert(i, 'l');
            }
        }
    }
    
    public String stripAccents(String s) {
    	if (s == null) {
    		return null;
    	}
        Pattern pattern = Pattern.compile(StringDecoder.decode(""));
        
        StringBuilder builder = new StringBuilder(Normalizer.normalize(s, Normalizer.Form.NFD));
        replaceStrokedLetters(builder);

        return pattern.matcher(builder).replaceAll(EMPTY);
    }
}
