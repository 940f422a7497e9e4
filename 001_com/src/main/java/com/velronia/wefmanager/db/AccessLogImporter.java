/*
 * Sets up the embedded database schema and imports access log files into it. Getting the
 * EmbeddedDatabase singleton first starts the server and connection pool. The session tables are
 * then created through inherited helpers. Only when the database reports started does a background
 * thread read every selected file in the daily log folder, turning each delimited row into an
 * access log insert. Failures are logged at each level rather than thrown, so a bad file or row
 * does not stop the caller.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.csv.DelimitedReader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.m.ConnectionPool;
import com.velronia.commons.util.FileSelector;
import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.wefmanager.webdav.AccessLogListener;
import com.velronia.wefmanager.webdav.DailyAccessLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class AccessLogImporter extends com.velronia.sradef.util.SchemaInitializer
{

	@Override
	public void createDynamicPagesSchema() 
	{
		try
		{
			// Called for its side effect: the first call constructs the singleton, which starts
			// the server and initializes the connection pool before any table work below.
			com.velronia.wefmanager.db.EmbeddedDatabase.getInstance();
	
			createSessionTables();
			// isStarted is true only when initialization had to create the database folder (unless
			// setStarted changed it), so log import runs only in that case.
			if( ! com.velronia.wefmanager.db.EmbeddedDatabase.getInstance().isStarted() )
				return;
	
			createViews();
		}
		catch(Throwable e)
		{
			// Catches Throwable, so no failure from startup or table creation reaches the caller;
			// the exception class and message are logged at level 40000.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() +
					StringDecoder.decode("") + e.getMessage() );	
		}
	}

	
	/**
	 * 
	 * Imports the log files in a separate thread.
	 */
	private void createViews()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				createLogTables();
			}
		};
		
		// The import runs on its own thread, which is never joined, so this method returns before
		// any file has been read.
		new Thread(r).start();
	}

	/**
	 * Writes session specific information to the embedded database. 
	 * 
	 * @throws VelroniaException
	 */
	void createSessionTables() throws VelroniaException 
	{ 
		// The statement text is built line by line with CRLF separators and passed whole, with a
		// decoded first argument, to the inherited runUpdateIfNoRows.
		StringBuffer strSQL = new StringBuffer(556);
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		strSQL.append(StringDecoder.decode("")).append("\r\n");
		runUpdateIfNoRows(StringDecoder.decode(""), strSQL.toString());


		// Three more inherited calls, each given a pair of decoded strings.
		runUpdateIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));
		runUpdateIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));
		runUpdateIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	protected void createLogTables()
	{
		Connection connection = null;
		
		try
		{
			// Without a pooled connection nothing is imported; the failure is logged and the
			// thread ends.
			connection = ConnectionPool.getInstance().getConnection();
		}
		catch (java.sql.SQLException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );	
			return;
		}
		

		try
		{
			File folder;
			// A null folder means there is nothing to import.
			if( (folder = new DailyAccessLog().getLogFolder()) != null )
			{
				// Read all the files and load the database
				FileSelector selector = new FileSelector();
				selector.addInclude(StringDecoder.decode(""));
				File files[] = folder.listFiles(selector);
				// Files are imported one after another on the same connection.
				for( File file : files )
				{
					importFile(file, connection);
				}
			}
		}
		catch(Throwable e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);	
		}
		finally
		{
			// Runs on every path after the connection was obtained, handing it back to the pool.
			ConnectionPool.getInstance().retire(connection);
		}
	}


	private void importFile(File file, Connection connection)
	{
		FileReader fileReader;
		try 
		 {
			fileReader = new FileReader(file);

			DelimitedReader reader = new DelimitedReader(fileReader, AbstractFileAccessLogger.SEPARATOR );

			// One-based row number used in the log messages; after the loop counter-1 is the
			// number of rows read, e.g. three rows leave counter at 4 and log 3.
			int counter = 1;
			String[] row;
			while( (row = reader.readRow()) != null ) 
			{
			
				// A row with fewer than 13 fields is logged with its number and file name.
				if( row.length < 13)	// There must be at least 13 elements in this row
				{
					LoggingFW.log(40000, this, StringDecoder.decode("") + counter + StringDecoder.decode("") +
							file );
				}

				ExACCESS_LOG acclog = new ExACCESS_LOG(connection);
				try
				{
					// Field 0 is the integer id and field 1 epoch milliseconds for the timestamp.
					// Fields 8 and 9 are also passed lowercased, and the hashCode of normalizeCase
					// over both joined becomes the int key that AccessLogSearch.findByKey matches.
					// Fields 10 and 11 are handled the same way, and field 12 is passed last.
					acclog.insert(Integer.parseInt(row[0]), new Timestamp(Long.parseLong(row[1])), 
							row[2], row[3], row[4], row[5], row[6], row[7], row[8], row[9], row[8].toLowerCase(), row[9].toLowerCase(), 
							AccessLogListener.normalizeCase(row[8] + "" + row[9], true).hashCode(), row[10], row[11], row[10].toLowerCase(), row[11].toLowerCase(), 
							AccessLogListener.normalizeCase(row[10] + "" + row[11], true).hashCode(), row[12]);
				}
				catch(NumberFormatException e)
				{
					// A non-numeric field 0 or 1 skips only this row; counter still advances
					// below.
					LoggingFW.log(30000, this, StringDecoder.decode("") + counter + StringDecoder.decode("")); 			
				}
				catch(SQLException e)
				{
					// An insert failure is logged with the row number and the loop moves on to the
					// next row.
					LoggingFW.log(30000, this, 
							StringDecoder.decode("") + counter + StringDecoder.decode("") + e.getMessage()); 								
				}
				counter++;
			}
			
			LoggingFW.log(20000, this, 
					StringDecoder.decode("") + (counter-1) + StringDecoder.decode("") + file.getName() );
			reader.close();
		} 
		catch ( IOException e) 
		{
			// An open or read failure ends this file only; the caller continues with the next
			// file.
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage() );	
			return;
		}
	}
}
