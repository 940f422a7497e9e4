package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class Resources {
	private Resources() {
	}

	public static String decode(String s) {
		return s;
	}

	public static String getString(String s) {
		return s;
	}
}
