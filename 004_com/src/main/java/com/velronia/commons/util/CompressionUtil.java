package com.velronia.commons.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads compressed content held in memory or in a stream: the entries of a ZIP archive, one entry's
 * content, and gzip-compressed content.
 */
public class CompressionUtil {

	/** The names of the files a ZIP archive holds. */
	public static List<String> listZipBytesEntryNames(byte[] zip) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					names.add(entry.getName());
				}
			}
		}
		return names;
	}

	/** Writes the content of the named entry of the ZIP archive to out; returns 1 if it was found, else 0. */
	public static int extractEntry(InputStream zip, OutputStream out, String name) throws IOException {
		ZipInputStream in = new ZipInputStream(zip);
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			if (entry.getName().equals(name)) {
				copy(in, out);
				return 1;
			}
		}
		return 0;
	}

	/** Writes the gzip-compressed content, uncompressed, to out. */
	public static void gunzip(InputStream gz, OutputStream out) throws IOException {
		copy(new GZIPInputStream(gz), out);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
