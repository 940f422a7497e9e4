/*
 * Measures what share of a string's letters fall in the Unicode blocks of one script group, and
 * returns it as a whole percentage from 0 to 100. Callers either pass a Languages constant
 * directly, or pass one of the display names listed by getSupportedLanguages, which
 * getLanguageFromString maps back to a constant. detectPercent walks the string one UTF-16 unit at
 * a time. It skips units below 'A' and the three units ^ _ `, looks up the Unicode block of every
 * other unit, and counts it as a hit when that block is in the chosen group's list.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LanguageDetector {
	
	public static final String BASIC_LATIN    =  "Latin - Basic";
	public static final String EXTENDED_LATIN =  "Latin - Extended";
	
	public static final String CHINESE  = "Chinese, Japanese, Korean";
	public static final String INDIAN   = "Indian";
	public static final String RUSSIAN  = "Russian";
	public static final String ARABIC   = "Arabic";
	public static final String GREEK    = "Greek";
	public static final String ETHIOPIAN= "Ethiopian";
	public static final String HEBREW   = "Hebrew";
	public static final String THAI     = "Thai";
	
	/**
	 * Each constant has its own branch in detectPercent. A constant added without a branch would
	 * still raise the total but never count a hit, so it would always score 0.
	 */
	public enum Languages { latinBasic, latinExtended, chinese, indian, russian, arabic, greek, ethiopic, hebrew, thai };  
	
	/**
	 * Package-private so a test can switch it on; when true, the block name of each unit that is
	 * not skipped is printed to standard output.
	 */
	boolean showCharTypeForDebugging = false;
	
	public LanguageDetector() {
	}

	/**
	 * Builds a new list on every call and sorts it alphabetically by display name, so its order
	 * differs from the enum order; these strings are the exact values detectPercent(String,
	 * String) accepts.
	 */
	public List<String> getSupportedLanguages() {
		List<String> answer = new ArrayList<String>();
		answer.add(BASIC_LATIN   );
		answer.add(EXTENDED_LATIN);
		answer.add(CHINESE );
		answer.add(INDIAN  );
		answer.add(RUSSIAN );
		answer.add(ARABIC  );
		answer.add(GREEK   );
		answer.add(ETHIOPIAN);
		answer.add(HEBREW);
		answer.add(THAI);

		Collections.sort(answer);

		return answer;
	}

	/**
	 * Matching is exact and case-sensitive against the display-name constants; any other string
	 * gives null. lang must not be null, since equals is called on it.
	 */
	private Languages getLanguageFromString(String lang) {
		if ( lang.equals (BASIC_LATIN) )
			return Languages.latinBasic;
		if ( lang.equals (EXTENDED_LATIN) )
			return Languages.latinExtended;
		if ( lang.equals (CHINESE) )
			return Languages.chinese;
		else if ( lang.equals (INDIAN) )
			return Languages.indian;
		else if ( lang.equals (RUSSIAN) )
			return Languages.russian;
		else if ( lang.equals (ARABIC) )
			return Languages.arabic;
		else if ( lang.equals (GREEK) )
			return Languages.greek;
		else if ( lang.equals (ETHIOPIAN) )
			return Languages.ethiopic;
		else if ( lang.equals (HEBREW) )
			return Languages.hebrew;
		else if ( lang.equals (THAI) )
			return Languages.thai;
		else 
			return null;
	}

	/**
	 * An unrecognised language name yields 0 rather than an error, so it cannot be told apart from
	 * text with no matching characters.
	 */
	public int detectPercent(String input, String languageStr) {
		Languages theLang = getLanguageFromString(languageStr);
		if ( theLang == null )
			return 0;
		return detectPercent(input, theLang);
	}
	
	/**
	 * Returns the percent of the characters in the input string that are from the specified language 
	 * @param input Text to be analyzed
	 * @param lang language to detect
	 * @return percentage of characters that are from the specified language (0 - 100)
	 */
	public int detectPercent(String input, Languages lang) {
		
		// Null or empty input gives 0 before any counting, so the division at the end is never
		// reached for it.
		if ( input == null || input.isEmpty() )
			return 0;
		
		int totalCount      = 0;
		int ignoredCount    = 0;
		int interestingCount = 0;
		
		char[] chars = input.toCharArray();
		for (int i = 0; i < input.length(); i++) {
			
			char aChar = chars[i];
			
			// Skip digits, whitespace, punctuation and the ^ _ ` characters
			if ( aChar < 65 || (aChar >= 94 && aChar <=96) ) {
				// Skipped units are excluded from the percentage entirely. Units 91 to 93 and 123
				// upward below 128 are not skipped, so they count in the total and as basic Latin.
				ignoredCount++;
			}
			else {
				// totalCount is the denominator, so every unit that is not skipped lowers the
				// score unless it matches the chosen group.
				++totalCount;
				
				java.lang.Character.UnicodeBlock block = Character.UnicodeBlock.of(chars[i]);
				if ( showCharTypeForDebugging ) {
					System.out.println(block.toString());
				}
				if ( lang == Languages.chinese ) {
					if ( 
							block == Character.UnicodeBlock.CJK_COMPATIBILITY || 
							block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
							block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
							block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT ||
							block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
							block == Character.UnicodeBlock.CJK_STROKES ||
							block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
							block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
							block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
							block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
							block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C || 
							block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D ||
							block == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS ||
							block == Character.UnicodeBlock.HANGUL_SYLLABLES ||

							block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO ||
							block == Character.UnicodeBlock.HANGUL_JAMO ||
							block == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A ||
							block == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B ||
							block == Character.UnicodeBlock.HIRAGANA || 
							block == Character.UnicodeBlock.KATAKANA )
						interestingCount++;
				}
				else if( lang == Languages.arabic ) {
					// The Arabic group includes the presentation forms and the mathematical
					// alphabetic symbols block alongside the main Arabic blocks.
					if ( 
							block == Character.UnicodeBlock.ARABIC ||
							block == Character.UnicodeBlock.ARABIC_EXTENDED_A ||
							block == Character.UnicodeBlock.ARABIC_MATHEMATICAL_ALPHABETIC_SYMBOLS || 
							block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A ||
							block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B ||
							block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
							)
						interestingCount++;
				}
				else if( lang == Languages.russian ) {
					if ( 
							block == Character.UnicodeBlock.CYRILLIC ||
							block == Character.UnicodeBlock.CYRILLIC_EXTENDED_A ||
							block == Character.UnicodeBlock.CYRILLIC_EXTENDED_B ||
							block == Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY 
							)
						interestingCount++;
				}
				else if( lang == Languages.indian ) {
					if ( 
							block == Character.UnicodeBlock.DEVANAGARI 
							|| block == Character.UnicodeBlock.DEVANAGARI_EXTENDED
							|| block == Character.UnicodeBlock.GUJARATI 
							|| block == Character.UnicodeBlock.TELUGU 
							|| block == Character.UnicodeBlock.MALAYALAM
							|| block == Character.UnicodeBlock.BENGALI
							|| block == Character.UnicodeBlock.TAMIL
							|| block == Character.UnicodeBlock.KANNADA
							)
						interestingCount++;
				}
				else if( lang == Languages.greek ) {
					// Coptic is counted together with Greek and Greek Extended.
					if (
							block == Character.UnicodeBlock.COPTIC ||							
							block == Character.UnicodeBlock.GREEK ||
							block == Character.UnicodeBlock.GREEK_EXTENDED 
							)							
						interestingCount++;
				}
				else if( lang == Languages.hebrew ) {
					if (
							block == Character.UnicodeBlock.HEBREW
							)
						interestingCount++;
				}
				else if( lang == Languages.ethiopic ) {
					if (
							block == Character.UnicodeBlock.ETHIOPIC ||
							block == Character.UnicodeBlock.ETHIOPIC_EXTENDED ||
							block == Character.UnicodeBlock.ETHIOPIC_EXTENDED_A ||
							block == Character.UnicodeBlock.ETHIOPIC_SUPPLEMENT
							)
						interestingCount++;
				}
				else if( lang == Languages.thai ) {
					// The Lao block counts as Thai here.
					if (
							block == Character.UnicodeBlock.THAI ||
							block == Character.UnicodeBlock.LAO
							)
						interestingCount++;
				}
				else if( lang == Languages.latinBasic ) {
					// LATIN_1_SUPPLEMENT, which holds accented letters such as é, is in both the
					// basic and the extended Latin lists, so one such letter counts for either
					// group.
					if (
							block == Character.UnicodeBlock.BASIC_LATIN ||
							block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
							)
						interestingCount++;
				}
				else if( lang == Languages.latinExtended ) {
					if (
							block == Character.UnicodeBlock.LATIN_EXTENDED_A ||
							block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL ||
							block == Character.UnicodeBlock.LATIN_EXTENDED_B ||
							block == Character.UnicodeBlock.LATIN_EXTENDED_C ||
							block == Character.UnicodeBlock.LATIN_EXTENDED_D ||
							block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT  
							)
						interestingCount++;
				}
			}
		}
		
		// Logs at level 10000 when the string had no digits, spaces or punctuation at all; the
		// result is not affected.
		if ( ignoredCount == 0 ) {
			LoggingFW.log( 10000, this, "Ingore count is 0");
		}
		
		if ( interestingCount == 0 )
			return 0;
		
		if ( totalCount == 0 ) {
			return 0;
		}
		
		// Integer division truncates. For "Hello 世界" with chinese, the five Latin letters and two
		// ideographs give totalCount 7 and interestingCount 2 (the space is skipped), so the
		// result is 200 / 7 = 28.
		return (interestingCount * 100) /totalCount;
	}
}
