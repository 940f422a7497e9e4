/*
 * Holds the two reply codes that the POP3 connection assigns after classifying each server status
 * line.
 */
package com.velronia.commons.util.net.pop3;

/********************************************************************************************
 * POP3 responses.
 *
 * @short   enumeration for POP3 responses.
 * 
 ********************************************************************************************/

public final class Pop3Status {

    public static int OK = 0, ERR = 1;

    private Pop3Status() { }
}
