/*
 * Maps a category string to its canonical form. The match is exact and case-sensitive, so "doctor"
 * gives OTHER. null, empty and unknown values give OTHER, RESTAURANT comes back unchanged, and the
 * other four known constants map to decoded strings.
 */
package com.velronia.sradef.util;

import unnamed.StringDecoder;

public class ServiceCategory {
	public static final String DOCTOR =  "Doctor";
	public static final String RESTAURANT = "Restaurant" ;
	public static final String PLUMBER =  "Plumber";
	public static final String HANDYMAN =  "Handyman";
	public static final String CLEANING_SERVICE =  "CleaningService";
	public static final String OTHER =  "Other";

	// ===========================================
	public static String normalizeCategory( String category) {
		if(category == null || category.length() == 0) {
			return OTHER;
		}

		if(category.equals( DOCTOR )) {
			return StringDecoder.decode( "" );
		}
		
		if(category.equals( RESTAURANT )) {
			return RESTAURANT;
		}

		if(category.equals( PLUMBER )) {
			return StringDecoder.decode( "" );
		}
		
		if(category.equals( HANDYMAN )) {
			return StringDecoder.decode( "" );
		}

		if(category.equals( CLEANING_SERVICE )) {
			return StringDecoder.decode( "" );
		}

		return OTHER;
	}		
}
