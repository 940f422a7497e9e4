package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import unnamed.StringDecoder;

public class FileUtil {

	public static final long GIGABYTE = 1024 * 1024 * 1024;
	public static final String EMPTY_STRING = "";
	private static final String			EMPTY_VALUE = "";
	public static final long			TEN_MINUTES_MILLIS = 600000L;
	public static int					counter;
	public static final String			CRLF = "\r\n";
	public static final String			BLANK = "";
	public static final long			KILOBYTE = 1024;
	public static final long			MILLIS_PER_DAY	= 24 * 60 * 60 * 1000L;
	public static final int				TWO				= 2;
	public static final String			EMPTY_TEXT = "";

	// Manual checks; the always-true guards switch off the later sections.
	public static void main(String[] args) {
		String current, previous, currentDir;
		if(FileUtil.isValidHost(current = StringDecoder.decode(""), true)){
			System.out.println(current + StringDecoder.decode(""));
		}
		else {
			System.out.println(current + StringDecoder.decode(""));
		}
		if(FileUtil.isValidHost(previous = StringDecoder.decode(""), true)){
			System.out.println(previous + StringDecoder.decode(""));
		}
		else {
			System.out.println(previous + StringDecoder.decode(""));
		}
		if(FileUtil.isValidHost(currentDir = StringDecoder.decode(""), true)){
			System.out.println(currentDir + StringDecoder.decode(""));
		}
		else {
			System.out.println(currentDir + StringDecoder.decode(""));
		}
		
		if (System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println((System.currentTimeMillis() - getStartOfToday()));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		long latestCreated = FileUtil.getLatestModified(
				new File(StringDecoder.decode("")), (FilenameFilter) null,
				2);
		System.out
				.println(StringDecoder.decode("") + formatDateTime(latestCreated));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String s = StringDecoder.decode("");
		for (String val : FileUtil.toStringArray(s)) {
			System.out.println(val);
		}
		s = StringDecoder.decode("");
		System.out.println(FileUtil.convertBytes(s));
		s = StringDecoder.decode("");
		if (!FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (!FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);

		System.out.println(StringDecoder.decode(""));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		s = StringDecoder.decode("");
		System.out.println(trimBothEnds(s, 16));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		s = StringDecoder.decode("");
		String k = escapeText(s, true);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, true);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, false);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, false);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());

		if (System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println(FileUtil.buildHashedName(new File(
						StringDecoder.decode("")), true, EMPTY_STRING));
		System.out.println(FileUtil.buildHashedName(new File(
						StringDecoder.decode("")), true,
				EMPTY_STRING));

		try {
			System.out.println(trimBothEnds(StringDecoder.decode(""), 8));

			String finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = "";
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String word1 = StringDecoder.decode("");
		String word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String randomReport = FileUtil.randomAlphanumeric(10);
		System.out.println(randomReport);
		if (System.currentTimeMillis() > 0) {
			return;
		}

		try {
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(
							new FileOutputStream(
									new File(
											StringDecoder.decode("")))));
			final int totalItems = FileUtil.writeFileTree(
					new File(
							StringDecoder.decode("")),
					null, dos, true);
			System.out.println(StringDecoder.decode("") + totalItems);
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		final String CMD_LINE = StringDecoder.decode("");
		final CommandLine cl = new CommandLine(
				CMD_LINE,
				StringDecoder.decode(""), true);
		for (int p = 0; p < cl.size(); p++) {
			System.out.println(StringDecoder.decode("") + p + StringDecoder.decode("") + cl.get(p)
					+ StringDecoder.decode("") + (cl.get(p)).length()
					+ StringDecoder.decode(""));
		}
		if (CMD_LINE.length() > 0) {
			return;
		}

		final String ORIGINAL_PASSWORD = StringDecoder.decode("");
		if (FileUtil.reverseAndShift(
				FileUtil.decrementChars(ORIGINAL_PASSWORD)).equals(
				ORIGINAL_PASSWORD))
			System.out.println(StringDecoder.decode(""));
		else {
			System.out
					.println(StringDecoder.decode(""));
			System.out.println(ORIGINAL_PASSWORD);
			System.out.println(FileUtil
					.reverseAndShift(FileUtil
							.decrementChars(ORIGINAL_PASSWORD)));
			System.out.println(FileUtil.decrementChars(ORIGINAL_PASSWORD));
		}

		if (4 > 0)
			return;

		System.out.println(FileUtil.generateId());

		for (int index = 0; index < 10; index++) {
			final String temp6 = FileUtil.generateId();
			if (!FileUtil.isSelfChecksumValid(temp6)) {
				System.out.println(StringDecoder.decode("") + temp6);
			}
		}
		System.out.println(StringDecoder.decode(""));

		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\''));
		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\\'));
		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\\'));

		System.out.println(StringDecoder.decode("") + FileUtil.formatPercent(34.564242));
		FileUtil.configureProxy(EMPTY_STRING, 8088, -1,
				null, null, null);

		try {
			final String temp1 = StringDecoder.decode("");
			final String s1 = FileUtil.fetchWithTimeout(temp1);
			System.out.println(s1);
			System.out.println(StringDecoder.decode(""));
			FileUtil.configureProxy(null, -1, -1,
					null, null, null);
			FileUtil.promptUser(StringDecoder.decode(""), "");
			
			final String s2 = FileUtil.fetchWithTimeout(temp1);
			System.out.println(s2);
			if (s1.equals(s2)){
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		StringDecoder.decode("");
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));

		final long size5 = FileUtil.calculateSize(new File(StringDecoder
				.decode("")));
		System.out.println(StringDecoder.decode("")
				+ formatSize(size5)
				+ StringDecoder.decode("")
				+ size5 + StringDecoder.decode(""));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long total = FileUtil.copyFileTo(new File(
					StringDecoder.decode("")), baos);
			System.out.println(StringDecoder.decode("") + total
					+ StringDecoder.decode("") + baos.toByteArray().length);

			String strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = ("");
			if (!escapeMarkup(strToEncode, true).equals(("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			System.out.println(StringDecoder.decode(""));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
