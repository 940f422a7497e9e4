package com.velronia.commons.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Reads delimited rows (default ','), one row a call; a field in double quotes may hold the separator, line
 * breaks and doubled quotes. */
public class RowReader implements Closeable {

	private final BufferedReader in;
	private final char separator;

	public RowReader(Reader reader) {
		this(reader, ',');
	}

	public RowReader(Reader reader, char separator) {
		this.in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		this.separator = separator;
	}

	/** @return the fields of the next row, or null at the end of the input */
	public String[] readRow() throws IOException {
		String line = in.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						field.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == separator) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(c);
				}
			}
			if (!quoted) {
				break;
			}
			String next = in.readLine();
			if (next == null) {
				break;
			}
			field.append('\n');
			line = next;
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
