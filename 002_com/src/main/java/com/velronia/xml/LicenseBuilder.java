package com.velronia.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.velronia.util.FileUtils;

/**
 * Builds a settings text of named values and saves it; JsonResponse reads it back (getString, getSecret).
 * Written from its callers (sradef.settings.OAuthSettings2); made on a DOM element (the antivirus providers' settings),
 * it keeps its text in a child element of that name, which XmlConfigBase.getNodeText(node, name, true) reads back.
 */
public class LicenseBuilder {

	private final String name;
	private final JSONObject values = new JSONObject();
	private Element target;

	public LicenseBuilder(String name) {
		this.name = name;
	}

	public LicenseBuilder(Document document, Element parent, String name) {
		this(name);
		target = document.createElement(name);
		parent.appendChild(target);
	}

	public void putString(String key, String value) {
		values.put(key, value == null ? "" : value);
		if (target != null) target.setTextContent(values.toString());
	}

	public void putValue(String key, String value) {
		putString(key, value);
	}

	public void putText(String key, String value) {
		putString(key, value);
	}

	public void addProperty(String key, String value) {
		putString(key, value);
	}

	/** A list of values; JsonResponse.getList(key, item) reads it back. */
	public void putList(String key, String item, java.util.List<String> list) {
		values.put(key, new JSONArray(list));
		if (target != null) target.setTextContent(values.toString());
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
