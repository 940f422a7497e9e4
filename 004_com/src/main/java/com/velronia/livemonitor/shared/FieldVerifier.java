package com.velronia.livemonitor.shared;

/**
 * <p>
 * This class provides client-side validation logic to verify if the text data
 * entered in the app is valid.
 * </p>
 * 
 */
public class FieldVerifier {

	/**
	 * Verifies that the text is longer than three characters
	 * 
	 * @param name the text to check
	 * @return true if the text is not null and longer than three characters
	 */
	public static boolean isValidName(String name) {
		if (name == null) {
			return false;
		}
		if (name.length() > 3) {
			return true;
		}
		return false;
	}
}
