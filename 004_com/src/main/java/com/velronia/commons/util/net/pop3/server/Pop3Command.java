/*
 * Parses one POP3 client line into an upper-cased command name and tokens, and checks the argument
 * count for each command. The constructor parses at once; callers read isValid and
 * getErrorMessage, then getCommand and getToken. For a null or blank line the tokenizer and
 * command stay null, so getToken must not be called when isValid is false.
 */
package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.CommandLine2;

import unnamed.StringDecoder;

public class Pop3Command
{

	private String line;
	public static final String CMD_QUIT = "QUIT";
	public static final String CMD_PASS = "PASS";
	public static final String CMD_USER = "USER";
	public static final String CMD_TOP = "TOP";
	public static final String CMD_DELE = "DELE";
	public static final String CMD_RETR = "RETR";
	public static final String CMD_RSET = "RSET";
	public static final String CMD_NOOP = "NOOP";
	public static final String CMD_STAT = "STAT";
	public static final String CMD_EMPTY = "";
	public static final String CMD_APOP = "APOP";
	public static final String CMD_CAPA = "CAPA";
	public static final String CMD_UIDL = "UIDL";
	public static final String CMD_LIST = "LIST";

	private CommandLine2 tokenizer;
	private boolean valid;
	private String errorMessage;
	private String command;

	public Pop3Command(String line)
	{
		this.line = line;
		valid = true;
		errorMessage = "";
		parse();
	}

	private void parse()
	{
		if (line == null || line.trim().length() == 0)
		{
			valid = false;
			return;
		}

		// APOP is recognized only when a system property, read with a default, matches a fixed
		// value ignoring case; otherwise APOP falls into the unknown-command branch.
		boolean enableAPop = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		tokenizer = new CommandLine2(line, " ");
		command = tokenizer.getToken(0).toUpperCase();

		if (command.equals(CMD_TOP) || (command.equals(CMD_APOP) && enableAPop))
		{
			// Counts include the command itself: TOP 1 10 has three tokens.
			if (tokenizer.getTokenCount() != 3)
			{
				valid = false;
				errorMessage = command + StringDecoder.decode("");
				return;
			}
		}

		else if (command.equals(CMD_USER) || command.equals(CMD_PASS) ||	command.equals(CMD_RETR) || command.equals(CMD_DELE))
		{
			// For example, retr 3 becomes RETR with two tokens and is valid; RETR alone is
			// rejected.
			if (tokenizer.getTokenCount() != 2)
			{
				valid = false;
				errorMessage = command + StringDecoder.decode("");
				return;
			}
		}

		else if (command.equals(CMD_LIST) ||
						command.equals(CMD_NOOP) ||
						command.equals(CMD_QUIT) ||
						command.equals(CMD_RSET) ||
						command.equals(CMD_STAT) ||
						command.equals(CMD_UIDL) ||
						command.equals(CMD_CAPA) ||
						command.equals(CMD_EMPTY))
		{
			// These commands are accepted with any number of arguments; any argument check is left
			// to the caller.
			valid = true;
			return;
		}

		else
		{
			valid = false;
			errorMessage = command + StringDecoder.decode("");
		}
	}

	public String getCommand()
	{
		return command;
	}

  /**
   * @return the errorMessage
   */
  public String getErrorMessage() {
    return this.errorMessage;
  }
	public boolean isValid()
	{
		return valid;
	}

	public String getToken(int i)
	{
		return tokenizer.getToken(i);
	}
}
