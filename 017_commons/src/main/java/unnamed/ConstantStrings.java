package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class ConstantStrings {
	private ConstantStrings() {
	}

	public static String decode(String s) {
		return s;
	}

	public static String get(String s) {
		return s;
	}

	public static String l(String s) {
		return s;
	}
}
