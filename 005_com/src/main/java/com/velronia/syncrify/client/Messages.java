package com.velronia.syncrify.client;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The client's texts: looks each key up in the resource bundle com.velronia.syncrify.client.messages (when one is on
 * the class path) and fills in the arguments; a key without a text stands for itself.
 */
public class Messages {
	private static Messages instance;
	private final ResourceBundle bundle;

	private Messages() {
		ResourceBundle b = null;
		try {
			b = ResourceBundle.getBundle("com.velronia.syncrify.client.messages");
		} catch (MissingResourceException e) {
			b = null;
		}
		bundle = b;
	}

	public static synchronized Messages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}

	public static Messages getMessages() {
		return getInstance();
	}

	public String getString(String key, Object... args) {
		String text = key;
		if (bundle != null && key != null && bundle.containsKey(key)) {
			text = bundle.getString(key);
		}
		return args == null || args.length == 0 || text == null ? text : MessageFormat.format(text, args);
	}

	public String getMessage(String key, Object... args) {
		return getString(key, args);
	}

	/** The message of a numbered key */
	public String getMessage(int number) {
		return getString(String.valueOf(number));
	}

	public String get(String key, Object... args) {
		return getString(key, args);
	}

	public String getText(String key, Object... args) {
		return getString(key, args);
	}

	public String translate(String key, Object... args) {
		return getString(key, args);
	}

	public String format(String key, Object... args) {
		return getString(key, args);
	}

	public String getFormattedString(String key, Object... args) {
		return getString(key, args);
	}

	public String formatMessage(String key, Object... args) {
		return getString(key, args);
	}

	public String lookup(String key) {
		return getString(key);
	}

	public String getResourceKey(String key) {
		return getString(key);
	}

	/** @return "_" and the language of the texts in use (with the country when full), such as "_de"; empty for the default texts */
	public String getLocaleSuffix(boolean full) {
		if (bundle == null || bundle.getLocale().getLanguage().length() == 0) {
			return "";
		}
		return "_" + (full ? bundle.getLocale().toString() : bundle.getLocale().getLanguage());
	}
}
