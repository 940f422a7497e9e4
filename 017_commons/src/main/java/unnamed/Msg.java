package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class Msg {
	private Msg() {
	}

	public static String getMsg(String s) {
		return s;
	}
}
