/*
 * Serves POP3 mailbox data from the files of one directory, and acts as its own provider by
 * handing out new instances. getMailboxStats lists the directory into the files array and totals
 * the sizes. getMessageNames, getMessageSizes and getMessageFile then read that same array by
 * 1-based index, so getMailboxStats has to run first on each instance. Deletion, commit and
 * release do nothing, isLocked is always false, and listMessageIds always returns an empty list.
 */
package com.velronia.commons.util.net.pop3.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileMailbox implements Mailbox, MailboxProvider
{

	/**
	 * Directory read by getMailboxStats; new File(...).listFiles() returns null when this is not a
	 * directory, and the length loop that follows would then fail.
	 */
	private String mailDirectory = "/SampleEmails/";
	/**
	 * Snapshot of the directory in listFiles order; null until getMailboxStats runs, and each
	 * later call replaces it.
	 */
	private File[] files;

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#releaseFile(java.io.File)
	 */
	@Override
	public void releaseFile(File file)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#listMessageIds(boolean)
	 */
	@Override
	public List<String> listMessageIds(boolean excludeDeleted)
	{
		return new ArrayList<String>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#isLocked()
	 */
	@Override
	public boolean isLocked()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#authenticate(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public int authenticate(String userName, String password, String name, boolean isSecure)
	{
		// Succeeds for the names admin and user in any letter case, for example USER; every other
		// name fails, and a null name throws NullPointerException.
		if (userName.equalsIgnoreCase("admin") ||	userName.equalsIgnoreCase("user"))
		{
			return Mailbox.AUTH_SUCCEEDED;
		}
		return Mailbox.AUTH_FAILED;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#commitChanges()
	 */
	@Override
	public void commitChanges()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.MailboxProvider#createMailbox()
	 */
	@Override
	public Mailbox createMailbox()
	{
		// Each mailbox gets its own instance, so the files snapshot is not shared between the
		// mailboxes this creates.
		return new FileMailbox();
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#logMessage(java.lang.String)
	 */
	@Override
	public void logMessage(String message)
	{
		System.err.println(message);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#getMessageNames(int)
	 */
	@Override
	public List<String> getMessageNames(int i)
	{
		List<String> al = new ArrayList<String>(files.length);
		// Index is 1-based: with three files, i=2 gives only the name of files[1], while 0, a
		// negative value or 4 fall through and list all three.
		if (i > 0 && i <= files.length)
		{
			al.add(files[i - 1].getName());
			return al;
		}
		for (i = 0; i < files.length; i++)
		{
			al.add(files[i].getName());
		}
		return al;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#getMessageSizes(int)
	 */
	@Override
	public List<Integer> getMessageSizes(int i)
	{
		List<Integer> al = new ArrayList<Integer>(files.length);
		if (i > 0 && i <= files.length)
		{
			al.add(new Integer((int)files[i - 1].length()));
			return al;
		}
		for (i = 0; i < files.length; i++)
		{
			al.add(new Integer((int)files[i].length()));
		}
		return al;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#getMailboxStats()
	 */
	@Override
	public ConnectionStats getMailboxStats()
	{
		files = new File(mailDirectory).listFiles();
		ConnectionStats connectionStats = new ConnectionStats();
		int mailboxSize = 0;
		for (int i = 0; i < files.length; i++)
		{
			mailboxSize += files[i].length();
		}
		connectionStats.setCount(files.length);
		connectionStats.setLastActivity(mailboxSize);
		return connectionStats;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#deleteMessages(java.util.List)
	 */
	@Override
	public void deleteMessages(List<Integer> messageIndexes)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#authenticateSecure(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public int authenticateSecure(String userName, String password, String timeStamp, String userId, boolean rsetDone)
	{
		if (userName.equalsIgnoreCase("admin") ||	userName.equalsIgnoreCase("user"))
		{
			return Mailbox.AUTH_SUCCEEDED;
		}
		return Mailbox.AUTH_FAILED;
	}

	public static void main(String args[])
	{
		// Both system properties are set before the server starts, so code that reads them during
		// startup sees these values.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		Pop3Server server = Pop3Server.getInstance();
		// Starts the shared Pop3Server on ports 8110 and 995 with a new FileMailbox.
		server.start(8110, 995, new FileMailbox());
		System.out.println(StringDecoder.decode(""));
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.pop3.server.Mailbox#getMessageFile(int)
	 */
	@Override
	public File getMessageFile(int messageIndex)
	{
		// Same 1-based range as getMessageNames, but an index out of range gives null instead of
		// falling back to all messages.
		if (messageIndex > 0 && messageIndex <= files.length)
		{
			return files[messageIndex - 1];
		}
		return null;
	}
}
