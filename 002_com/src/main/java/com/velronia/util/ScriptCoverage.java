/*
 * Measures how much of a string falls in one of ten named scripts, as a whole percentage. A caller
 * picks a script by its display name through coveragePercent, which maps the name to a ScriptType
 * and passes it to computePercent, or calls computePercent directly with the enum. computePercent
 * looks only at letter-like characters, finds each one's Unicode block and counts those that
 * belong to the blocks grouped under the chosen script. getScriptNames lists the display names a
 * caller may pass.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.b;

/**
 * This class returns the percentage of characters from a given string that lie in a given
 * script.
 */
public class ScriptCoverage {

	/**
	 * These display strings are the only names scriptFromName accepts; the match is exact and
	 * case-sensitive, so renaming one changes which callers still resolve.
	 */
	public static final String LATIN_BASIC = "Latin - Basic";
	public static final String ETHIOPIAN = "Ethiopian";
	public static final String LATIN_EXTENDED = "Latin - Extended";
	public static final String CJK  = "Chinese, Japanese, Korean";
	public static final String INDIAN  = "Indian";
	public static final String HEBREW  = "Hebrew";
	public static final String THAI  = "Thai";
	public static final String GREEK  = "Greek";
	public static final String RUSSIAN  = "Russian";

	public static final String ARABIC  = "Arabic";

	/**
	 * When set, computePercent prints the Unicode block of every counted character to standard
	 * output.
	 */
	boolean verbose = false;
	
	/**
	 * Each value pairs with one display constant above; scriptFromName performs that mapping and
	 * computePercent branches on it.
	 */
	public static enum ScriptType{ LATIN_BASIC,  LATIN_EXTENDED,  CJK,  INDIAN,  RUSSIAN,  ARABIC, GREEK, ETHIOPIAN , HEBREW, THAI } 


	/**
	 * Builds a new list on each call and sorts it alphabetically by display name, so Arabic comes
	 * first and Thai last, not the enum order.
	 */
	public List<String> getScriptNames(){
		List<String> a = new ArrayList<String>();
		a.add(LATIN_BASIC);
		a.add(LATIN_EXTENDED);
		a.add(CJK);
		a.add(INDIAN);
		a.add(RUSSIAN);
		a.add(ARABIC);
		a.add(GREEK);
		a.add(ETHIOPIAN);
		a.add(HEBREW);
		a.add(THAI);
		Collections.sort(a);
		return a;
	}
	
