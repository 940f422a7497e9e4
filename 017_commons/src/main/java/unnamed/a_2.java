package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class a_2 {
	private a_2() {
	}

	public static String l(String s) {
		return s;
	}
}
