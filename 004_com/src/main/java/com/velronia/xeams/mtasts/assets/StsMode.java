package com.velronia.xeams.mtasts.assets;

import java.util.Optional;

/**
 * The mode of an MTA-STS policy (the policy file's "mode" value).
 */
public enum StsMode {

	ENFORCE("enforce"),
	TESTING("testing"),
	NONE("none");

	private final String value;

	StsMode(String value) {
		this.value = value;
	}

	public static Optional<StsMode> get(String value) {
		for (StsMode m : values()) {
			if (m.value.equalsIgnoreCase(value == null ? "" : value.trim())) {
				return Optional.of(m);
			}
		}
		return Optional.empty();
	}
}
