package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class G {
	private G() {
	}

	public static String L(String s) {
		return s;
	}
}
