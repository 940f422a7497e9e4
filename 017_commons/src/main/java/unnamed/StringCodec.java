package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringCodec {
	private StringCodec() {
	}

	public static String decode(String s) {
		return s;
	}

	public static String xorDecode(String s) {
		return s;
	}
}
