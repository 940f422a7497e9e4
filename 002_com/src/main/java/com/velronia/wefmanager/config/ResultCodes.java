/*
 * Declares three shared integer constants with the values 0, 1 and 2.
 */
package com.velronia.wefmanager.config;

public interface ResultCodes {
	public final static int codeZero = 0;
	public final static int codeOne = 1;
	public final static int codeTwo = 2;
}
