package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

/**
 * The helper functions of the log-tail application (013), written from their callers.
 * {@link #decode} and {@link #deobfuscate} are string holders: they return the string they are given.
 */
public final class TimeFormatter {

	public static final String FILE_SEPARATOR = File.separator;
	public static final String SEPARATOR = File.separator;
	public static final String pathSeparator = File.pathSeparator;

	private static final Random RANDOM = new Random();

	private TimeFormatter() {
	}

	/** String holder: returns its argument. */
	public static String decode(String s) {
		return s;
	}

	/** String holder: returns its argument. */
	public static String deobfuscate(String s) {
		return s;
	}

	/** String holder: returns its argument. */
	public static String resolveKey(String s) {
		return s;
	}

	/** True when the text is a whole number in int range. */
	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** A duration such as "2d 3h 4m 5s" (leading zero units left out). */
	public static String formatDuration(long millis) {
		long s = millis / 1000;
		long d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
		return (d > 0 ? d + "d " : "") + (d + h > 0 ? h + "h " : "") + (d + h + m > 0 ? m + "m " : "") + s % 60 + "s";
	}

	/**
	 * Sends the program's HTTP requests through a proxy: host and port, the port for HTTPS (used when above
	 * 0), the hosts reached directly ("|"-separated, none when blank) and the proxy's user and password, which
	 * the HTTP routines read from the properties velronia.http.proxy.user and velronia.http.proxy.pwd.
	 */
	public static void setProxy(String host, long port, long sslPort, String bypassHosts, String user, String password) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		if (sslPort > 0) {
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", String.valueOf(sslPort));
		}
		if (bypassHosts != null && bypassHosts.trim().length() > 0) {
			System.setProperty("http.nonProxyHosts", bypassHosts.trim());
		}
		System.setProperty("velronia.http.proxy.user", user);
		System.setProperty("velronia.http.proxy.pwd", password);
	}

	/**
	 * A size such as "500", "20KB", "10 MB" or "1g" in bytes; -1 when it is not a size.
	 */
	public static long parseSize(String size) {
		String s = size.trim().toUpperCase();
		if (s.endsWith("B")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		long factor = 1;
		int unit = s.isEmpty() ? -1 : "KMG".indexOf(s.charAt(s.length() - 1));
		if (unit >= 0) {
			factor = 1L << (10 * (unit + 1));
			s = s.substring(0, s.length() - 1).trim();
		}
		try {
			return Long.parseLong(s) * factor;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public static String format(long millis) {
		return formatDate(millis);
	}

	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + " bytes";
		}
		if (size < 1024L * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		}
		if (size < 1024L * 1024 * 1024) {
			return String.format("%.1f MB", size / (1024.0 * 1024));
		}
		return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
	}

	/** True for a dotted IPv4 address with four parts of 0-255. */
	public static boolean isValidIpAddress(String ip) {
		if (ip == null) {
			return false;
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			if (p.length() == 0 || p.length() > 3) {
				return false;
			}
			for (int i = 0; i < p.length(); i++) {
				if (!Character.isDigit(p.charAt(i))) {
					return false;
				}
			}
			if (Integer.parseInt(p) > 255) {
				return false;
			}
		}
		return true;
	}

	/** A valid IPv4 address that is neither a loopback, link-local nor unspecified address. */
	public static boolean isUsableAddress(String ip) {
		return isValidIpAddress(ip) && !ip.startsWith("127.") && !ip.startsWith("169.254.") && !ip.equals("0.0.0.0");
	}

	/** The first usable IPv4 address of this machine's interfaces, or 127.0.0.1. */
	public static String getLocalAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (isUsableAddress(a.getHostAddress())) {
						return a.getHostAddress();
					}
				}
			}
		} catch (IOException e) {
			// fall through
		}
		return "127.0.0.1";
	}

	public static String encodeHtml(String s) {
		return s == null ? null : TGlob.encodeForHtml(s, false);
	}

	/** Replaces every occurrence of find (or only the first when all is false). */
	public static String replace(String s, String find, String with, boolean all) {
		if (s == null || find == null || find.length() == 0) {
			return s;
		}
		int idx = s.indexOf(find);
		if (idx < 0) {
			return s;
		}
		if (!all) {
			return s.substring(0, idx) + with + s.substring(idx + find.length());
		}
		return s.replace(find, with);
	}

	public static String[] splitLines(String text) {
		if (text == null) {
			return new String[0];
		}
		return text.split("\r\n|\r|\n", -1);
	}

	/** Joins the lines of text, each prefixed with leadingIndent, with htmlBreak between them. */
	public static String splitLines(String text, String leadingIndent, String htmlBreak) {
		String[] lines = splitLines(text);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append(htmlBreak);
			}
			sb.append(leadingIndent).append(lines[i]);
		}
		return sb.toString();
	}

	/** Writes text to f in UTF-8; false (logged) when it cannot be written. */
	public static boolean writeFile(File f, String text) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			w.write(text);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "TimeFormatter", "Unable to write " + f.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}

	/** Pads s with c on the right to the given length. */
	public static String pad(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** A random number from min to max, both included. */
	public static int randomNumber(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + RANDOM.nextInt(max - min + 1);
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** String holder: returns its argument. */
	public static String text(String s) {
		return s;
	}

	/** The whole of f as UTF-8 text. */
	public static String readFile(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The current date and time, as formatDate writes it. */
	public static String now() {
		return formatDate(System.currentTimeMillis());
	}

	/** The template with each #KEY# replaced by the value of KEY. */
	public static String fillTemplate(String template, Map<?, ?> values) {
		for (Map.Entry<?, ?> e : values.entrySet()) {
			template = replace(template, "#" + e.getKey() + "#", String.valueOf(e.getValue()), true);
		}
		return template;
	}

	/** Saves what urlStr serves into f; false (logged) when it cannot be had. */
	public static boolean downloadTo(File f, String urlStr) {
		try (InputStream in = new URL(urlStr).openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "TimeFormatter", "Unable to download " + urlStr + ": " + e.getMessage());
			return false;
		}
	}
}
