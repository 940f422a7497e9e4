package com.velronia.commons.util.net.imap.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MIME header value with parameters, such as {@code text/plain; charset="us-ascii"}: parsed from
 * the header's text, changed, and written back folded to fit the header line.
 */
public class HeaderValue {

	private static final int LINE_LENGTH = 76;

	private String value;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public HeaderValue(String rawData) {
		parse(rawData);
	}

	/** The same; a header read from a streamed mail file is parsed alike. */
	public HeaderValue(String rawData, boolean isStreamingMail) {
		this(rawData);
	}

	public HeaderValue(HeaderValue copy) {
		if (copy != null) {
			value = copy.value;
			parameters.putAll(copy.parameters);
		}
	}

	private void parse(String rawData) {
		if (rawData == null) {
			return;
		}
		String text = rawData.replaceAll("\r?\n[ \t]+", " ");
		int i = nextSeparator(text, 0);
		value = text.substring(0, i).trim();
		while (i < text.length()) {
			int end = nextSeparator(text, i + 1);
			String param = text.substring(i + 1, end).trim();
			int eq = param.indexOf('=');
			if (eq > 0) {
				String v = param.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
				}
				parameters.put(param.substring(0, eq).trim().toLowerCase(), v);
			}
			i = end;
		}
	}

	/** The index of the next ';' outside quotes, or the end. */
	private static int nextSeparator(String text, int from) {
		boolean quoted = false;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && quoted) {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				return i;
			}
		}
		return text.length();
	}

	public String getValue() {
		return value;
	}

	public HeaderValue setValue(String value) {
		this.value = value;
		return this;
	}

	/** The parameters as name/value entries, in the order they were set. */
	public Iterator<Map.Entry<String, String>> entries() {
		return parameters.entrySet().iterator();
	}

	public String getParameter(String name) {
		return name == null ? null : parameters.get(name.toLowerCase());
	}

	public HeaderValue setParameter(String name, String value) {
		if (value == null) {
			parameters.remove(name.toLowerCase());
		} else {
			parameters.put(name.toLowerCase(), value);
		}
		return this;
	}

	/** The value and its parameters, a parameter going to a new line where the line would grow too long. */
	protected String render(int used) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		int lineLength = used + sb.length();
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			String v = p.getValue();
			if (v.isEmpty() || v.matches(".*[\\s()<>@,;:\\\\\"/\\[\\]?=].*")) {
				v = '"' + v.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			}
			String param = p.getKey() + '=' + v;
			sb.append(';');
			if (lineLength + param.length() + 2 > LINE_LENGTH) {
				sb.append("\r\n\t");
				lineLength = 8;
			} else {
				sb.append(' ');
				lineLength += 2;
			}
			sb.append(param);
			lineLength += param.length();
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return render(0);
	}
}
