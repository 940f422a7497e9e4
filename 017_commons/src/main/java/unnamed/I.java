package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class I {
	private I() {
	}

	public static String C(String s) {
		return s;
	}

	public static String d(String s) {
		return s;
	}
}
