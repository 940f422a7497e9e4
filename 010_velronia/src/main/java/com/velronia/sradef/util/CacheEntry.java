/*
 * Holds a settings key and three values, each normalized on construction. getValue puts the key
 * first, then the values in reverse order (third, second, first) with decoded separators between
 * them. getValue2 gives the same join without the key.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NamedValue;

import unnamed.StringDecoder;

class CacheEntry implements NamedValue {

	final SettingsCache owner;
	String key;
	String firstValue;
	String secondValue;
	String thirdValue;
	
	@Override
	public String getValue() {
		return new StringBuilder() .append(key).append(StringDecoder.decode("") )
				.append(thirdValue).append(StringDecoder.decode("")).append(secondValue).append(StringDecoder.decode("") )
				.append(firstValue).toString();
	}

	@Override
	public String getLabel() {
		return key;
	}
	
	/**
	 * owner keeps a reference to the creating SettingsCache, and the three values are stored
	 * through FileUtil.normalizeValue.
	 */
	CacheEntry(SettingsCache settingscache, String k, String v, String v2, String v3) {
		owner = settingscache;
		key = k;
		firstValue = FileUtil.normalizeValue(v);
		secondValue = FileUtil.normalizeValue(v2);
		thirdValue = FileUtil.normalizeValue(v3);
	
	}
	
	public String getValue2( ) {
		return new StringBuilder().append(thirdValue).append(StringDecoder.decode(""))
			.append(secondValue).append(StringDecoder.decode("")).append(firstValue).toString();
	}
}
