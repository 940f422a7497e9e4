package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 *  Some HTML tags carry attributes such as
 *  
 *   <img alt="" src="mycatalog/sales/sale_large_gr.gif" border="0">
 *   
 *   In this example, the tag <img> has an attribute "src". Notice that the attribute
 *   src carries a relative path.
 *   
 *   The method in this class parses the HTML, looks for all the matching tags and
 *   adjusts their attribute values
 */
public class AttributeRewriter {
   public String rewriteAttributeValues(String html, MailSettings settings) {
      try {
         Document doc = org.jsoup.Jsoup.parse(html);
         Elements elms = doc.select(StringDecoder.decode(""));
         
         for (int len=elms.size(), i=0; i<len; i++) {
            Element elm = elms.get(i);
            String href = elm.attr(StringDecoder.decode(""));
            href = settings.rewriteValue(href);
            elm.attr(StringDecoder.decode(""), href);
         }
         return doc.outerHtml();
      } catch (Throwable t) {

         LoggingFW.log(30000, this, StringDecoder.decode(""));
         return html; 
      }
   }
}
