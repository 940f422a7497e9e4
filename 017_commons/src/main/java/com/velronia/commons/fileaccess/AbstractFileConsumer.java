package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

/**
 * An abstract file consumer that can be extended by a derived class. The derived class then gets an instance of EventConsumer
 * which it can log appropriately in its implementation of the consumer.
 */
abstract public class AbstractFileConsumer implements FileEventConsumer {

	protected abstract VelroniaLogger getLogger();
	
	/**
	 * Four-letter event codes written into the log line; UNKN covers any event without its own
	 * code.
	 */
	public static final String UNKN ="UNKN";
	public static final String PBDN ="PBDN";
	public static final String PBUP ="PBUP";
	public static final String ZIPP ="ZIPP";
	public static final String UZIP ="UZIP";
	public static final String NFLD ="NFLD";
	public static final String WRTE ="WRTE";
	public static final String RNME ="RNME";
	public static final String READ ="READ";
	public static final String PSTE ="PSTE";
	public static final String DELE ="DELE";
	public static final String COPY ="COPY";
	
	/**
	 * A delimiter that can be used to separate the attribues contained in the event that is being logged.
	 * <br> The delimiter can be specified through the property named 
	 * "default.file.consumer.delimiter". The default is the pipe (|)
	 */ 
	public static final char delim = System.getProperty("default.file.consumer.delimiter", "|").charAt( 0 );
	/**
	 * Characters equal to delim inside a field are replaced with this one, so field boundaries in
	 * the log line stay unambiguous.
	 */
	public static final char escapedDelim = System.getProperty("default.file.consumer.delimiter", "^").charAt( 0 );
	
	/**
	 * Log the event contained in the EventConsumer to logging subsystem.
	 */
	public void log( EventConsumer evCon ){
		
		// Get the data from EventConsumer
		String destFilePath = evCon.getDestFilePath();
		String destFileName	= evCon.getDestFileName();
		String destFileType	= evCon.getFileType();
		String srcFilePath	= evCon.getSrcFilePath();
		String srcFileName	= evCon.getSrcFileName();
		
		// Create the string
		String message = new StringBuilder()
			.append( evCon.version ).append( delim )
			.append( System.currentTimeMillis() ).append( delim )
			.append( destFileType ).append( delim )
			.append( escapeDelim( evCon.tlf ) ).append( delim )
			.append( eventToStr( evCon.event ) ).append( delim )
			.append( escapeDelim( evCon.userId ) ).append( delim )
			.append( escapeDelim( evCon.ipAddress ) ).append( delim )
			.append( escapeDelim( evCon.source ) ).append( delim )
			.append( escapeDelim( srcFilePath ) ).append( delim )
			.append( escapeDelim( srcFileName ) ).append( delim )	
			.append( escapeDelim( destFilePath ) ).append( delim )
			.append( escapeDelim( destFileName ) ).append( delim )
			.append( escapeDelim( evCon.description ) )
		.toString();
		
		// The line always has thirteen fields in fixed order: version, time in milliseconds, file
		// type, share, event code, user, IP, source, source path, source name, destination path,
		// destination name, description.
		getLogger().log( message );
	}
	
	/**
	 * Used for escaping the delimiter in the string field so each field can be read properly
	 * 
	 * @param input The input string
	 */ 
	protected String escapeDelim( String input ){
		
		// Null fields are written as "-" so every line keeps the same field count.
		if ( input == null ){
			return "-";
		}
		if ( input.indexOf( delim ) == -1 ){
			return input;
		}
		else {
			// With delim '|' and escapedDelim '^', "a|b" becomes "a^b"; the log cannot tell this
			// apart from a literal '^'.
			return input.replace( delim, escapedDelim ); 
		}
	}
	
	/**
	 * Convert the event to a short and easy to read string 
	 */
	public static String eventToStr( FileAccessEvent event ){
		
		// Identity comparison is exact for enum constants; null or any constant not listed here
		// maps to UNKN.
		if ( event == FileAccessEvent.faCopy ) {
			return COPY;
		}
		else if ( event == FileAccessEvent.faDelete ) {
			return DELE;
		}
		else if ( event == FileAccessEvent.faPaste ) {
			return PSTE;
		}
		else if ( event == FileAccessEvent.faRead ) {
			return READ;
		}
		else if ( event == FileAccessEvent.faRename ) {
			return RNME;
		}
		else if ( event == FileAccessEvent.faWrite ) {
			return WRTE;
		}
		else if ( event == FileAccessEvent.faNewFolder ) {
			return NFLD;
		}
		else if ( event == FileAccessEvent.faUnzip ) {
			return UZIP;
		}
		else if ( event == FileAccessEvent.faZip ) {
			return ZIPP;
		}
		else if ( event == FileAccessEvent.faPbUpload ) {
			return PBUP;
		}
		else if ( event == FileAccessEvent.faPbDownload ) {
			return PBDN;
		}
		else {
			return UNKN;
		}
	}
	
}
