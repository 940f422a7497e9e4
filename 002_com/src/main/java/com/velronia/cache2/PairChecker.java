package com.velronia.cache2;

public interface PairChecker {

	/*
	 * Checks for correctness of a pair of values
	 * Returns null on success, or error message on failure
	 */
	String check(String a_track, String a_value);

}
