package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class F {
	private F() {
	}

	public static String c(String s) {
		return s;
	}
}
