package com.velronia.util;

/** The operating system this program runs on, written from the members this part's callers use. */
public class Platform {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isMacOs() {
		return isMac();
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/** Windows, Linux and macOS are the systems the program supports. */
	public static boolean isSupported() {
		return isWindows() || isLinux() || isMac();
	}

	/** The system's version as a number (major.minor), 0 when it cannot be read. */
	public static float getVersion() {
		String v = System.getProperty("os.version", "");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+(\\.\\d+)?)").matcher(v);
		return m.find() ? Float.parseFloat(m.group(1)) : 0f;
	}

	/** A shell to run commands in: cmd.exe on Windows, /bin/sh elsewhere. */
	public static boolean isShellAvailable() {
		return isWindows() || new java.io.File("/bin/sh").canExecute();
	}

	/** Commands are disabled when the system property velronia.disableCommands is true. */
	public static boolean isCommandDisabled() {
		return Boolean.getBoolean("velronia.disableCommands");
	}

	/** Exclusive (no-share) file opening is a Windows feature. */
	public static boolean supportsNoShare() {
		return isWindows();
	}
}
