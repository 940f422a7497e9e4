package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;

import java.text.Normalizer;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * Normalizes text: decomposes it (NFD), maps some characters manually and removes everything matched by a filter pattern.
 * <p>
 * The manual mapping converts Polish Ł/ł to L/l. The class can also throw an exception when the final string contains
 * non-ASCII characters at or above 0x80.
 * </p>
 */
public class TextNormalizer
{
	public static final String EMPTY = "";

	/**
	 * Replaces Polish Ł/ł characters with L/l before the filter pattern is applied.
	 *
	 * @param sb builder containing text to modify
	 */
	private static void replaceLWithStroke(StringBuilder sb)
	{
		for (int i = 0; i < sb.length(); i++)
		{
			if (sb.charAt(i) == 0x0141)
			{
				sb.deleteCharAt(i);
				sb.insert(i, 'L');
			}
			else if (sb.charAt(i) == 0x0142)
			{
				sb.deleteCharAt(i);
				sb.insert(i, 'l');
			}
		}
	}

	public String requireAscii(final String input) throws ErrorCodeException
	{
		if (input == null)
		{
			return null;
		}
		String returnedString = normalize(input);
		for (char c : returnedString.toCharArray())
		{
			if (c >= 0x80)
			{
				throw new ErrorCodeException(StringDecoder.decode("") + input);
			}
		}
		return returnedString;
	}

	/**
	 * Decomposes the text, maps Ł/ł and removes all matches of the filter pattern.
	 *
	 * @param input source text
	 * @return normalized string, or null if input is null
	 */
	public String normalize(final String input)
	{
		if (input == null)
		{
			return null;
		}
		Pattern pattern = Pattern.compile(StringDecoder.decode(""));
		StringBuilder decomposed = new StringBuilder(Normalizer.normalize(input, Normalizer.Form.NFD));
		replaceLWithStroke(decomposed);
		return pattern.matcher(decomposed).replaceAll("");
	}
}
