package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class f {
	private f() {
	}

	public static String i(String s) {
		return s;
	}
}
