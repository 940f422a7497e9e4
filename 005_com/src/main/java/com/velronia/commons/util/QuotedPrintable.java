package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
 * Quoted-printable encoding and decoding of MIME data.
 */
public class QuotedPrintable {
    static final String EMPTY = "" ;
    
    public static void main(String[] args)
    {
    	if( args.length != 2){
    		System.out.println( StringDecoder.xorDecode("")) ;
    		System.out.println( StringDecoder.xorDecode("")) ;
    		System.out.println( StringDecoder.xorDecode("")) ;
    		System.exit( 0 ) ;
    	}
    	
    	File fOriginal = new File( args[ 1 ]) ;
    	File fFile = new File( args[ 1 ] + StringDecoder.xorDecode("")) ;
    	
    	byte [] bBuffer ;
    	FileInputStream fIS = null ;
    	FileOutputStream fOS = null ;
    	FileWriter fw = null ;
    	ByteArrayOutputStream baOS = null ;
    	
    	// --------------------------------------------------
    	// Decode It
    	// --------------------------------------------------
    	if( args[0].equals( StringDecoder.xorDecode("")) ){
    		try{
    			System.out.println(  StringDecoder.xorDecode("") + args[1] + StringDecoder.xorDecode("")) ;
    			fIS = new FileInputStream( fFile) ;
    			bBuffer = new byte[ (int) fFile.length() ] ;
    		}catch( FileNotFoundException fnfe){
    			System.err.println( StringDecoder.xorDecode("") + fnfe) ;
    			bBuffer = new byte[ (int) fFile.length() ] ;
    		}
    		
    		try{
    			fIS.read( bBuffer, 0 , (int) fFile.length() ) ;
    		}catch( IOException ioe1){
    			System.err.println( StringDecoder.xorDecode("") + ioe1) ;
    		}
    		
    		baOS = new ByteArrayOutputStream() ;
    		byte bArray[] ;
    		
    		try{
    			QuotedPrintable.decodeQuotedPrintable( new FileReader( fFile), fFile.length() , baOS ) ;
    		}catch( IOException ioe) {
    			System.err.println( StringDecoder.xorDecode("") + ioe) ;
    		}
    		bArray = baOS.toByteArray() ; 
    		
    		try{
    			System.out.println(  StringDecoder.xorDecode("") + args[1] ) ;
    			fOS = new FileOutputStream( fOriginal) ;
    		}catch( IOException ioe) {
    			System.err.println( StringDecoder.xorDecode("") + ioe) ;
    		}
    		
    		try{
    			fOS.write( bArray, 0 , bArray.length);
    		}catch( IOException ioe) {
    			System.err.println( StringDecoder.xorDecode("") + ioe) ;
    		}
    		return ;

    	} // Decode
    	
    	// --------------------------------------------------
    	// Encode It
    	// --------------------------------------------------
    	if( args[0].equals( StringDecoder.xorDecode("")) ){
    		try{
    			System.out.println(  StringDecoder.xorDecode("") + args[1] ) ;
    			fIS = new FileInputStream( fOriginal) ;
    			bBuffer = new byte[ (int) fOriginal.length() ] ;
    		}catch( FileNotFoundException fnfe){
    			System.err.println( StringDecoder.xorDecode("") + fnfe) ;
    			bBuffer = new byte[ (int) fOriginal.length() ] ;
    		}
    		
    		try{
    			fIS.read( bBuffer, 0 , (int) fOriginal.length());
    		}catch( IOException ioe1){
    			System.err.println( StringDecoder.xorDecode("") + ioe1) ;
    		}
    		
    		try{
    			System.out.println(  StringDecoder.xorDecode("") + args[1] + StringDecoder.xorDecode("")) ;
    			
    			fw = new FileWriter( new File( args[1] + StringDecoder.xorDecode("")) ) ;
    			QuotedPrintable.encodeQuotedPrintable(fw, bBuffer.length , new ByteArrayInputStream( bBuffer) ) ;
    			fw.close() ;
    			
    		} catch( IOException ioe){
    			System.err.println( StringDecoder.xorDecode("") + ioe ) ;
    		}
    		
    	} // Encode


    }// method
    
