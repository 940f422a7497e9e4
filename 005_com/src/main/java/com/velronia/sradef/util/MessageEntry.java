/*
 * Holds a message key and three normalized text parts. getDisplayValue joins the parts in reverse
 * order (third, second, first) with fixed separators, and getValue puts the key in front of the
 * same sequence.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.Labeled;

import unnamed.StringDecoder;

class MessageEntry implements Labeled {
	
	final MessageCatalog catalog;
	
	String first, second, third;
	
	String key;

	@Override
	public String getName() {
		return key;
	}

	MessageEntry(final MessageCatalog catalog, final String name, final String first, final String second, final String third) {
		this.catalog = catalog;
		this.key = name;
		// Each part passes through CommonUtil.normalize before it is stored, so both output
		// methods see only normalized text.
		this.first = CommonUtil.normalize(first);
		this.second = CommonUtil.normalize(second);
		this.third = CommonUtil.normalize(third);
	}

	@Override
	public String getValue() {
		// String.valueOf turns a null key into the text null instead of throwing.
		return new StringBuilder(String.valueOf(key))
					.append(StringDecoder.xorDecode(""))
					.append(third)
					.append(StringDecoder.xorDecode(""))
					.append(second)
					.append(StringDecoder.xorDecode(""))
					.append(first)
					.toString();
	}
	
	public String getDisplayValue() {
		return new StringBuilder(String.valueOf(third))
						.append(StringDecoder.xorDecode(""))
						.append(second)
						.append(StringDecoder.xorDecode(""))
						.append(first)
						.toString();
	}
}
