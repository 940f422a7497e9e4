package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringCodeFW {
	private StringCodeFW() {
	}

	public static String getAsciiString(String s) {
		return s;
	}
}