	public static String decodeMimeString( String str){
		try{
			InputStream iS = MimeUtility.decode( CommonUtil.toInputStream( str ), EMPTY ) ;
			byte [] bytes = CommonUtil.readAllBytes (iS ) ;
			
			String filenm = System.getProperty( EMPTY ) ;
			if( filenm != null ) CommonUtil.writeBytes(filenm, bytes )  ;
			
			return new String( bytes, EMPTY )   ;
		}catch(MessagingException me){
			return StringDecoder.xorDecode("") + me.getMessage() ;
		}catch( Exception e){
			return StringDecoder.xorDecode("") + e.getMessage() ;
		}
	}
	
	
   private static void advanceCounters(int aColumn, long aPosition)
   {
	  int column = aColumn ; 
	  long position = aPosition ;
	  
      if (column>= 74)
      {
         column = 0;
         position += 3;
      }
      column +=3;
      position += 3;
   }

   protected static void escapeCharAt(
       StringBuffer aQuotedPrintableEncodedStrBuf, int aIndex)
   {
      int c = (int)aQuotedPrintableEncodedStrBuf.charAt(aIndex);
      if( c < 0 )
      {
         c = 256 - c;
      }
      aQuotedPrintableEncodedStrBuf.setCharAt(
            aIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER);
      aQuotedPrintableEncodedStrBuf.insert(aIndex + 1, toHexPair(c));
   }
   
   
   /**
    * Creates an encoded output of the input data and writes it to the output writer.
    *  
    * @param out Output writer for the encoded result; may be null to only count
    * @param dataSize Size of data in bytes
    * @param input Input stream with the data to encode
    * @return number of encoded characters produced
    * @throws IOException
    */
   public static long encodeQuotedPrintable( Writer out, long dataSize, 
		                                 InputStream input ) throws IOException{
	   long size = 0 ;
	   byte bArry [] = new byte[ 1 ] ; // stores data temporarily
	   
	   // Actual String to hold MIME data. 
	   // Current MAX MIME Line Length may grow... and we will remove surplus later.. 
	   StringBuffer line = new StringBuffer() ;  
	   
	   // Source data from the input stream
	   InputStream in = new BufferedInputStream( input ) ;
	   
	   // While there is more data in the stream or in the line, we continue encoding...
	   while( ( in.available() > 0 && ( dataSize != 0) ) || 
			   line.length() != 0){
		   
		   // Create large portions of the MIME string. These large potions then will be 
		   // dissected and adjusted so that final MIME string adheres to MIME specifications
		   // and requirements.
		   while( line.length() < MD.MIME_MAX_LINE_LENGTH && 
				  in.available() > 0 &&
				  ( dataSize != 0 )){
			   
			   // Read next byte from the stream
			   in.read( bArry, 0, 1 ) ;
			   dataSize -- ;
			   
			   int intValue = bArry[ 0 ] ; 
			   if( intValue < 0 ) {
				   intValue = 256 + intValue; // Equivalent of & 0xFF
			   }
			   
			   // Is the value within the "allowed" ranges?
			   if((( intValue >= MD.CHARACTER_RANGE_START_1) && ( intValue <= MD.CHARACTER_RANGE_END_1)) ||
				  (( intValue >= MD.CHARACTER_RANGE_START_2) && ( intValue <= MD.CHARACTER_RANGE_END_2)) ||
			      (intValue == MD.HORIZONTAL_TAB_VALUE) ||
			      (intValue == MD.CARRIAGE_RETURN_VALUE) ||  
			      (intValue == MD.LINE_FEED_VALUE)){ // Allowed character.... add to stream
				   line.append( new Character( (char) bArry[ 0 ] ).toString() ) ;
			   }else{ // Use Hex Pair Notation...
				   line.append( StringDecoder.xorDecode("") + QuotedPrintable.toHexPair( intValue) ) ;
			   }
		   } // line.length
		   
		   // It is possible that our MIME string has CRLF and thus we have to handle it
		   // separately. ...
		   int iCRLFTemp ;
		   String sCRLFTemp = line.toString();
		   if( ( iCRLFTemp = sCRLFTemp.indexOf( MD.CARRIAGE_RETURN_LINE_FEED)) == -1 &&
			   (( in.available() == 0) || ( dataSize == 0 ))){ // Is it end of stream
			   // No more data or no space left...
			   iCRLFTemp = line.length() ; // past last position
		   }
		   // -----------------------------------------------------------------------------
		   
		   // If the character right before the CRLF (or end of data) is a whitespace,
		   // encode it, since a line must not end with a white space.
		   if( (iCRLFTemp > 0) && QuotedPrintable.isLinearWhiteSpace( line.charAt( iCRLFTemp - 1 ))) {
			 int crlfIndex = iCRLFTemp ;
			 char whiteSpace = line.charAt( iCRLFTemp - 1 ) ;
			 // Lets encode the white space character for safety
			 line.setCharAt( iCRLFTemp-1, MD.HEXA_DECIMAL_ESCAPE_CHARACTER);
			 // Encoded as "=?" - 2 charcters, adjust temp ptr
			 iCRLFTemp += 2 ;
			 
			 // Insert the hex pair of the whitespace after the escape character
			 line.insert( crlfIndex, 
					      QuotedPrintable.toHexPair( whiteSpace));

		   }
		   
		   // Need to make distinction between End of Line and End of Last Position
		   int iEOL = iCRLFTemp ;
		   if( iCRLFTemp == -1 ) {
			   iEOL = line.length() - 1 ; 
		   }
		   
		   int iTempIndex ;
		   int iPreviousTempIndex ;
		   
		   // ------------------------------------------------------------------
		   // Escape any uncaught CR in the line
		   iPreviousTempIndex = iTempIndex = line.toString().indexOf( 
				                        StringDecoder.xorDecode("")) ; 
		   while( iPreviousTempIndex >= 0 &&
				 ( iTempIndex < ( iEOL - ((in.available() == 0) || ( dataSize == 0 ) ? 0 : 1 ) ))){
			   
			   // Escape Character found; replace with = and insert a hexpair
			   line.setCharAt( iTempIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER) ;

			   int crlfIndex = iTempIndex;

			   line.setCharAt( iTempIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER);
			   // Encoded as "=?" - 2 charcters, adjust temp ptr
			   iTempIndex += 2 ;
			   iEOL += 2 ;
			   
			   // Insert the hex pair of the CR after the escape character
			   line.insert( crlfIndex + 1, QuotedPrintable.toHexPair( MD.CARRIAGE_RETURN_VALUE)) ;
			   
				iPreviousTempIndex = iTempIndex = line.toString().indexOf( 
						                            StringDecoder.xorDecode("") ) ; 
		   } // while
		   // ------------------------------------------------------------------

		   // ------------------------------------------------------------------
		   // Escape any uncaught LF in the line
		   iPreviousTempIndex = iTempIndex = line.toString().indexOf( 
				                        MD.LINE_FEED) ; 
		   while( iPreviousTempIndex >= 0 &&
				 ( iTempIndex < iEOL ) ){
			   
			   // Escape Character found; replace with = and insert a hexpair
			   line.setCharAt( iTempIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER) ;

			   int crlfIndex = iTempIndex;

			   line.setCharAt( iTempIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER);
			   // Encoded as "=?" - 2 charcters, adjust temp ptr
			   iTempIndex += 2 ;
			   iEOL += 2 ;
			   
			   // Insert the hex pair of the LF after the escape character
			   line.insert( crlfIndex + 1, QuotedPrintable.toHexPair( MD.LINE_FEED_VALUE)) ;
			   
				iPreviousTempIndex = iTempIndex = line.toString().indexOf( MD.LINE_FEED ) ; 
		   } // while
		   // ------------------------------------------------------------------

		   // Check for CRLF Pair .... and set position
		   int iCRLFPosition = line.toString().indexOf( MD.CARRIAGE_RETURN_LINE_FEED ) ; 
		   
		   // Now dissect *line* into smaller portions 
		   // Proper position to cut the string
		   int p = 0 ;
		   if( iCRLFPosition <= MD.MIME_MAX_LINE_LENGTH - 2&&
			   iCRLFPosition >= 0 ) { // NOT greater than max Length and atleast past 0	// There is CRLF pair, use it
			   p = iCRLFPosition + 2 ;
		   } else { // Try to extract a large portion which is of max length
			   // Segment the String. Upto 76th position
			   if( (p = (line.substring( 
					    0, MD.MIME_MAX_LINE_LENGTH - 2 <= line.length() ? MD.MIME_MAX_LINE_LENGTH - 2
				                                                    : line.length())).
						                      lastIndexOf( StringDecoder.xorDecode("") ) ) > 
					                                  MD.MIME_MAX_LINE_LENGTH - (MD.ENCODED_WHITE_SPACE_SIZE * 2 )) { // Insert before escape character
				// There is an escape character in the line...insert position
				line.insert( p, StringDecoder.xorDecode("") ) ;
				p = p+3 ;
			} else { // No CRLF, No escape character
				// Prepare to terminate here...
				p = MD.MIME_MAX_LINE_LENGTH - 2 <= line.length() ? MD.MIME_MAX_LINE_LENGTH - 2
				                                                 : line.length();
				// Insert a soft line break only if the line is long enough
				if( p > MD.MIME_MAX_LINE_LENGTH - 3 ){
					line.insert( MD.MIME_MAX_LINE_LENGTH - 3, StringDecoder.xorDecode("") ) ;
					p = MD.MIME_MAX_LINE_LENGTH ;
				}
			} // CRLF Vs. Escape character
		  } // CRLF found 
		   
		   // Now p is the position...
		   size = size + p ;
		   if( out != null)
			   out.write( line.substring( 0, p)) ; // Put MIME encoded characters into the output writer
		   line = line.delete( 0, p) ;
	   } // While
	   
	   return( size) ;
	} // Encode MIME String
	
	
	/**
	 * Encodes the given text line by line and splits long lines with soft line breaks.
	 * 
	 * @param aQuotedPrintableEncodedStr text to encode
	 * @return the encoded text
	 */
	public static String encodeLines(
	                     String aQuotedPrintableEncodedStr)
	{

		int position = 0;
		StringBuffer result = new StringBuffer();
		StringBuffer line = null;
		int currentIndex;
		int endIndex;
		int endOfLinePosition;
		boolean doSplitLine;
		int currentCharacter;
		int endOfLine = 0;
	   
		// Encoding lines...
		while( position < aQuotedPrintableEncodedStr.length() ){
			// At this point we assume that the line should not be segmented
			doSplitLine = false ;

			endOfLinePosition = 
					aQuotedPrintableEncodedStr.substring( 
					                    position ).indexOf( MD.CARRIAGE_RETURN_LINE_FEED ) ; // Find next EOL
			if ( endOfLinePosition != -1 ) { // EOL found - extract upto that point
				line = new StringBuffer(
		    	            aQuotedPrintableEncodedStr.substring( position, position + endOfLinePosition ) ) ;
			
				// Take the position past where the EOL is
				position += endOfLinePosition + 2 ; // Length of EOL is 2
			} else {
				// No EOL, just extract the remainder of the string
				line = new StringBuffer(
		    	                      aQuotedPrintableEncodedStr.substring( position ) );
				// No EOL, prepare to terminate
				position = aQuotedPrintableEncodedStr.length() ;
			}
         
			// Now the string "line" does not have any EOL
			// Escape the characters that are not allowed...
			for( currentIndex = 0; 
			      currentIndex < line.length(); ){
         
				currentCharacter = (int)line.charAt( currentIndex ) ;
				if( currentCharacter < 0 ) {
					currentCharacter = 256 - currentCharacter;
				}

				if (!(( currentCharacter >= MD.CHARACTER_RANGE_START_1) &&
					  ( currentCharacter <= MD.CHARACTER_RANGE_END_1)) &&
				    !(( currentCharacter >= MD.CHARACTER_RANGE_START_2) && 
				      ( currentCharacter <= MD.CHARACTER_RANGE_END_2)) &&
				    !( currentCharacter == MD.HORIZONTAL_TAB_VALUE)) { // Character not allowed.... escape it
					// Replace in string...
					line.setCharAt( currentIndex, MD.HEXA_DECIMAL_ESCAPE_CHARACTER ) ;
               
					// Step right 1 spot
					currentIndex += 1 ;
               
					line.insert( currentIndex, toHexPair( currentCharacter ) ) ;
					currentIndex += 1 ; // Past the hex digits, together with the step below
				}
         
				// Step right 1 spot
				currentIndex += 1 ;
			} // Escape characters...

			// ---------------------------------------------------------------------
			// Handle white spaces and then CRLF to smaller lines
			// ---------------------------------------------------------------------
			endOfLine = line.length() - 1 ;
			// end of line
			if( ( endOfLine > 0) && 
				      QuotedPrintable.isLinearWhiteSpace( line.charAt( endOfLine ) ) ){
				endIndex = line.length();

				// Lets encode the white space character for safety
				QuotedPrintable.escapeCharAt( line, endOfLine );

				// Encoded as "=?" - 2 charcters, adjust temp ptr
				endIndex += 2 ;
				endOfLine = endIndex ;

				doSplitLine = true ;
			} else {
				endOfLine = line.length() ;
				doSplitLine = true ;
			}// ---------------------------------------------------------------------

			// Note it is important that the following looping is positioned
			// AFTER handling additional white space characters. Other wise
			// we'll get a endOfLine value that shouldn't be possible...
			while( doSplitLine &&
				( endOfLine >= 0) ){
         
				if( endOfLine > MD.MIME_MAX_LINE_LENGTH - 2 ){
					if( QuotedPrintable.isLinearWhiteSpace(
                                                                      line.charAt( MD.MIME_MAX_LINE_LENGTH - 6 )) ){
						// Encode the whitespace and break the line right after it
						QuotedPrintable.escapeCharAt( line, MD.MIME_MAX_LINE_LENGTH - 6 );
						line.insert( MD.MIME_MAX_LINE_LENGTH - 3,
							StringDecoder.xorDecode("") );
						result.append(
						     line.toString().substring(
							     0, MD.MIME_MAX_LINE_LENGTH ) );
						line = new StringBuffer(
							line.toString().substring(
							      MD.MIME_MAX_LINE_LENGTH ) );
						endOfLine = line.length() ;
						doSplitLine = true ;
					} else if( QuotedPrintable.isLinearWhiteSpace( 
                                                                   line.charAt( MD.MIME_MAX_LINE_LENGTH - 5 ) ) ||
										           line.charAt( MD.MIME_MAX_LINE_LENGTH - 5 ) == MD.HEXA_DECIMAL_ESCAPE_CHARACTER ) {
						// Break the line before the whitespace or escape character
						line.insert( MD.MIME_MAX_LINE_LENGTH - 5,
							StringDecoder.xorDecode("") );
						result.append(
						   line.toString().substring(
							    0, MD.MIME_MAX_LINE_LENGTH - 2 ) ) ;
						line = new StringBuffer(
						    line.toString().substring(
							    MD.MIME_MAX_LINE_LENGTH - 2 ) );
						endOfLine = line.length();
						doSplitLine = true;
					} else if( QuotedPrintable.isLinearWhiteSpace( 
                                                 line.charAt( MD.MIME_MAX_LINE_LENGTH - 4 ) ) || 
                                   line.charAt( MD.MIME_MAX_LINE_LENGTH - 4 ) == MD.HEXA_DECIMAL_ESCAPE_CHARACTER ) {
						// Break the line before the whitespace or escape character
						line.insert( MD.MIME_MAX_LINE_LENGTH - 4,
							StringDecoder.xorDecode("") );
						result.append(
						   line.toString().substring(
							    0, MD.MIME_MAX_LINE_LENGTH - 1 ) );
						line = new StringBuffer(
						     line.toString().substring(
							        MD.MIME_MAX_LINE_LENGTH - 1 ) ) ;
						doSplitLine = true;
						endOfLine = line.length() ;
					} else {
						// Insert soft line break in the position
						line.insert( MD.MIME_MAX_LINE_LENGTH - 3,
							StringDecoder.xorDecode("") );
						result.append(
						      line.toString().substring(
							      0, MD.MIME_MAX_LINE_LENGTH ) );
						line = new StringBuffer(
						      line.toString().substring(
						            MD.MIME_MAX_LINE_LENGTH ) );
						doSplitLine = true;
						endOfLine = line.length() ;
					} // Test out final EOL position
				} else { // else - length not more than 76 characters, no EOL insertion
					result.append( line.toString() );
					if( endOfLinePosition != -1) {
						result.append( MD.CARRIAGE_RETURN_LINE_FEED );
					}
					doSplitLine = false;
				} // If line to be segmented?
			} // EOL Handling loop
		} // Main Line Segmentation while-loop
		
		return( result.toString() );
	}
	
   
	/**
	 * Returns the length of the parameter data in quoted-printable encoding.
	 */
	public static long encodedLength( InputStream v) throws IOException{
		return encodeQuotedPrintable( null, -1, v );
	}


