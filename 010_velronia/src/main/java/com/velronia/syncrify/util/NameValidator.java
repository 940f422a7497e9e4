/*
 * Checks a name by delegating to FileUtil.isValidIdentifier.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;

public class NameValidator {

	public static boolean isValidName(String str) {
		return FileUtil.isValidIdentifier(str);
	}
}
