/*
 * Keeps a process-wide list of SmtpServerConfig records that is filled from a text file when the
 * single instance is first created and written back to that file on save. getInstance builds the
 * instance lazily, and the constructor calls load, so the first load reads whatever file is set
 * when getInstance first runs. load replaces the list with each enabled record parsed from one
 * line, skipping lines whose trimmed text starts with a decoded prefix. addRecord replaces records
 * by name, findRecord and getFirstRecord read the list, and save writes a decoded header line
 * followed by each record's toString on its own CRLF-terminated line.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SmtpRecordStore
{
	private List<SmtpServerConfig> records;

	private static SmtpRecordStore instance = null;
	private static File file = new File(StringDecoder.decode(""));

	/**
	 * With reset true the whole list is cleared first, so the new record becomes the only entry;
	 * otherwise a record with the same name, compared ignoring case, is replaced and the new one
	 * goes to the end.
	 */
	public void addRecord(SmtpServerConfig record, boolean reset)
	{
		if (reset)
		{
			records.clear();
		} else
		{
			// Remove the existing record if one exists
			SmtpServerConfig existing = findRecord(record.getName());
			if (existing != null)
			{
				records.remove(existing);
			}
		}
		records.add(record);
	}

	public static SmtpRecordStore getInstance()
	{
		if (instance == null)
		{
			instance = new SmtpRecordStore();
		}

		return instance;
	}

	private SmtpRecordStore()
	{
		records = new ArrayList<SmtpServerConfig>();
		load();
	}

	public SmtpServerConfig findRecord(String name)
	{
		for (int i = 0; i < records.size(); i++)
		{
			if (records.get(i).getName().equalsIgnoreCase(name))
			{
				return records.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("resource")
	public void load()
	{
		// The local variable shadows the static field but reads the same value; a missing file
		// leaves the current list untouched.
		File file = SmtpRecordStore.getFile();
		if (!file.exists())
			return;

		FileReader mReader = null;

		try
		{
			mReader = new FileReader(file);
			LineNumberReader reader = new LineNumberReader(mReader);

			// The list is cleared only after the file has opened, so a file that cannot be opened
			// keeps the old records.
			records.clear();
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().startsWith(StringDecoder.decode(""))) //$NON-NLS-1$
					continue;

				SmtpServerConfig record = new SmtpServerConfig(line);
				if (!record.isEnabled())
					continue;

				LoggingFW.log(10000, this, StringDecoder.decode("") //$NON-NLS-1$
						+ record.toString());
				records.add(record);
			}

			reader.close();
			mReader.close();

		} catch (IOException e1)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") //$NON-NLS-1$
					+ e1.getMessage());

		}
	}

	public static void setFile(File file)
	{
		SmtpRecordStore.file = file;
	}

	public SmtpServerConfig getFirstRecord()
	{
		if (records.size() > 0)
			return records.get(0);
		return null;
	}

	public void save()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		sb.append("\r\n"); //$NON-NLS-1$

		for (int i = 0; i < records.size(); i++)
		{
			sb.append(records.get(i).toString()).append("\r\n"); //$NON-NLS-1$
		}

		TGlob.saveToFile(getFile(), sb.toString());
	}

	public static File getFile()
	{
		return SmtpRecordStore.file;
	}

	public void clear()
	{
		records.clear();
	}
}
