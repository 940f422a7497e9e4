package com.velronia.sradef.backup;

/**
 * Checks the name of a page a session asks to edit: a relative name that stays inside the site's folders.
 */
public class SessionValidator {
	private static final SessionValidator instance = new SessionValidator();

	public static SessionValidator getInstance() {
		return instance;
	}

	/** False for a missing name, one that climbs out of its folder (..), or one with a control character. */
	public boolean isValid(String page) {
		if (page == null) {
			return false;
		}
		for (String part : page.replace('\\', '/').split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		for (char c : page.toCharArray()) {
			if (c < ' ') {
				return false;
			}
		}
		return true;
	}
}
