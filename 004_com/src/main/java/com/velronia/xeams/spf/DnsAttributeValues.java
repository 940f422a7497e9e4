/*
 * Reads every value of a JNDI directory attribute as a string when constructed, and toString joins
 * the stored values with CRLF between them.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class DnsAttributeValues {

  private ArrayList values = new ArrayList();

  /**
   * @param attr 
   * @throws NamingException
   */
  public DnsAttributeValues( Attribute attr ) throws NamingException {
    NamingEnumeration vals = null;
    for ( vals = attr.getAll(); vals.hasMore(); )
      values.add( vals.next().toString() );
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for ( int i = 0; i < values.size(); i++ ) {
      // A separator is added only once some text exists, so an empty first value gets no CRLF
      // before the next one.
      if ( sb.length() > 0 )
        sb.append( "\r\n" );
      sb.append( values.get( i ) );
    }
    return sb.toString();
  }
}
