package com.velronia.commons.cache;

import com.velronia.commons.net.mail.EmailAddressUtil;

import unnamed.StringDecoder;

public class NonEmptyValidator implements PairValidator {

	/**
	 * Called before adding a new entry. Returns null if validation succeeded.
	 * Upon failure, returns a human readable formated string enclosing the invalid
	 * parameter.
	 */
	@Override
	public String validate(String childKey, String parentKey) {

		if (!EmailAddressUtil.isValid(childKey)) {
			return StringDecoder.xorDecode("") + childKey + StringDecoder.xorDecode("");
		}

		if (!EmailAddressUtil.isValid(parentKey)) {
			return StringDecoder.xorDecode("") + parentKey + StringDecoder.xorDecode("");
		}

		return null;

	}

}
