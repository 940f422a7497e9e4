package com.velronia.mail.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.util.FileUtils;
import com.velronia.dns.IpAddressUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;

import unnamed.StringDecoder;

/**
 * Holds an ordered list of email-routing rules loaded from an XML file.
 * <p>
 * The rules are checked in order and the first one that matches decides the route.
 */
public class RouteTable  extends XmlConfigBase {

  /** XML tag that holds all the rules*/
  private static final String ROUTES_ELEMENT = "Routes";
  
  /** An XML tag */
  private static final String ATTR_RECIPIENT = "recipient";
  
  /** An XML tag */
  private static final String ATTR_RECIPIENT_EXCEPTIONS = "recipientExceptions";
  
  /** An XML tag */
  private static final String ATTR_SENDER = "sender";
  
  private List<RouteRule> rules;
  private boolean loaded = false;

  /**
   * Checks if a rule matches the given combination. 
   * 
   * @param sender -- if <code>null</code>, no rule matches.
   * @param recipient -- if <code>null</code>, no rule matches.
   * @return -- the target of the first matching rule, or null if there is no match or
   * the rules were not loaded.
   */
  public String findRoute( String sender, String recipient) {
    
    if (!loaded)
      return null;
    
    String retValue = null;
    for (Iterator<RouteRule> it = rules.iterator(); it.hasNext();) {
      RouteRule rule = it.next();
      if ((retValue = rule.matches( sender, recipient)) != null) 
        return retValue; 
    }
    return null;
  }
  
  private static RouteTable instance = null;
  
  public static RouteTable getInstance() {
    if (instance == null)
      instance = new RouteTable();
    return instance;
  }
  
  private void loadRules() {
    File f = getRulesFile();
    if (!f.exists())
      return;
    if (!loadFile(f)) {
      LoggingFW.log(
          40000, 
          this, 
          new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
      return;
    }
    
    rules = new ArrayList<RouteRule>();
    NodeList list = getElement( ROUTES_ELEMENT, 2).getChildNodes();  
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item( i );
      if( node.getNodeType() != Node.ELEMENT_NODE )
        continue;
      
      RouteRule rule = new RouteRule();
      rule.name = getAttribute( node, EMPTY);
      rule.sender = getAttribute( node, ATTR_SENDER);
      rule.recipient = getAttribute( node, ATTR_RECIPIENT);
      rule.recipientExceptions = getAttribute( node, ATTR_RECIPIENT_EXCEPTIONS);
      if (rule.name == null || rule.name.length() <= 0)
        continue;
      if (rule.sender == null || rule.sender.length() <= 0)    
        continue;
      if (rule.recipient == null || rule.recipient.length() <= 0)    
        continue;
      rules.add( rule);
    }
    loaded = true;
  }
  
  private static class RouteRule {
    
    private String resolveTarget() {
      return new IpAddressUtils().normalizeAddress( name);
    }
    
    /**
     * Checks if the given addresses match the values of this rule. 
     * 
     * @param sender -- if <code>null</code>, there is no match. 
     * @param recipient -- if <code>null</code>, there is no match. 
     * @return -- the resolved target of this rule if there is a match. Otherwise 
     * return <code>null</code> indicating that there is no match. 
     */
    public String matches( String sender, String recipient) {
      
      if (sender == null || recipient == null)
        return null;

      String senderDomain = ContentTypeParser.getDomain( sender); 
      String recipientDomain = ContentTypeParser.getDomain( recipient); 
      
      // Same domain on both sides: no routing
      if (recipientDomain.equalsIgnoreCase(senderDomain)) 
        return null;
      
      // Compare either against the domain or against the complete address
      if (this.sender.startsWith(StringDecoder.decode(""))) {
        if (!new StringBuilder(StringDecoder.decode("")).append( recipientDomain).toString().equalsIgnoreCase( this.sender))
          return null;
      } else {
        if (!recipient.equalsIgnoreCase( this.sender)) 
          return null;
      }
            
      if (this.recipient.equals( ANY_VALUE)) {
        List x = FileUtils.split( recipientExceptions, StringDecoder.decode(""));
        for (Iterator it = x.iterator(); it.hasNext();) {
          recipient = (String)it.next();
          if (recipient.startsWith(StringDecoder.decode(""))) {
            if (new StringBuilder(StringDecoder.decode("")).append( senderDomain).toString().equalsIgnoreCase(recipient)) {
              return null;
            }
          } else {
            if (sender.equalsIgnoreCase(recipient)) 
              return null;
          }
        }
        return resolveTarget();  

      } else {

        if (this.recipient.startsWith(StringDecoder.decode(""))) {
          recipient = new StringBuilder(StringDecoder.decode("")).append( ContentTypeParser.getDomain( sender)).toString();
          if (recipient.equalsIgnoreCase( this.recipient)) {
            return resolveTarget();
          }
        } else {
          if (sender.equalsIgnoreCase( this.recipient)) 
            return resolveTarget();  
        }
      }
      return null;
    }
    
    @Override
    public String toString() {
      return new StringBuilder(StringDecoder.decode("")).append( recipient).append(StringDecoder.decode("")).append( sender).append(StringDecoder.decode("")).append( name).toString();
    }

    String sender;
    String name;
    String recipient;
    static final String ANY_VALUE = "ANY";
    String recipientExceptions; 
  }
  
  private File getRulesFile() {
    return new File( 
        System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")), 
        StringDecoder.decode(""));
  }

  private static final String EMPTY = "";

  private RouteTable() {
    loadRules();
  }
}
