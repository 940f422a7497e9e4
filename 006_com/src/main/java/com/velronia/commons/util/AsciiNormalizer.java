package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * Normalizes non-ASCII characters given as a String towards their
 * ASCII representation, using java.text.Normalizer.
 */
public class AsciiNormalizer {
    public static final String EMPTY = "";
    
    /**
     * Replaces the stroked letters Ł and ł with L and l prior to Unicode
     * normalization.
     * 
     * @param buffer String buffer 
     */
    private static void replaceStrokedLetters(final StringBuilder buffer) {
        for(int i = 0; i < buffer.length(); i++) {
            if(buffer.charAt(i) == 0x0141) {
                buffer.deleteCharAt(i);
                buffer.insert(i, 'L');              
            } else if(buffer.charAt(i) == 0x0142) {
                buffer.deleteCharAt(i);
                buffer.insert(i, 'l');              
            }
        }
    }
    
    /**
     * Returns the input decomposed to NFD, with the stroked letters replaced
     * and everything matched by the pattern removed.
     */
    public String stripDiacritics(final String input) {
        if (input == null)
            return null;
        final Pattern pattern = Pattern.compile(StringDecoder.decode(""));
        final StringBuilder sb = new StringBuilder(Normalizer.normalize(input, Normalizer.Form.NFD));
        replaceStrokedLetters(sb);
        final Matcher matcher = pattern.matcher(sb);
        return matcher.replaceAll(EMPTY);
    }
    
    /**
     * Returns the result of stripDiacritics. An exception is thrown 
     * if any non-ASCII character remains.
     * @param input The original string
     */
    public String toAsciiOrThrow(final String input) throws VelroniaException {
        if (input == null)
            return null;
        final String withoutAccents = stripDiacritics(input);
        for (char c : withoutAccents.toCharArray()) {
            if (c > 127) {
                throw new VelroniaException(StringDecoder.decode("")+ input); 
            }
        }
        return withoutAccents;
    }
}
