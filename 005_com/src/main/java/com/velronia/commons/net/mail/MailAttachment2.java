/*
 * Holds a file and a name as a mutable pair; both start null until their setters run, and nothing
 * checks or links them.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class MailAttachment2
{
	private File file = null;
	private String name = null;
	
	public MailAttachment2 ()
	{
		
	}


	public File getFile()
	{
		return file;
	}

	public void setName(String string)
	{
		name = string;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public String getName()
	{
		return name;
	}
}
