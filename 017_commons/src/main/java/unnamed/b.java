package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class b {
	private b() {
	}

	public static String g(String s) {
		return s;
	}
}
