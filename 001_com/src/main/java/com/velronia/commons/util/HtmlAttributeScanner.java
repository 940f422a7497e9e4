/*
 * Pulls attribute values out of HTML text with the Swing HTML parser. findAttributeValues feeds
 * the text to a ParserDelegator along with a callback. For every start tag or empty tag whose name
 * matches, the callback adds the value of each matching attribute to a shared list, in document
 * order. Tag and attribute names match without regard to case and duplicates are kept. main runs
 * two sample lookups.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class HtmlAttributeScanner
{
  public static void main(String[] args)
  {
    String html = unnamed.I.C("");
    
    HtmlAttributeScanner ap = new HtmlAttributeScanner();
    try
    {
      List<String> values = ap.findAttributeValues(html, unnamed.I.C(""), unnamed.I.C(""));
      if (values == null) {
        System.out.println(unnamed.I.C(""));
      } else {
        System.out.println(FileUtil.listToString(values));
      }
      // Parses two copies of the same text joined by CRLF, so matches from both copies are
      // collected into one list.
      values = ap.findAttributeValues(html + "\r\n" + html, unnamed.I.C(""), unnamed.I.C(""));
      if (values == null) {
        System.out.println(unnamed.I.C(""));
      } else {
        System.out.println(FileUtil.listToString(values));
      }
    } catch (VelroniaException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * An IOException from parsing becomes a VelroniaException. Any other failure is logged and gives
   * an empty list, so on success or logged failure the caller gets a list, possibly empty.
   */
  public List<String> findAttributeValues(String html, final String tagToFind, final String attrToFind)
    throws VelroniaException
  {
    ParserDelegator delegator = new ParserDelegator();
    StringReader reader = new StringReader(html);
    final List<String> res = new ArrayList<String>(10);
    
    HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback()
    {
      String tagName = tagToFind;
      
      String attributeName = attrToFind;
      
      // Elements without an end tag, such as img or br, arrive here rather than in handleStartTag,
      // so both callbacks must collect.
      @Override
      public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
      {
        collectMatchingAttributes(tag, attributes, position);
      }
      
      @Override
      public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
      {
        collectMatchingAttributes(tag, attributes, position);
      }
      
      private void collectMatchingAttributes(HTML.Tag tag, MutableAttributeSet attributes, int position)
      {
        // HTML.Tag.toString gives the tag name, and any other tag returns here without touching
        // the list.
        if (!tag.toString().equalsIgnoreCase(this.tagName)) {
          return;
        }
        if (attributes.getAttributeCount() > 0)
        {
          Enumeration values = attributes.getAttributeNames();
          while (values.hasMoreElements())
          {
            Object obj = values.nextElement();
            // Only keys that are HTML.Attribute instances are compared, and any other kind of key
            // in the set is skipped.
            if ((obj instanceof HTML.Attribute))
            {
              HTML.Attribute attr = (HTML.Attribute)obj;
              if (attr.toString().equalsIgnoreCase(this.attributeName)) {
                // The value is stored in its toString form, and a matching tag that occurs several
                // times in the text adds one entry per occurrence.
                res.add(attributes.getAttribute(attr).toString());
              }
            }
          }
        }
      }
    };
    try
    {
      // Passing false means a charset declared inside the markup is not ignored by the parser.
      delegator.parse(reader, callback, false);
    } catch (IOException e) {
      throw new VelroniaException(e.getMessage(), e);
    } catch (Throwable t) {
      LoggingFW.log(30000, this, unnamed.I.C("")+
        tagToFind+unnamed.I.C("")+attrToFind+unnamed.I.C("")+html);
      
      return new ArrayList<String>(1);
    }
    return res;
  }
}
