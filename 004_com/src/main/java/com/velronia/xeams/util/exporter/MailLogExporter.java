package com.velronia.xeams.util.exporter;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.DefaultRecord;
import com.velronia.xeams.db.ExMAILLOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;

import unnamed.StringDecoder;

public class MailLogExporter
{
	private static final String SEPARATOR = "~~~~";

	/**
	 * Export MailLog to a local file
	 * 
	 * @param connection JDBC connection
	 * @return Number of records exported to file
	 */
	public int exportToFile( Connection connection )
	{
		int list = 0;
		DefaultRecord dr = new DefaultRecord( connection );
		try
		{
			FileOutputStream fos = new FileOutputStream( getLogFile() );
			list = dr.loadAll();
			for( int i=0, n=list; i < n; i++, dr.moveNext() )
				fos.write(( dr.getCurrent().serializeToString( SEPARATOR ) + "\r\n" ).getBytes("")); 
			fos.close();
		} 
		catch (Exception e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return list;
	}

	public File getLogFile()
	{
		return new File( AppConfig.getConfigPath(), StringDecoder.decode("") );
	}
	
	
	/**
	 * Import MailLog from a local file. Lines that cannot be read or inserted are skipped.
	 * 
	 * @param connection JDBC connection
	 * @return Number of records imported, or -1 on error
	 */
	public int importFromFile( Connection connection )
	{
		try
		{
			FileInputStream fis = new FileInputStream( getLogFile());
			InputStreamReader isr = new InputStreamReader( fis, "" );
			LineNumberReader lnr = new LineNumberReader( isr );
			
			int is = 0;
			for( String line; ( line = lnr.readLine()) != null ; )
			{
				ExMAILLOG mailLog = new ExMAILLOG( connection );
				
				if( !mailLog.deserializeFromString( line, SEPARATOR ))
					continue;
				
				if( !mailLog.insert())
					continue;
				
				is++;				
			}
			
			lnr.close();
			isr.close();
			
			return is;
		}
		catch( Exception e )
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return -1;
	}
}
