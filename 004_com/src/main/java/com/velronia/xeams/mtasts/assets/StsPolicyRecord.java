/*
 * Pairs a policy URL, kept apart from the parsed fields, with a key/value record; the record is
 * valid only when one fixed field equals an expected marker, ignoring case, and the identifier
 * field is non-empty.
 */
package com.velronia.xeams.mtasts.assets;

import unnamed.StringDecoder;

public final class StsPolicyRecord extends KeyValueRecord
{
	private final String policyUrl;
	
	public StsPolicyRecord(String urlValue, String value)
	{
		super(value);
		this.policyUrl = urlValue;
	}
	
	@Override
	public boolean isValid()
	{
		if (!fields.containsKey("") || !fields.get("").equalsIgnoreCase(StringDecoder.decode("")))
			return false;

		if (!fields.containsKey("") || fields.get("").length() <= 0)
			return false;

		return true;
	}
	
	public String getPolicyUrl()
	{
		return policyUrl;
	}

	public String getPolicyId()
	{
		return fields.get("");
	}

}
