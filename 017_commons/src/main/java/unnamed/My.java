package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class My {
	private My() {
	}

	public static String xorDecode(String s) {
		return s;
	}
}
