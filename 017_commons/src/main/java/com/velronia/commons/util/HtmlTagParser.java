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

public class HtmlTagParser {
	
	private class CallbackParser extends HTMLEditorKit.ParserCallback {
		List<String> values = new ArrayList<String>(10);
		String tagName;
		String attributeName;
		
		CallbackParser(String tagName, String searchFor) {
			this.tagName = tagName;
			this.attributeName = searchFor;
		}
	  
		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			parseValues(t, a, pos);
		}
		
		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			parseValues(t, a, pos);
		}
		
	    private void parseValues(HTML.Tag t, MutableAttributeSet a, int pos) {
	    	if (!t.toString().equalsIgnoreCase(tagName)) {
	    		/*
	    		 * If the current tag is not equal to what we are looking for
	    		 * there is already no need to parse
	    		 */
	    	} else if (a.getAttributeCount() > 0) {	
	    		Enumeration<?> attNames = a.getAttributeNames();
	    		while (attNames.hasMoreElements()) {
	    			Object obj = attNames.nextElement();
	    			if (obj instanceof HTML.Attribute) {
	    				HTML.Attribute candidate = (HTML.Attribute) obj;
	    				if (candidate.toString().equalsIgnoreCase(attributeName)) {
	    					values.add(a.getAttribute(candidate).toString());
	    				}
	    			}		        	 
	    		}
	    	}
	    }
	}
	  
	  /**
	   * Returns the values of the given attribute for every occurrence of the
	   * given tag. Say, we want to get the value of
	   * &lt;img width="230" src="http://...1.gif" alt="" height="27" &gt;
	   * Then we can do so as:
	   * Example: bannerImageWidths = getTagAttribute("&lt;html&gt;...&lt;/html&gt;", "img", "width") 
	   * @param html
	   * @param tagName
	   * @param attributeName
	   * @return
	   * @throws VelroniaException
	   */
	  public List<String> getTagAttribute(String html, String tagName, String attributeName) throws VelroniaException {
			ParserDelegator parser = new ParserDelegator();
			StringReader sReader = new StringReader(html);
			CallbackParser callback = new CallbackParser(tagName, attributeName);
			try {
				parser.parse(sReader, callback, false);
			}
			catch (IOException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
			catch (Throwable t) {
				LoggingFW.log(30000, this, "Could not parse: tagName " + tagName + ", attributeName = " + attributeName + ", html: " + html);
				return new ArrayList<String>(1);
			}
			return callback.values;
	  }

	  public static void main(String[] args) {
		  String html = "<a href=\"http://67\"><img WIDTH=\"230\" src=\"http://th13clicks.com/oc/113/11301/pic_8.gif\" alt=\"\" height=\"27\" border=\"0\"></a>";
		  HtmlTagParser client = new HtmlTagParser();
		  try {
			  List<String> answers = client.getTagAttribute(html, "img", "width");
			  if (answers == null) {
				  System.out.println("Not found.");
			  }  else {
				  System.out.println(TGlob.listToCSV(answers));
			  }
			  html += "\r\n" + html;
			  answers = client.getTagAttribute(html, "a", "href");
			  if (answers == null) {
				  System.out.println("Not found.");
			  }  else {
				  System.out.println(TGlob.listToCSV(answers));
			  }
		  }
		  catch (VelroniaException e) {
			e.printStackTrace();
		  }
		  
	  }

}
