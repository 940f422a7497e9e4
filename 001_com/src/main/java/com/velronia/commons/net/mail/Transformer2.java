/*
 * Declares two String-to-String methods, apply and revert, for implementers.
 */
package com.velronia.commons.net.mail;

public interface Transformer2 {
	public String revert(String from);
	public String apply(String to);
}
