package com.velronia.app.probe;

/**
 * Uses the uid attribute.
 *
 */
public class UidAttributeTest extends LdapBaseTest {
	
	/**
	 * Constructor sets up the uid attribute name.
	 */
	public UidAttributeTest() {
		userAttribute = "uid";
	}
	
	
	
}
