package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringResolver {
	private StringResolver() {
	}

	public static String resolve(String s) {
		return s;
	}
}
