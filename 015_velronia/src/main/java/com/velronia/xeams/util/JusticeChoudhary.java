package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Applies the default settings to the rule-set profiles when AppConfig's chore flag is set;
 * written from its caller. The rule sets belong to the mail server's rules engine (part 004,
 * where this class stands as ProfileInitializer), which is not in the build yet: until it is, the
 * constructor logs that there are no rule sets to initialize.
 */
public class JusticeChoudhary {

	public JusticeChoudhary() {
		LoggingFW.log(30000, this, "No rules engine in this build: rule-set profiles were not initialized");
	}
}
