/*
 * Wraps a servlet request so that parameter values read through getParameter and
 * getParameterValues pass through escapeHtml first, unless isExempt accepts the parameter name.
 * escapeHtml uses containsLessThan as a quick gate, then rebuilds the value with each '<' and '>'
 * replaced by a decoded string and logs both forms. Values with no '<' are never rewritten, so a
 * '>' on its own survives.
 */
package com.velronia.sradef.auth;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import unnamed.StringDecoder;

public class EscapingRequestWrapper extends HttpServletRequestWrapper {
  
  /*
   * Wraps the given request so that its parameter values are escaped.
   */
  public EscapingRequestWrapper( HttpServletRequest servletRequest ) {
    super( servletRequest );
  }
  
  /*
   * This method replaces each '<' and '>' in the given value. Values without
   * a '<' are returned unchanged.
   * 
   * @param srcString - The user input before processing
   * 
   * @return - The processed String
   */
  public String escapeHtml( String srcString ) {
    if( srcString == null ) return null;
    // The gate checks only for '<', so "a>b" is returned as is, while "a<b>c" has both brackets
    // replaced.
    if( !containsLessThan( srcString ) ) return srcString;
    // Extra capacity of 20 gives room for replacements that are longer than one character, and the
    // buffer still grows if more are needed.
    StringBuffer sb = new StringBuffer( srcString.length() + 20 );
    char[] source = srcString.toCharArray();
    for( int i = 0; i < source.length; i++ ) {
      boolean isSpecialCharacter = false;
      switch( source[i] ) {
      case '<':
        sb.append( StringDecoder.decode( "" ) );
        isSpecialCharacter = true;
        break;
      case '>':
        sb.append( StringDecoder.decode( "" ) );
        isSpecialCharacter = true;
        break;
      default:
      }
      // Any character other than the two brackets is copied unchanged, in order.
      if( !isSpecialCharacter ) {
        sb.append( source[i] );
      }
    }
    // Logged at level 30000 only when a rewrite happened, with the input and the escaped result
    // side by side.
    LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + srcString + StringDecoder.decode( "" ) + sb.toString() );
    return sb.toString();
  }
  
  /**
   * This method checks in the inputString if there is the character '<'
   * 
   * @param srcStr - The string to evaluate
   * 
   * @return true if inputString contains the character '<'
   */
  public boolean containsLessThan( String srcStr ) {
    // A null input counts as having no '<', which matches escapeHtml returning null for null.
    if( srcStr == null ) return false;
    else {
      int offset = srcStr.indexOf( '<' );
      if( offset != -1 ) return true;
    }
    return false;
  }

  /**
   * Matches the name case-insensitively against a fixed set of names, and any match returns true.
   * The name must not be null, because equalsIgnoreCase is called on it.
   */
  private boolean isExempt( String name ) {
    if( name.equalsIgnoreCase( "" ) ) return true;
    if( name.equalsIgnoreCase( "" ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( "" ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    if( name.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) return true;
    return false;
  }
  
  
  @Override
  public String getParameter( String name ) {
    String val = super.getParameter( name );
    // Exempt parameters are returned exactly as the wrapped request gives them.
    if( isExempt( name ) ) return val;   
    return escapeHtml( val );
  }
  
  @Override
  public String[] getParameterValues( String name ) {
    String[] vals = super.getParameterValues( name );
    // The exempt check comes before the null check, so an exempt name returns whatever the wrapped
    // request gave, null included.
    if( isExempt( name ) ) return vals;   
    if( vals == null ) return null;
    for( int i = 0; i < vals.length; i++ ) {
      // Each element is replaced with its escaped form in the same array that is then returned.
      vals[i] = escapeHtml( vals[i] );
    }
    return vals;
  }
}
