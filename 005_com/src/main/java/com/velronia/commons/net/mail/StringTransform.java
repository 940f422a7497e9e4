/*
 * Declares two string-to-string operations, transform and untransform, whose behavior each
 * implementing class supplies.
 */
package com.velronia.commons.net.mail;

public interface StringTransform
{
	public String transform (String str);

	public String untransform (String str);
}