	/**
	 * Writes the string, preceded by a soft line break when the column has reached
	 * the line limit.
	 *
	 * @param out The writer to write to
	 * @param s The string to write
	 * @param aCol The current column in the output
	 * @return The column position after writing
	 * @throws IOException
	 */
	private static int writeWithSoftBreak(
	        Writer out, String s, int aCol )
	   throws IOException
	{
		int col = aCol ;
		if( col >= MD.MIME_MAX_LINE_LENGTH - 4) {
			// add a soft break
			out.write( StringDecoder.xorDecode("") );
			col = 0;
		}
		out.write( s );
		col += s.length();
		return col;
	}

	/**
	 * Return the upper case hex representation of an 8-bit value.
	 */
	protected static String toHexPair( int hex ) {
		String hexString = Integer.toString( hex, 16 ).toUpperCase();
		if( hexString.length() == 1 ) {
			hexString = EMPTY + hexString ;
		}
		return hexString;
	}

	/**
	 * True if <code>c</code> is a tab or a space.
	 */
	protected static boolean isLinearWhiteSpace( int c )
	{
		if( c != MD.HORIZONTAL_TAB && 
			c != MD.REGULAR_SPACE) {
			return( false );
		} else {
			return( true);
		}
	}
	
	
	public static void decodeQuotedPrintable( Reader in, long size, OutputStream out)
	    throws IOException
	{
		int pos = 0 ;
	   
		while( pos < size )
		{
			pos++;
			int c = in.read();
			if( c == -1 )
			{
				throw new IOException( StringDecoder.xorDecode("") );
			}
			if( c == MD.HEXA_DECIMAL_ESCAPE_CHARACTER )
			{
				char[] pair = new char[ 2 ];
				pair[ 0 ] = (char)in.read();
				pos++;
				if( Character.isLetterOrDigit( pair[ 0 ] ) )
				{
					pair[ 1 ] = (char)in.read();
					pos++;
					try
					{
						out.write( (char)Integer.parseInt( new String( pair ), 16 ) );
					}
					catch( NumberFormatException nfe )
					{
						throw new IOException( 
								StringDecoder.xorDecode("") + 
								new String( pair ) + "" );
					}
				}
				else
				{
					while( isLinearWhiteSpace( pair[ 0 ] ) )
					{
						pair[ 0 ] = (char)in.read();
						pos++;
					}
					if( pair[ 0 ] == MD.CARRIAGE_RETURN )
					{
						pair[ 0 ] = (char)in.read();
						if( pair[ 0 ] == MD.LINE_FEED )
						{
							pos++;
						}
						else
						{
							throw new IOException( StringDecoder.xorDecode("") );
						}
					}
					else
					{
						if( pair[ 0 ] == MD.LINE_FEED)
						{
							pos++;
							// missing CR is accepted
						}
						else 
						{
							throw new IOException( 
							 StringDecoder.xorDecode("") );
						}
					}
				}
			}
			else
			{
				if( c == MD.CARRIAGE_RETURN )
				{
					if( (char)in.read() != MD.LINE_FEED )
					{
						throw new IOException( StringDecoder.xorDecode("") );
					}
					c = MD.LINE_FEED ;
				}
				if( c == MD.LINE_FEED )
				{
					pos++;
					out.write( MD.CARRIAGE_RETURN );
				}
				out.write( c );
			}
		}
		
		// validate the input data size
		if( pos > size)
		{
			throw new IOException( StringDecoder.xorDecode("") );
		}
	}
	

