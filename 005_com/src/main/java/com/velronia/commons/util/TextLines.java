/*
 * Splits a string into lines once, at construction, and returns them by zero-based index; "\n",
 * "\r" or "\r\n" each end a line.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class TextLines {
  ArrayList< String> lines = new ArrayList( );

  public int size(){
    return lines.size();
  }

  private void splitLines( String state ){
    LineNumberReader lnr = new LineNumberReader( new StringReader( state ) );
    String line = null;

    try {
      while( (line=lnr.readLine()) != null ){
        lines.add( line );
      }
    }
    catch( IOException e ) {}
  }

  public TextLines( String state ){
    splitLines( state );
  }

  public String getLine( int index ){
    // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
    return lines.get( index );
  }

}
