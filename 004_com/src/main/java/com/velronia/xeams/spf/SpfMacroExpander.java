package com.velronia.xeams.spf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpfMacroExpander {
  public final static String empty = "";
  private SpfRequest context;
  private Pattern macroRegex;
  private Matcher macroMatcher;
  private Pattern macroPattern;
  private Matcher letterMatcher;
  private boolean expandingMacros = false;

  public SpfMacroExpander( SpfRequest ctx ) {
    this.context = ctx;
    macroRegex = Pattern.compile( "" );
  }

  /**
   * Expands an explanation
   * 
   * @param str
   *          the string to be processed for explanation macros
   * @return the expanded string
   * @exception UnknownException
   *              Thrown when the <str> cannot be expanded into a macro
   */
  public String expandExplain( String str ) throws UnknownException {
    expandingMacros = true;
    return expandAll( str );
  } // end-expandExplain

  /**
   * Expands the macros of a string and shortens the result while it is
   * longer than 255 characters
   * 
   * @param str
   *          the string to be processed for macros
   * @return the expanded string
   * @exception UnknownException
   *              Thrown when the <str> cannot be expanded into a macro
   */
  public String expandDomain( String str ) throws UnknownException {
    expandingMacros = false;
    str = expandAll( str );
    for ( int i = 0; str.length() > 255 && i > -1; str = str.substring( i + 1 ) )
      i = str.indexOf( empty );

    return str;
  } // end-expandDomain

  /**
   * Joins the last <removeFirst> segments of a list
   * 
   * @param sep
   *          the list of segments
   * @param removeFirst
   *          the number of segments to keep from the end
   * @return the joined string
   */
  private String lastN( ArrayList sep, int removeFirst ) {
    StringBuffer sb = new StringBuffer();

    if ( sep.size() < removeFirst )
      removeFirst = sep.size();

    for ( int i = sep.size() - removeFirst; i < sep.size(); i++ ) {
      if ( sb.length() > 0 )
        sb.append( empty );
      sb.append( sep.get( i ) );
    }
    return sb.toString();
  } // end-lastN

  /**
   * Expands all macros in a given string
   * 
   * @param str
   *          the string to be processed for macros
   * @return the expanded string
   * @exception UnknownException
   *              Thrown when the <str> cannot be expanded into a macro
   */
  protected String expandAll( String str ) throws UnknownException {
    str = normalize( str );
    StringBuffer temp = new StringBuffer();
    for ( macroMatcher = macroRegex.matcher( str ); macroMatcher.find(); ) {
      // Drop the first two and the last character of the match
      String s = str.substring( macroMatcher.start() + 2, macroMatcher.end() - 1 );
      macroMatcher.appendReplacement( temp, expandMacro( s ) );
    }

    macroMatcher.appendTail( temp );
    return temp.toString();
  }

  /**
   * Splits a string into tokens
   * 
   * @param s
   *          the string to be split into tokens
   * @param sep
   *          the string denoting token separation characters
   * @return the list of tokens
   */
  private ArrayList splitOn( String s, String sep ) {
    StringBuffer sb = new StringBuffer();
    ArrayList result = new ArrayList();
    if ( s == null )
      return result;

    for ( int i = 0; i < s.length(); i++ ) {
      String curr = s.substring( i, i + 1 );
      if ( sep.indexOf( curr ) > -1 ) {
        result.add( sb.toString() );
        sb.setLength( 0 );
      } else
        sb.append( curr );
    }

    result.add( sb.toString() );
    return result;
  } // end-splitOn

  /**
   * Returns a list in reverse order
   * 
   * @param arr
   *          the list to be reversed
   * @return the reversed list
   */
  private ArrayList reverse( ArrayList arr ) {
    ArrayList result = new ArrayList();
    for ( int i = 0; i < arr.size(); i++ )
      result.add( 0, arr.get( i ) );

    return result;
  } // end-reverse

  /**
   * Expands a single macro
   * 
   * @param def
   *          the macro definition
   * @return the expanded string
   */
  private String expandMacro( String def ) throws UnknownException {

    String delim = "";
    String sep = "";
    boolean reverse = false;
    String num = "";

    if ( expandingMacros ) {

      macroPattern = Pattern.compile( unnamed.h.k("") );
      letterMatcher = macroPattern.matcher( def );

      while ( letterMatcher.find() ) {
        if ( letterMatcher.group().toUpperCase().equals( letterMatcher.group() ) )
          sep = urlEncode( macroValue( letterMatcher.group() ) );

        else
          sep = macroValue( letterMatcher.group() );

      }
    }

    String letter = def.substring( 0, 1 );

    macroPattern = Pattern.compile( unnamed.h.k("") );
    letterMatcher = macroPattern.matcher( letter );

    while ( letterMatcher.find() ) {

      if ( letterMatcher.group().toUpperCase().equals( letterMatcher.group() ) )
        sep = urlEncode( macroValue( letterMatcher.group() ) );

      else
        sep = macroValue( letterMatcher.group() );
    }

    def = def.substring( 1 );

    macroPattern = Pattern.compile( unnamed.h.k("") );
    letterMatcher = macroPattern.matcher( def );

    while ( letterMatcher.find() ) {
      num = letterMatcher.group();

      if ( Integer.parseInt( num ) == 0 )
        throw new UnknownException( unnamed.h.k("") );
    }

    macroPattern = Pattern.compile( "" );
    letterMatcher = macroPattern.matcher( def );

    while ( letterMatcher.find() )
      reverse = true;

    macroPattern = Pattern.compile( unnamed.h.k("") );
    letterMatcher = macroPattern.matcher( def );
    while ( letterMatcher.find() )
      delim = letterMatcher.group();

    ArrayList output = splitOn( sep, delim );

    if ( reverse )
      output = reverse( output );
    if ( !num.equals( empty ) )
      return lastN( output, Integer.parseInt( num ) );
    else
      return joinAll( output );
  } // end-expandMacro

  /**
   * Normalizes a string before its macros are expanded
   * 
   * @param str
   *          the input string
   * @return the normalized string
   */
  private String normalize( String str ) {
    str = str.replaceAll( unnamed.h.k(""), unnamed.h.k("") );
    str = str.replaceAll( unnamed.h.k(""), " " );
    str = str.replaceAll( unnamed.h.k(""), unnamed.h.k("") );
    return str;
  }

  private String joinAll( ArrayList macroExpansion ) {
    return lastN( macroExpansion, macroExpansion.size() );
  }

  private String macroValue( String code ) {

    code = code.toLowerCase();

    if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return context.ip;

    else if ( code.equalsIgnoreCase( "" ) )
      return context.sender;

    else if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return context.heloName;

    else if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return context.localPart;

    else if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return context.domain;

    else if ( code.equalsIgnoreCase( "" ) )
      return context.reverseZone;

    else if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return Long.toString( context.startTime );

    else if ( code.equalsIgnoreCase( "" ) )
      return context.explanation;

    else if ( code.equalsIgnoreCase( "" ) )
      return context.lookupHost();

    else if ( code.equalsIgnoreCase( unnamed.h.k("") ) )
      return context.senderDomain;

    else
      return null;
  } // end-macroValue

  private String urlEncode( String value ) {
    try {
      value = URLEncoder.encode( value, "" );
    } catch ( UnsupportedEncodingException e ) {
    }

    return value.replaceAll( unnamed.h.k(""), unnamed.h.k("") );
  } // end-urlEncode
} // end-class-SpfMacroExpander