	public static String decodeQuotedPrintable( String s )
	    throws IOException
	{
		int aLen = s.length();
		ByteArrayOutputStream oStr = 
		              new ByteArrayOutputStream( aLen );
		QuotedPrintable.decodeQuotedPrintable(
		              new StringReader( s ), aLen, oStr);
		return oStr.toString();
	}
	
	// Property Info
	static class MD {
		static final int HORIZONTAL_TAB_VALUE 					= 9 ;
		static final char HORIZONTAL_TAB                  = (char)HORIZONTAL_TAB_VALUE;

		static final int CARRIAGE_RETURN_VALUE      = 13 ;
		static final char CARRIAGE_RETURN            = (char)CARRIAGE_RETURN_VALUE ;
		static final int LINE_FEED_VALUE               = 10 ;
		static final char LINE_FEED                     = (char)LINE_FEED_VALUE ;
		static final String CARRIAGE_RETURN_LINE_FEED = EMPTY + MD.CARRIAGE_RETURN + MD.LINE_FEED;
		
		static final int REGULAR_SPACE_VALUE = 32 ;
		static final char REGULAR_SPACE = (char)REGULAR_SPACE_VALUE ;

		
		static final char HEXA_DECIMAL_ESCAPE_CHARACTER    = 61 ;
		static final int MIME_MAX_LINE_LENGTH                   = 78 ;
		static final int ENCODED_WHITE_SPACE_SIZE      	= 3 ;


		static final int CHARACTER_RANGE_START_1 = 32, CHARACTER_RANGE_END_1 = 60 ;
		static final int CHARACTER_RANGE_START_2 = 62, CHARACTER_RANGE_END_2 = 126 ;
	}
	
}// EOF
