package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether a word is misspelled: a word of letters only that the word list does not hold. The word list
 * is the system's (/usr/share/dict/words, Debian's wamerican); where there is none, no word counts as misspelled.
 */
public class SpellChecker {

	private static final File WORD_LIST = new File("/usr/share/dict/words");
	private static SpellChecker instance;

	private final Set<String> words = new HashSet<String>();

	public static synchronized SpellChecker getInstance() {
		if (instance == null) instance = new SpellChecker(WORD_LIST);
		return instance;
	}

	SpellChecker(File wordList) {
		if (!wordList.isFile()) return;
		try {
			for (String line : Files.readAllLines(wordList.toPath(), StandardCharsets.UTF_8))
				words.add(line.trim().toLowerCase(Locale.ROOT));
		} catch (IOException e) {
			LoggingFW.log(30000, this, wordList + ": " + e.getMessage());
		}
	}

	public boolean isMisspelled(String word) {
		if (words.isEmpty() || word == null || word.isEmpty()) return false;
		for (int i = 0; i < word.length(); i++)
			if (!Character.isLetter(word.charAt(i))) return false;
		return !words.contains(word.toLowerCase(Locale.ROOT));
	}
}
