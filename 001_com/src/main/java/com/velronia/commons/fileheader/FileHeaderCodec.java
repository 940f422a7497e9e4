package com.velronia.commons.fileheader;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.callback.CompressionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class FileHeaderCodec implements CompressionHandler {

	protected static String marker = "";

	protected long timestamp = System.currentTimeMillis();

	protected static Set<String> excludedExtensions;

	static {
		excludedExtensions = new HashSet<String>();

		final String ex = System.getProperty(StringDecoder.decode(""));
		if (ex != null) {
			excludedExtensions.addAll(FileUtil.splitToList(ex));
		} else {
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
		}
	}

	protected boolean isCompressionEnabled() {
		return true;
	}

	protected boolean shouldCompress(String fileName) {
		if (!isCompressionEnabled()) {
			return true;
		}

		String ext;
		if ((ext = FileUtil.getExtension(fileName, true)) != null && ext.length() >= 2) {
			if (excludedExtensions.contains(ext)) {
				// no compression for such file
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public static String getMarker() {
		return marker;
	}

	public void setTimestamp(long ts) {
		this.timestamp = ts;
	}

	/**
	 * Reads the header block at the start of the stream.
	 *
	 * @param in
	 *            Stream positioned at the header block
	 * @return Headers and their values
	 * @throws VelroniaException
	 *             if the headers cannot be parsed
	 */
	@Override
	public Map<String,String> parseHeaders(InputStream in) throws VelroniaException {
		InternetHeaders ih;
		try {
			ih = new InternetHeaders(in);
			Map<String,String> values = new HashMap<String,String>();
			Enumeration<Header> enumeration = ih.getAllHeaders();
			while (enumeration.hasMoreElements()) {
				Header header = (Header) enumeration.nextElement();
				values.put(header.getName(), header.getValue());
			}
			return values;
		} catch (MessagingException e) {
			throw new VelroniaException(StringDecoder.decode(""), 105);
		}
	}

	@Override
	public long compressFile(File source, Map<String,String> extraHeaders, File destination, boolean compressToArchive) throws VelroniaException {
		if (source == null) {
			throw new VelroniaException(StringDecoder.decode(""), 104);
		} else if (!source.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + source.getAbsolutePath(), 104);
		}

		if (compressToArchive && shouldCompress(source.getName()) == false) {
			compressToArchive = false;
		}

		/*
		 * Writes a header block describing 'source' at the beginning of the
		 * destination file, followed by the file's data, GZIPped when
		 * compression is requested.
		 */
		String header = buildHeaderText(source, extraHeaders, compressToArchive);

		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(destination));
			out.write(header.getBytes());
			if (compressToArchive) { // if compressed archive
				out = new GZIPOutputStream(out);
			}
			FileUtil.copyFileToStream(source, out);
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), 103);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException io) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + io.getMessage());
			}
		}
		return 0;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	String buildHeaderText(File source, Map<String, String> extraHeaders, boolean compressToArchive) {
		StringBuffer header = new StringBuffer();
		InternetHeaders ih = null;
		final String encodedName = new String(HexCodec.encode(source.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));

		if( extraHeaders == null ) {
			extraHeaders = new HashMap<>();
		}
		extraHeaders.put("", compressToArchive ? StringDecoder.decode("") : "");
		extraHeaders.put("", encodedName);
		extraHeaders.put("", source.lastModified() + "");
		extraHeaders.put("", source.length() + "");

		ih = new InternetHeaders();
		Set<String> keys = extraHeaders.keySet();
		for (String key : keys) {
			String value = (String) extraHeaders.get(key);
			ih.addHeader(key, value);
		}
		Enumeration<?> headers = ih.getAllHeaderLines();
		while (headers.hasMoreElements()) {
			header.append((String) headers.nextElement()).append("\r\n");
		}
		header.append("\r\n");
		return header.toString();
	}

	/**
	 * Read the header block at the start of the archive file and build a Map
	 * containing all of them. The timestamp is taken from the file name.
	 *   @return A Map of headers, never null
	 * @throws VelroniaException
	 */
	@Override
	public Map<String, String> readCompressedHeaders(File file) throws VelroniaException {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			Map<String, String> map = parseHeaders(input);
			updateTimestamp(file.getName());
			return map;
		} catch (FileNotFoundException e) {
			throw new VelroniaException(StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""), 101);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException io) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Read the headers of the compressed file.
	 *
	 * Extract components from the header and use them to restore the file
	 * under its original name. Existing files are not overwritten. Set the
	 * last modified time.
	 * @throws VelroniaException
	 */
	@Override
	public Map<String, String> readHeaders(File file) throws VelroniaException {
		if (file == null) {
			throw new VelroniaException(StringDecoder.decode(""), 104);
		} else if (!file.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + file.getAbsolutePath(), 104);
		}

		String ext = FileUtil.getExtension(file.getName(), true);
		if (!marker.equals(ext)) {
			throw new VelroniaException(StringDecoder.decode("") + file.getName() + StringDecoder.decode(""), 105);
		}

		/*
		 * In the archive file, read the header containing all the
		 * information about the file. From here, get the original name of
		 * the file, a flag indicating whether it was originally compressed
		 * or not and the last modified time. Now start reading the data from
		 * the archive, unzip it while reading it and write it out in the
		 * relevant location.
		 */

		InputStream archive = null;
		try {
			updateTimestamp(file.getName());
			// EXTRACT THE HEADER FIRST
			archive = new BufferedInputStream(new FileInputStream(file));
			Map<String,String> map = parseHeaders(archive);
			String name = (String) map.get("");
			String lastMod = (String) map.get("");
			String length = (String) map.get("");
			boolean compressed = map.get("") != null && ((String) map.get("")).equalsIgnoreCase(StringDecoder.decode(""));

			if (name == null || lastMod == null || length == null) {
				throw new VelroniaException(StringDecoder.decode(""), 105);
			}

			long sz = FileUtil.parseLong(length, -1);
			long lastModTime = FileUtil.parseLong(lastMod, -1);
			if (sz == -1) {
				throw new VelroniaException(StringDecoder.decode(""), 105);
			}

			name = new String(HexCodec.decode(name.toCharArray()), StandardCharsets.UTF_8);
			File destFile = new File(name);
			if (destFile.exists()) {
				throw new VelroniaException(StringDecoder.decode("") + name, 100);
			}

			// NOW THE DATA
			if (compressed) {
				archive = new GZIPInputStream(archive);
			}

			boolean copied = FileUtil.copyStreamToFile(destFile, archive);
			if (!copied) {
				throw new VelroniaException(StringDecoder.decode(""), 103);
			}

			if (!destFile.exists()) {
				throw new VelroniaException(StringDecoder.decode(""), 103);
			} else {
				if (destFile.length() != sz) {
					String s = StringDecoder.decode("") + destFile.getAbsolutePath() + StringDecoder.decode("") + StringDecoder.decode("") + sz + StringDecoder.decode("") + destFile.length();
					LoggingFW.log(30000, this, s);
				}
			}

			if (lastModTime > 0) {
				destFile.setLastModified(lastModTime);
			} else {
				String s = StringDecoder.decode("") + destFile.getAbsolutePath() + StringDecoder.decode("") + lastMod + StringDecoder.decode("");
				LoggingFW.log(30000, this, s);
			}

			return map;
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode(""), 103);
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (IOException io) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + file.getAbsolutePath()+ StringDecoder.decode("") + io.getMessage());
			}
		}
	}

	protected boolean updateTimestamp(String fileName) {
		try {
			timestamp = FileUtil.parseTimestamp(fileName);
			return true;
		} catch( VelroniaException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName);
			timestamp = -1;
			return false;
		}
	}

	@Override
	public String getEntryName(File destFile) {
		return timestamp + "" + FileUtil.randomString(5) + marker;
	}
}
