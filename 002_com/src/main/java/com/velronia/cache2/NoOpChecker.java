/*
 * Accepts every pair: check always returns null, rejecting nothing.
 */
package com.velronia.cache2;

public class NoOpChecker implements PairChecker {

	@Override
	public String check(String a_track, String a_value) {
		return null;
	}

}
