package com.velronia.commons.cache;

/**
 * <p>Checks a key/value pair before it is added while loading a PageCache. Returns null to
 * accept the pair; otherwise a message telling why it is rejected.</p>
 */
public interface ConflictValidator {

	String validate( String entry, String value);

}
