package com.velronia.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

import com.velronia.util.FileUtils;

/**
 * Builds a settings text of named values and saves it; JsonResponse reads it back (getString, getSecret).
 * Written from its callers (sradef.settings.OAuthSettings2).
 */
public class LicenseBuilder {

	private final String name;
	private final JSONObject values = new JSONObject();

	public LicenseBuilder(String name) {
		this.name = name;
	}

	public void putString(String key, String value) {
		values.put(key, value == null ? "" : value);
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, String.valueOf(value));
	}

	/** Numbers are stored as text, the form JsonResponse.getString hands back. */
	public void putLong(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	public void putInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	/** Stored in Base64, the form JsonResponse.getSecret reads. */
	public void putSecret(String key, String value) {
		values.put(key, Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
	}

	/** A section of entries: each key with its value stored under the item name; JsonResponse.readSections reads it back. */
	public void addSection(String section, String item, Map<String, String> entries) {
		JSONObject s = new JSONObject();
		for (Map.Entry<String, String> e : entries.entrySet()) {
			s.put(e.getKey(), new JSONObject().put(item, e.getValue()));
		}
		values.put(section, s);
	}

	public boolean save(File file) {
		return FileUtils.writeFile(file, values.toString(2));
	}
}
