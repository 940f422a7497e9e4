package com.velronia.commons.util.net.pop3;

/********************************************************************************************
 * POP3 Commands.
 *
 * @short   Enumeration for POP3 commands.
 ********************************************************************************************/

public final class Pop3Command {
	public static final int USER	= 0;
	public static final int PASS	= 1;
	public static final int QUIT	= 2;
	public static final int STAT	= 3;
	public static final int LIST	= 4;
	public static final int RETR	= 5;
	public static final int DELE	= 6;
	public static final int NOOP	= 7;
	public static final int RSET	= 8;
	public static final int APOP	= 9;
	public static final int TOP	= 10;
	public static final int UIDL	= 11;

	static final String[] COMMAND_NAMES =	{ "USER", "PASS", "QUIT", "STAT", "LIST", "RETR", "DELE", 
			"NOOP", "RSET", "APOP", "TOP", "UIDL" };

	private Pop3Command() { }

	/********************************************************************************************
	 * Return a POP3 command name string given the int command code.
	 *
	 *
	 * @return The POP3 command string denoted by the code
	 ********************************************************************************************/

	public static final String commandName(int code) {
		return COMMAND_NAMES[code];
	}
}
