package com.velronia.sradef.config;

import com.velronia.commons.util.TGlob;

/**
 * When encrypted is set, a value is encrypted on store and decrypted on read. Both calls must pass
 * the same second argument.
 */
final class PasswordField {
	String text;
	String storedValue;
	int keyLength;
	boolean encrypted;
	
	PasswordField(SecurityManager manager) {
	}

	// Stores the value, encrypted when this field is marked as encrypted
	static void access$300(PasswordField field, String value) {
		if (field.encrypted) {
			field.storedValue = TGlob.encryptPassword(value, 32);
			return;
		}
		field.storedValue = value;
	}

	// Returns the stored value, decrypted when this field is marked as encrypted
	static String access$500(PasswordField field) {
		if (field.encrypted) {
			return TGlob.decryptPassword(field.storedValue, 32);
		}
		return field.storedValue;
	}
}
