/*
 * Scores a message by splitting it into tokens and turning each token's counts in two WordLists
 * into a probability. The most extreme of these are kept in three parallel fixed-size arrays and
 * then combined into one value. score calls remember for each usable token and then
 * combineProbabilities. getTopWordProbabilities reads the same arrays, and score does not clear
 * them.
 */
package com.velronia.xeams.rulesengine.bayesian;

import java.math.BigDecimal;

import unnamed.StringDecoder;

public class WordProbabilityModel {
	private WordList secondWords, firstWords;
	private int capacity;
	private double[] probabilities;
	private double[] deviations;
	private String[] topWords;
	private int occurrenceLimit;
	private int minWordLength;

	/**
	 * Combines the probabilities of individual words using Bayesian Logic.
	 * 
	 * @return Combined probability as a double
	 */
	protected double combineProbabilities() {

		BigDecimal positiveP = new BigDecimal(1);
		BigDecimal negativeP = new BigDecimal(1);

		boolean found = false;

		for (int i = 1; i < probabilities.length; i++) {
			// A zero probability marks an unfilled slot, so those slots take no part.
			if (probabilities[i] != 0) {
				found = true;
				final BigDecimal tempPositive = new BigDecimal(probabilities[i]);
				final BigDecimal tempNegative = new BigDecimal(1 - probabilities[i]);
				positiveP = positiveP.multiply(tempPositive);
				negativeP = negativeP.multiply(tempNegative);
			}
		}

		if (!found) {
			return 0.50;
		}

		final BigDecimal denominator = positiveP.add(negativeP);
		// For 0.9 and 0.8, this gives 0.72 / (0.72 + 0.02), which rounds to 0.97.
		BigDecimal overallP = positiveP.divide(denominator, BigDecimal.ROUND_HALF_UP);
		overallP = overallP.setScale(2, BigDecimal.ROUND_HALF_UP);

		final BigDecimal one = new BigDecimal(1.00);
		final BigDecimal zero = new BigDecimal(0);

		final int moreThanOne = overallP.compareTo(one);
		final int lessThanZero = overallP.compareTo(zero);

		// A result that rounds to 1.00 is returned as 0.99, and one that rounds to 0.00 is
		// returned as 0.01. Anything between is returned as rounded.
		if (moreThanOne >= 0) {
			if (lessThanZero > 0) {
				return (.99);
			} else if (lessThanZero < 0) {
				return (.01);
			}
		} else if (lessThanZero <= 0) {
			return (.01);
		}
		return overallP.doubleValue();

	}

	/**
	 * Scores a message using the Bayesian model.
	 */
	public double score(final String msg, final WordList dictionary, final WordList uncertainDictionary) {
		double ret = 0.5;

		if (msg != null) {
			final String[] words = msg.split(StringDecoder.decode("\u5c1d\u52aa\u631a\u546a\u5022\u625e\u61d8\u6072\u6973\u68cd\u58a1\u6264\u6233\u6367\u7864"));
			if (words == null) {
				return ret;
			}

			for (int i = 0; i < words.length; i++) {
				final String currentWord = words[i].trim();
				// only words at least minWordLength long are looked up
				if (currentWord.length() >= minWordLength) {
					// Good counts come from secondWords, which holds the goodWords argument, plus
					// the uncertain dictionary. Bad counts come from firstWords plus the
					// dictionary.
					double good = secondWords.getWord(currentWord);
					double bad = firstWords.getWord(currentWord);
					if (dictionary != null) {
						bad += dictionary.getWord(currentWord);
					}

					if (uncertainDictionary != null) {
						good += uncertainDictionary.getWord(currentWord);
					}

					// A token found in neither list is remembered at 0.4. One whose combined count
					// is above zero but not above 2 is skipped.
					if (good == 0 && bad == 0) {
						remember(currentWord, .4);
					} else if ((good + bad) > 2) {

						final double corpusGood = secondWords.getCorpusCount();
						final double corpusBad = firstWords.getCorpusCount();

						double pW = good / corpusGood;
						double pN = bad / corpusBad;

						// Weighs the two per-corpus frequencies against each other. With good 2 of
						// 100 and bad 8 of 200, this is 0.02 / (0.02 + 0.04), about 0.33.
						pW = pW / (pW + pN);

						if (pW > 0.99) {
							pW = 0.99;
						} else if (pW < 0.01) {
							pW = 0.01;
						}
						remember(currentWord, pW);
					}
				}
			}
		}
		ret = combineProbabilities();

		return ret;

	}

	/**
	 * Remembers up to capacity words whose probability deviates most from
	 * neutral, so that they can be returned by getTopWordProbabilities
	 * 
	 * @param aWord -
	 *            the word to remember
	 * @param spamminess -
	 *            the spamminess score for this word
	 */

	protected void remember(final String aWord, final double spamminess) {
		double deviation;

		deviation = spamminess * 100.0;
		deviation = 50 - deviation;
		deviation = Math.abs(deviation);
		// Distance from neutral 0.5: a spamminess of 0.9 gives 0.4, and 0.4 gives 0.1.
		deviation = deviation / 100;

		int duplicates = 0;
		int indexWithLeastDeviation = -1;
		// Counts the slots already holding this word and picks the copy with the smallest
		// deviation.
		for (int i = 0; i < capacity; i++) {

			if (aWord.equals(topWords[i])) {
				duplicates++;
				if (indexWithLeastDeviation == -1) {
					indexWithLeastDeviation = i;
				} else {
					if (deviations[i] < deviations[indexWithLeastDeviation]) {
						indexWithLeastDeviation = i;
					}
				}
			}
		}

		// Once the word fills exactly occurrenceLimit slots, its weakest copy is overwritten
		// instead of a new slot being taken.
		if (duplicates == occurrenceLimit) {
			// update the existing values

			probabilities[indexWithLeastDeviation] = spamminess;
			deviations[indexWithLeastDeviation] = deviation;
			topWords[indexWithLeastDeviation] = aWord;
			return;
		}

		// Otherwise, the first slot in index order with a lower deviation is overwritten and its
		// old word is dropped. A spamminess of exactly 0.5 never enters.
		for (int i = 0; i < capacity; i++) {
			if (deviation > deviations[i]) {
				probabilities[i] = spamminess;
				deviations[i] = deviation;
				topWords[i] = aWord;
				return;
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param goodWords -
	 *            the WordList for the good words.
	 * @param badWords -
	 *            the WordList for the spam words
	 * @param numTopKeywords -
	 *            the number of top keywords you want to analyze
	 */
	public WordProbabilityModel(final WordList badWords, final WordList goodWords, final int numTopKeywords, final int occurrenceLimit, final int minWordLength,
			final double defaultZeroScore) {
		this.secondWords = goodWords;
		this.firstWords = badWords;
		this.capacity = numTopKeywords;
		this.occurrenceLimit = occurrenceLimit;
		this.minWordLength = minWordLength;

		probabilities = new double[capacity];
		deviations = new double[capacity];
		topWords = new String[capacity];
	}

	/**
	 * Returns one row of word and probability per slot, with a null word and 0.0 for slots never
	 * filled.
	 */
	public Object[][] getTopWordProbabilities() {
		final Object[][] ret = new Object[capacity][2];
		for (int i = 0; i < capacity; i++) {
			ret[i][0] = topWords[i];
			ret[i][1] = new Double(probabilities[i]);
		}
		return (ret);
	}
}
