package com.velronia.xeams.mtasts.assets;

import java.util.Optional;

/**
 * The "mode" value of an MTA-STS policy (RFC 8461, section 3.2): enforce, testing or none.
 */
public enum StsMode
{
	ENFORCE, TESTING, NONE;

	/**
	 * The mode a policy's "mode" value names, ignoring case; empty for any other value.
	 */
	public static Optional<StsMode> get(String value)
	{
		for (StsMode m : values())
			if (value != null && m.name().equalsIgnoreCase(value.trim()))
				return Optional.of(m);
		return Optional.empty();
	}
}
