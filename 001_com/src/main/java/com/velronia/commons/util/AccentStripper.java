package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>A class that removes diacritics from characters.
 * For example, it converts ê to e, õ to o etc.
 *
 */
public class AccentStripper {
	
	public static final String EMPTY = "";
	
	/**
	 * Ł is not a diacritic, per se, the line through it is a stroke. Java does not know how to
	 * deal with it. This method replaces it with a plain L or l.
	 * 
	 * @param sb the text to modify in place
	 */
	private static void replaceStrokedL(StringBuilder sb) {
		for (int i=0 ;i <sb.length() ; i++) {
			if (sb.charAt(i) == '\u0141') {
				sb.deleteCharAt(i);
				sb.insert(i, 'L');
			} else if (sb.charAt(i) == '\u0142') {
				sb.deleteCharAt(i);
				sb.insert(i, 'l');
			}
		}
	}
	
	/**
	 * This is a convenience method, where you just want ASCII text back and you do not tolerate anything
	 * else. It has all the behavior of {@link AccentStripper#stripDiacritics(String)} but also throws
	 * an exception when the resulting string contains even a single non-ASCII compliant character. That
	 * is, characters above the UTF code of 127. If you should come across this exception, then handle it
	 * somehow. Perhaps delete the text altogether
	 * 
	 * @param text to be modified
	 * @return a modified version of the string
	 * @throws VelroniaException
	 */
	public String requireAscii(String text) throws VelroniaException {
		if (text == null) return null;
		String buffer = stripDiacritics(text);
		
		for(char c: buffer.toCharArray()) {
			if (c > 127) {
				throw new VelroniaException(unnamed.I.C("")+text);
			}
		}
		
		return buffer;
	}
	
	/**
	 * Takes the input string and strips out any characters with accents. That is, characters
	 * that have diacritics. For example, It converts ê to e, õ to o etc.
	 *
	 * @param text the text to strip
	 * @return null if the input is null, otherwise a modified version of the input
	 * 		   string with the diacritics removed.
	 * @see {@link #requireAscii(String)}
	 */
	public String stripDiacritics(String text) {
		if (text == null) return null;
		Pattern diacriticalMarks = Pattern.compile(unnamed.I.C(""));
		StringBuilder decomposedBuffer = new StringBuilder(Normalizer.normalize(text, Normalizer.Form.NFD));
		replaceStrokedL(decomposedBuffer);
		Matcher matcher = diacriticalMarks.matcher(decomposedBuffer);
		return matcher.replaceAll(EMPTY);
	}
}
