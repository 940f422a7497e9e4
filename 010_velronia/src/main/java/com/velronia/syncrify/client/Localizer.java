/*
 * A lazily created singleton that takes its locale from the license country and language, then
 * loads one resource bundle: a properties file on disk when it exists and can be read, otherwise
 * the classpath bundle for that locale. Lookups unescape HTML entities, getMessage and getText
 * also turn backticks into apostrophes, and format runs the text through MessageFormat. A missing
 * key or bundle gives the key plus a decoded suffix instead of an exception.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class Localizer {

	private Locale locale;
	static private Localizer instance = null;
	private ResourceBundle bundle;

	public String format(String key, Object... args) {
		MessageFormat format = new MessageFormat("");
		format.setLocale(locale);
		// The pattern is fetched without backtick replacement because MessageFormat treats
		// apostrophes as quote characters, so the replacement runs only on the formatted output.
		String pattern = lookup(key, false);
		format.applyPattern(pattern);
		String output = format.format(args);
		output = replaceBackticks(output);
		return output;
	}

	public Enumeration<String> getKeys() {
		// Null, not an empty enumeration, when no bundle could be loaded.
		if (bundle == null)
			return null;
		return bundle.getKeys();
	}

	private String lookup(String key, boolean replaceBacktick) {
		try {
			if (bundle == null)
				return key + StringDecoder.decode("");
			String output = bundle.getString(key);
			output = StringEscapeUtils.unescapeHtml(output);
			if (replaceBacktick)
				output = replaceBackticks(output);
			return output;
		} catch (MissingResourceException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ key + StringDecoder.decode(""));
			return key + StringDecoder.decode("");
		}
	}

	static public Localizer getInstance() {
		if (instance == null)
			instance = new Localizer();
		return instance;
	}

	/**
	 * Indexes 1 to 4 give fixed decoded strings, and any other index, such as 0 or 5, gives an
	 * empty string.
	 */
	public String getLabel(int index) {
		if (index == 1)
			return StringDecoder.decode("");

		if (index == 2)
			return StringDecoder.decode("");

		if (index == 3)
			return StringDecoder.decode("");

		if (index == 4)
			return StringDecoder.decode("");

		return "";
	}

	public String getLocaleCode(boolean longCode) {
		if (locale == null)
			return "";

		if (longCode) {
			StringBuilder output = new StringBuilder("");
			output.append(locale.getLanguage());
			output.append("");
			output.append(locale.getCountry());
			return output.toString();
		} else {
			StringBuilder output = new StringBuilder("");
			output.append(locale.getLanguage());
			return output.toString();
		}
	}

	public String getMessage(String key) {

		return lookup(key, true);
	}

	public String getText(String key) {
		return lookup(key, true);
	}

	private Localizer() {

		// Both license values must be non-empty; if either is missing, the JVM default locale is
		// used.
		String country = LicenseProperties.getInstance().getCountry2();
		String language = LicenseProperties.getInstance().getLanguage2();

		// We have country and language for this license
		if (country != null && country.length() > 0 && //
				language != null && language.length() > 0) {
			locale = new Locale(language, country);
		} else {
			locale = Locale.getDefault();
		}

		try {
			File customBundleFile = new File(StringDecoder.decode(""));
			// The disk file takes priority, and the return skips the classpath bundle; if the file
			// cannot be read, loading falls through to the classpath bundle.
			if (customBundleFile.exists()) {
				try {
					FileInputStream customBundleFileStream = new FileInputStream(customBundleFile);
					bundle = new PropertyResourceBundle(customBundleFileStream);
					return;
				} catch (FileNotFoundException e) {
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
				} catch (IOException e) {
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
				}
			}
			bundle = ResourceBundle.getBundle("", locale);
		} catch (MissingResourceException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
		}

	}

	private String replaceBackticks(String input) {
		return input.replace('`', '\'');
	}
}
