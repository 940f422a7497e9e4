package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects emoji found in text, using the Unicode emoji sequence files.
 * This class is not thread safe.
 */
public class EmojiCollector {
	
	private String dataFolder = "config";
	
	private Pattern emojiPattern = null;
	
	private boolean valid = false;

	private static EmojiCollector singleton=null;
	/**
	 * Returns the single instance of this class
	 */
	public static EmojiCollector getInstance() {
		// Creation is not synchronized; the class is documented as not thread safe.
		if (singleton == null) {
			singleton = new EmojiCollector();
		}
		return singleton;
	}
	
	/**
	 * Constructs EmojiCollector, loads emoji
	 */
	private EmojiCollector() {
		StringBuilder sequences = new StringBuilder();
		
		// The files are fetched from:
		// https://www.unicode.org/Public/emoji/<version>/emoji-sequences.txt
		// https://www.unicode.org/Public/emoji/<version>/emoji-zwj-sequences.txt
		File seqFile = new File(dataFolder, "emoji-sequences.txt");
		// Local files are resolved from dataFolder here, during construction.
		File zwjSeqFile = new File(dataFolder, "emoji-zwj-sequences.txt");
		
		try {
			appendSequencesFrom(uriOfEmojiSequencesFile("emoji-sequences.txt"), sequences, seqFile);
			appendSequencesFrom(uriOfEmojiSequencesFile("emoji-zwj-sequences.txt"), sequences, zwjSeqFile);
			// Both files feed one builder, so every sequence ends up in a single alternation. For
			// example, "1F600..1F64F ;" becomes "[\x{1F600}-\x{1F64F}]" and "1F1E6 1F1E8 ;"
			// becomes "\x{1F1E6}\x{1F1E8}".
			emojiPattern = Pattern.compile(sequences.toString());
			// Any failure is caught and logged, leaving valid false. valid is true only if at
			// least one sequence was read.
			valid = sequences.length() > 0;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to load emoji database. Error: " + t.getMessage());		
		}
	}
	
	/**
	 * Adds any sequences in the given file to the running builder. The
	 * file is obtained through download, using the given local file
	 */
	private void appendSequencesFrom(String sequencesFileURI, StringBuilder sequences, File localFile) throws IOException {
		String downloadedData = download(sequencesFileURI, localFile);
		
		Pattern range = Pattern.compile("^(\\p{XDigit}{4,6})\\.\\.(\\p{XDigit}{4,6})");
		Matcher rangeMatcher = range.matcher("");
		
		LineNumberReader reader = new LineNumberReader(new StringReader(downloadedData));
		for (String line; (line = reader.readLine()) != null; ) {
			// Blank lines, lines starting with '#', and lines without ';' contribute nothing.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			int semicolon = line.indexOf(';');
			if (semicolon < 0) {
				continue;
			}
			String codepoints = line.substring(0, semicolon);
			
			if (sequences.length() > 0) {
				sequences.append("|");	// Alternation between sequences
			}
			
			// The range pattern is anchored at the start and sees only the text before ';'.
			if (rangeMatcher.reset(codepoints).find()) { // Range
				String start = rangeMatcher.group(1);
				String end = rangeMatcher.group(2);
				sequences.append("[\\x{").append(start).append("}");
				sequences.append("-\\x{").append(end).append("}]");
			} else { // Single or multiple codepoints
				Scanner scanner = new Scanner(codepoints);
				while (scanner.hasNext()) {
					String codepoint = scanner.next();
					sequences.append("\\x{").append(codepoint).append("}");
				}
				scanner.close();
			}
		}
		reader.close();

	}

	/**
	 * Makes local copy of the given URI and saves it in local file and
	 * returns as a string
	 */
	private String download(String sequencesFileURI, File localFile) {
		String data = TGlob.fetchUrlToLocalFile(sequencesFileURI, localFile);
		return data;
	}
	
	/**
	 * Finds emoji, if any, in the given string and returns them in a collection
	 */
	public Collection<String> getEmojisIn(String input) {
		Collection<String> emoticons = new ArrayList<>();
		// A failed load leaves the pattern null, giving an empty collection.
		if (emojiPattern == null) {
			return emoticons;
		}
		Matcher emojiMatcher = emojiPattern.matcher(input);
		while (emojiMatcher.find()) {
			emoticons.add(emojiMatcher.group());
		}
		return emoticons;
	}
	
	/**
	 * Returns true if the collection process was successful, returns false
	 * otherwise.
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Defaults to local config folder, change as needed
	 */
	public void setDataFolder(String path) {
		dataFolder = path;
	}

	private String uriOfEmojiSequencesFile(String baseName) throws IOException {
		// A system property overrides the version, which defaults to "15.1".
		String version = System.getProperty("latest.emoji.file.version", "15.1");
		return "https://www.unicode.org/Public/emoji/" + version + "/" + baseName;
	}
}
