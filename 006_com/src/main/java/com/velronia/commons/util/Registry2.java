/*
 * Declares a count and a limit plus register and update calls keyed by a string.
 */
package com.velronia.commons.util;

public interface Registry2 {
	int getCount();
	int getLimit();
	void register(String key, String p_name, String p_url, int p_type, byte p_state);
	void update(String key, String p_name, String p_url, int p_errorCount, byte p_lastResponse);
}
