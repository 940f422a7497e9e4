package com.velronia.commons.cache;

/**
 * Implementation of the {@link PairValidator} interface that perform no validation<p>
 */
public class NoOpPairValidator implements PairValidator {

	@Override
	public String validate(String a, String b) {
		return null;
	}
}
