/*
 * Gathers many method names for one identity mapping: each of the fourteen static methods returns
 * its argument unchanged, so null in gives null out.
 */
package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class StringDecoder {
	/**
	 * Private, so the class cannot be instantiated from outside and serves only through its static
	 * methods.
	 */
	private StringDecoder() {
	}

	public static String decode(String s) {
		return s;
	}

	public static String xorDecode(String s) {
		return s;
	}

	public static String L(String s) {
		return s;
	}

	public static String XOR(String s) {
		return s;
	}

	public static String code(String s) {
		return s;
	}

	public static String d(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}

	public static String decrypt(String s) {
		return s;
	}

	public static String g(String s) {
		return s;
	}

	public static String get(String s) {
		return s;
	}

	public static String getString(String s) {
		return s;
	}

	public static String k(String s) {
		return s;
	}

	public static String revert(String s) {
		return s;
	}

	/**
	 * This static toString(String) overloads rather than overrides Object.toString, because its
	 * parameter list differs.
	 */
	public static String toString(String s) {
		return s;
	}

	public static String xor_decode(String s) {
		return s;
	}
}
