package unnamed;

/** Holder of the program's hidden strings: each method returns the string it is given. */
public final class SettingExportBuilder {
	private SettingExportBuilder() {
	}

	public static String getString(String s) {
		return s;
	}
}
