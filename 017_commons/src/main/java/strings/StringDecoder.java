package strings;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringDecoder {
	private StringDecoder() {
	}

	public static String decode(String s) {
		return s;
	}
}
