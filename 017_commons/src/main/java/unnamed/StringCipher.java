package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringCipher {
	private StringCipher() {
	}

	public static String decode(String s) {
		return s;
	}
}
