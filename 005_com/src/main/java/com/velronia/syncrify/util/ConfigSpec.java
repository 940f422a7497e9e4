package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.fx.FileVersionInfo;
import unnamed.StringDecoder;

import java.io.File;

public class ConfigSpec extends FileVersion {
	public static final String EMPTY = "";

	/**
	 * Prepends the given file name with the given number.
	 * @param f File to be given prefix
	 * @param verNum Version number to format and use as prefix
	 * @return new file with prefix
	 */
	public static File withPrefix (File f, int verNum) {
		return new File(f.getParentFile(), new StringBuilder(String.valueOf(formatNumber(verNum))).append(f.getName()).toString());
	}
	
	public static String formatNumber (int n) {
		return FileUtil.replace("", StringDecoder.xorDecode(""), new StringBuilder().append(n).toString());
	}

	/**
	 * Creates ConfigSpec object from text format
	 * @param line String representation of the spec
	 * @throws InvalidInputException if invalid format
	 */
	public ConfigSpec (String line) throws InvalidInputException {
		if (line == null || line.trim().length() == 0) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		
		} else {
			TokenHolder fields = new TokenHolder(line, EMPTY);
			try {
				version = Integer.parseInt(fields.getTokenAt(0));
				timestamp = Long.parseLong(fields.getTokenAt(1));
				baseTime = Long.parseLong(fields.getTokenAt(2));
						
			} catch (Exception e) {
				throw new InvalidInputException(StringDecoder.xorDecode("")); 
			}
		}
	}
	
	/**
	 * Returns FileVersionInfo object from this object
	 */
	public FileVersionInfo toSpec () {
		return new FileVersionInfo(version, baseTime, timestamp);
	}
}
