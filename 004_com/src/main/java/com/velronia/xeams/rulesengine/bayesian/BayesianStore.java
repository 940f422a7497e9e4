package com.velronia.xeams.rulesengine.bayesian;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Bayesian classifier's word lists of one profile: the spam list (the primary corpus, the model's
 * first words) and the ham list (the secondary corpus), read from and saved to a folder, and the
 * probability model built from them. Stores shared between profiles are kept by folder and key.
 */
public class BayesianStore {

	private static final Map<String, BayesianStore> SHARED = new HashMap<>();
	private static final int DEFAULT_MIN_LENGTH = 3;
	private static final int DEFAULT_MAX_LENGTH = 30;

	private final int id;
	private final File spamFile;
	private final File hamFile;
	private final int minStringLength;
	private final WordList spamWords;
	private final WordList hamWords;

	/** A store of the profile kept in memory only (the explorer's). */
	public BayesianStore(int profileId, int minStringLength, int maxStringLength) {
		this.id = profileId;
		this.spamFile = null;
		this.hamFile = null;
		this.minStringLength = minStringLength;
		this.spamWords = new WordList(profileId, true, 1, minStringLength, maxStringLength);
		this.hamWords = new WordList(profileId, false, 1, minStringLength, maxStringLength);
	}

	/** The store of the profile in the folder, its files named by the key. */
	public BayesianStore(int profileId, String dir, String key) {
		this.id = profileId;
		File folder = new File(dir == null ? "." : dir);
		folder.mkdirs();
		String name = key == null || key.length() == 0 ? String.valueOf(profileId) : key;
		this.spamFile = new File(folder, name + "-spam.txt");
		this.hamFile = new File(folder, name + "-ham.txt");
		this.minStringLength = DEFAULT_MIN_LENGTH;
		this.spamWords = new WordList(profileId, true, 1, DEFAULT_MIN_LENGTH, DEFAULT_MAX_LENGTH);
		this.hamWords = new WordList(profileId, false, 1, DEFAULT_MIN_LENGTH, DEFAULT_MAX_LENGTH);
		if (spamFile.exists()) {
			spamWords.readWordList(spamFile);
		}
		if (hamFile.exists()) {
			hamWords.readWordList(hamFile);
		}
	}

	/** The store shared by the profiles that name this folder and key. */
	public static synchronized BayesianStore getShared(String dir, String key) {
		return SHARED.computeIfAbsent(dir + File.pathSeparator + key, k -> new BayesianStore(0, dir, key));
	}

	public int getId() {
		return id;
	}

	public WordList getSpamCorpus() {
		return spamWords;
	}

	public WordList getHamCorpus() {
		return hamWords;
	}

	/** The model over the lists' top words: how many, and how often a word must occur. */
	public WordProbabilityModel getModel(int numTopKeywords, int occurrenceLimit) {
		return new WordProbabilityModel(spamWords, hamWords, numTopKeywords, occurrenceLimit, minStringLength, 0.5);
	}

	/** Drops the words counted no more than the target from both lists and saves them. */
	public int prune(int target) {
		int purged = spamWords.purgeList(target) + hamWords.purgeList(target);
		save();
		return purged;
	}

	public void save() {
		if (spamFile != null) {
			spamWords.saveWordList(spamFile);
			hamWords.saveWordList(hamFile);
		}
	}
}