	/**
	 * An unknown name yields 0, the same result as text with no characters in the script.
	 */
	public int coveragePercent(String s, String scriptName){
		ScriptType type = scriptFromName(scriptName);
		if ( type == null ) return 0;
		
		return computePercent(s, type); 
	}

	
	/**
	 * For the given input, it computes the percentage that lie in the given
	 * Unicode block
	 * 
	 * @param input
	 * @param type
	 * @return
	 */
	public int computePercent(String input, ScriptType type) {
		// Null and empty input give 0 before any counting.
		if ( input == null || input.isEmpty() ) return 0;
		
		int total = 0;
		
		char[] in = input.toCharArray();
		int matched = 0;

		int others = 0;
		for (int i = 0; i < input.length(); i++) {
			int val = in[i];
			
			// A character counts toward total only if its code is at least 65 and not 94 to 96, so
			// letters, brackets, braces and every character above ASCII count while digits, spaces
			// and most punctuation go to others. In Hello, world the comma and space are skipped,
			// leaving total 10.
			if ( val >= 65 && (val < 94 || val > 96   ) ){ // skips everything below A and ^ _ `
				total++;
				Character.UnicodeBlock ub = Character.UnicodeBlock.of(in[i]);

				if ( verbose ) System.out.println(ub.toString()); 
				
				// Only the branch for the requested type runs; a counted character outside that
				// type's blocks still raises total, which lowers the percentage.
				if (type == ScriptType.CJK) { 

					if (  	
							ub == Character.UnicodeBlock.CJK_COMPATIBILITY ||
							ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
							ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
							ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT ||
							ub == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
							ub == Character.UnicodeBlock.CJK_STROKES ||
							ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
							ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
							ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
							ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
							ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C ||
							ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D ||
							ub == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS ||
							
							ub == Character.UnicodeBlock.HANGUL_SYLLABLES ||
							ub == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO ||
							ub == Character.UnicodeBlock.HANGUL_JAMO ||
							ub == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A ||
							ub == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B ||
							
		                    ub == Character.UnicodeBlock.HIRAGANA ||
		                    ub == Character.UnicodeBlock.KATAKANA )
					{
						matched++;
					}
				}// cjk
				else if (type == ScriptType.ARABIC) { 

					if (  	ub == Character.UnicodeBlock.ARABIC ||
							ub == Character.UnicodeBlock.ARABIC_EXTENDED_A ||
							ub == Character.UnicodeBlock.ARABIC_MATHEMATICAL_ALPHABETIC_SYMBOLS ||
							ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A ||
							ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B ||
							
							
							ub == Character.UnicodeBlock.ARABIC_SUPPLEMENT){
						matched++;

					}
				} else if (type == ScriptType.RUSSIAN) {

					if (  	ub == Character.UnicodeBlock.CYRILLIC || 
							ub == Character.UnicodeBlock.CYRILLIC_EXTENDED_A ||
							ub == Character.UnicodeBlock.CYRILLIC_EXTENDED_B ||
							ub == Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY ) {
						matched++;
					}
				} else if (type == ScriptType.INDIAN) { 

					if (  	ub == Character.UnicodeBlock.DEVANAGARI ||
							ub == Character.UnicodeBlock.DEVANAGARI_EXTENDED ||
							ub == Character.UnicodeBlock.GUJARATI ||
							ub == Character.UnicodeBlock.TELUGU ||
							ub == Character.UnicodeBlock.MALAYALAM ||
							ub == Character.UnicodeBlock.BENGALI ||
							ub == Character.UnicodeBlock.TAMIL ||
							ub == Character.UnicodeBlock.KANNADA
							) {
						matched++;
					}
				}else if (type == ScriptType.GREEK) { 
					if ( ub == Character.UnicodeBlock.COPTIC ||
							
						ub == Character.UnicodeBlock.GREEK || 
						ub == Character.UnicodeBlock.GREEK_EXTENDED) {
						matched++;
					}
				} else if (type == ScriptType.HEBREW) { 
					if ( ub == Character.UnicodeBlock.HEBREW ) {
						matched++;
					}
				}else if (type == ScriptType.ETHIOPIAN) { 
					if (  	ub == Character.UnicodeBlock.ETHIOPIC ||
							ub == Character.UnicodeBlock.ETHIOPIC_EXTENDED ||
							ub == Character.UnicodeBlock.ETHIOPIC_EXTENDED_A ||
							ub == Character.UnicodeBlock.ETHIOPIC_SUPPLEMENT 
						 
					 )
					{
						matched++;
					}
				}
				else if (type == ScriptType.THAI) { 
					if (ub == Character.UnicodeBlock.THAI ||
					ub == Character.UnicodeBlock.LAO
						 ) {
						matched++;
					}
				}			
				
				else if (type == ScriptType.LATIN_BASIC) { 
					// Latin-1 Supplement is listed under both Latin types, so a letter such as é
					// counts as a match for either.
					if (ub == Character.UnicodeBlock.BASIC_LATIN ||
						 ub == Character.UnicodeBlock.LATIN_1_SUPPLEMENT	) {
						matched++;
					}
				}
				else if (type == ScriptType.LATIN_EXTENDED) { 
					if (ub == Character.UnicodeBlock.LATIN_EXTENDED_A ||
						ub == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL ||
						 ub == Character.UnicodeBlock.LATIN_EXTENDED_B 
						 || ub == Character.UnicodeBlock.LATIN_EXTENDED_C || 
						 ub == Character.UnicodeBlock.LATIN_EXTENDED_D || 
						 ub == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
						 ) {
						matched++;
					}
				}
			} else{ // characters that are not counted
				others++;
			}
			
		}

		// Logs only when every character passed the filter above, that is, when the input held no
		// skipped characters.
		if ( others == 0 ){
			LoggingFW.log(10000, this, b.g("")); 
		}

		if (matched == 0) {
			return 0;
		} else{
			
			if ( total == 0){
				return 0;
			}
			
			// Integer division truncates: 2 matches out of 3 counted characters gives 66, not 67.
			// For Hello, world under Latin - Basic, 10 of 10 gives 100.
			return matched * 100 / (total    );
		}
		
	}
	
	
	/**
	 * Compares against each display constant in turn and returns null for no match, which
	 * coveragePercent turns into 0; a null name throws NullPointerException at the first equals.
	 */
	private ScriptType scriptFromName(String name) {
		
			if ( name.equals(LATIN_BASIC)) return ScriptType.LATIN_BASIC; 
			if ( name.equals(LATIN_EXTENDED)) return ScriptType.LATIN_EXTENDED; 
			if ( name.equals(CJK)) return ScriptType.CJK; 
			if ( name.equals(INDIAN)) return ScriptType.INDIAN; 
			if ( name.equals(RUSSIAN)) return ScriptType.RUSSIAN; 
			if ( name.equals(ARABIC)) return ScriptType.ARABIC; 
			if ( name.equals(GREEK)) return ScriptType.GREEK; 
			if ( name.equals(ETHIOPIAN)) return ScriptType.ETHIOPIAN; 
			if ( name.equals(HEBREW)) return ScriptType.HEBREW; 
			if ( name.equals(THAI)) return ScriptType.THAI; 
		
		return null;
	}

}// class
