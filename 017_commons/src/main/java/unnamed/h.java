package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class h {
	private h() {
	}

	public static String k(String s) {
		return s;
	}
}
