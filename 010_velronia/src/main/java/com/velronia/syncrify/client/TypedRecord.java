/*
 * Describes one file record by name, numeric type, timestamp and size. parse reads it from a token
 * string, and writeTo sends it as one UTF string. describeType maps types one to nine to localized
 * text and gives a fallback for any other value; toString builds on it.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;

public class TypedRecord {
	public final static int TYPE_ZERO = 0;
	public final static int TYPE_ONE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	public final static int TYPE_FOUR = 4;
	public final static int TYPE_FIVE = 5;
	public final static int TYPE_SIX = 6;
	public final static int TYPE_SEVEN = 7;
	public final static int TYPE_EIGHT = 8;
	public final static int TYPE_NINE = 9;
	
	private int type = 0;
	private long timestamp = 0;
	private String name;
	private long size = 0;
	
	/**
	 * Static and shared by every instance; each writeTo holds it while writing, so records from
	 * different threads to one stream do not interleave.
	 */
	public static String lock = "";
	
	public TypedRecord() {}
	
	public TypedRecord( String name, int type, long timestamp, long size ) {
		this.name = name;
		this.type = type;
		this.timestamp = timestamp;
		this.size = size;
	}
	
	public int getType() {
		return type;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setName( String s ) {
		this.name = s;
	}
	
	/**
	 * Type zero, like any value outside one to nine, falls through to the final text.
	 */
	public String describeType() {
		if      ( type == TYPE_ONE   ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_TWO   ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_THREE ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_FOUR  ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_FIVE  ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );

		else if ( type == TYPE_EIGHT ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_SIX ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_SEVEN ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else if ( type == TYPE_NINE  ) return Localizer.getInstance().getMessage( StringDecoder.decode("") );
		else                         return StringDecoder.decode("");
	}
	
	@Override
	public String toString() {
		return name + StringDecoder.decode("") + describeType() + " " + timestamp + StringDecoder.decode("");
	}
	
	/**
	 * Reads timestamp, type, name and (optionally) size from the record.
	 */
	public boolean parse( String record ) {
		final CommandLine commandLine = new CommandLine( record, "" );
		// Fewer than three tokens returns false and changes no field.
		if ( commandLine.getCount() < 3 ) {
			return false;
		}
		// A bad number is logged, not rethrown, and true is still returned. Fields parsed before
		// the bad token keep their new values: a valid timestamp followed by a bad type updates
		// only the timestamp.
		try {		
			timestamp = Long.parseLong( commandLine.getToken( 0 ) );
			type = Integer.parseInt( commandLine.getToken( 1 ) );			
			name = commandLine.getToken( 2 );
			if ( commandLine.getCount() >= 4 ) {
				// The optional fourth token becomes the size; without it the previous size is
				// kept.
				size = FileUtil.toLong( commandLine.getToken( 3 ), 0 );
			}			
		} catch ( Throwable e ) {			
			LoggingFW.log( 40000, this, StringDecoder.decode("") + record + StringDecoder.decode("") + e.getMessage() +StringDecoder.decode(""), e );
		}		
		return true;
	}

	public void writeTo( DataOutputStream dos, TransferLimits transferLimits ) {
		if ( dos == null ) return;
		
		// Each type-six record adds one to the download rate, before the write and whether or not
		// the write succeeds.
		if ( transferLimits != null ) {
			if ( type == TypedRecord.TYPE_SIX ) {
				transferLimits.setDownloadRate( transferLimits.getDownloadRate() + 1 );
			}
		}		
		// Fields go out in the order parse reads them: timestamp, type, name, size.
		final String record = timestamp + "" 
						    + type + ""
						    + name + ""  
						    + size; 
		try {
			synchronized( lock ) {
				dos.writeUTF( record );				
			}
			
		} catch ( IOException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );											
		}		
	}
	
	public void setType( int newType ) {
		type = newType;
	}
	
	public String getName() {
		return name;
	}

	public void setTimestampAndSize( long ts, long len ) {
		this.timestamp = ts;
		this.size = len;
	}
	
	public long getSize() {
		return size;
	}	
}
