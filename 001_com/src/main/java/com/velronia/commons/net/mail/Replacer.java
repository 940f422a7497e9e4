/*
 * Declares a paired pair of string transformations, apply and revert.
 */
package com.velronia.commons.net.mail;

public interface Replacer {
	public String revert(String content);
	public String apply(String content);
}
