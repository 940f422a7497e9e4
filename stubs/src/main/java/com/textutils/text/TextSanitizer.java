/*
 * Stand-in for the sanitizer of an outside text library that no registry serves: only the member
 * com.velronia.commons.util.StringValidator.normalizeText calls. It folds text to plain letters by
 * dropping the accents (combining marks) of its characters.
 */
package com.textutils.text;

import java.text.Normalizer;

public class TextSanitizer {

	public static String sanitize(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
