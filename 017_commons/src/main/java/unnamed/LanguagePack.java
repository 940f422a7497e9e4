package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class LanguagePack {
	private LanguagePack() {
	}

	public static String L(String s) {
		return s;
	}
}
