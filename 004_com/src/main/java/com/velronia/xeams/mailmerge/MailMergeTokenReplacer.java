/*
 * Replaces merge tags in message text with values and serves as the StringCodec that
 * MailMergeManager hands to MessageTransformer. Each tag is VAR_PREFIX plus a header name plus
 * VAR_SUFFIX. Keys come from the constructor and values from setValues, which pairs them by index.
 * encode and decode do the same replacement.
 */
package com.velronia.xeams.mailmerge;

import com.velronia.commons.net.mail.StringCodec;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class MailMergeTokenReplacer implements StringCodec {
	/**
	 * Both markers can be overridden by system properties, which are read once when the class
	 * loads.
	 */
	static final String VAR_PREFIX = System.getProperty ("mail.merge.var.prefix", StringDecoder.decode("")); 
	static final String VAR_SUFFIX = System.getProperty ("mail.merge.var.suffix", StringDecoder.decode(""));
	private String[] keys;
	private String[] values; 	

	@Override
	public String decode (String s) {
		return replaceTokenText (s);
	}

	@Override
	public String encode (String s) {
		s = replaceTokenText(s);
		return s;
	}	
	
	public void setValues (String[] valueSet) {
		values = valueSet;
	}
	
	/**
	 * Creates a replacer for the given header names; the matching values
	 * are passed with setValues.
	 */
	public MailMergeTokenReplacer (String[] headerLine) {
		keys = headerLine;
	}
	
	private String replaceTokenText(String in) {

		try {		
			
			// Keys and values are paired by index. If values is missing or shorter than keys, the
			// exception is caught and logged, and the text is returned with the tags replaced so
			// far.
			for (int i=0; i< keys.length; i++) {
				String token = VAR_PREFIX + keys [i] + VAR_SUFFIX;
				String replace = values [i];

				in = TGlob.replaceStr(in, token, replace, true, true);
			}
			// Turn char 157 into '$' and char 160 into '\'
	       	in = in.replace((char)157,'$');
      		in = in.replace((char)160,'\\');
		   
		} catch (Throwable t) {
			LoggingFW.log (40000, this,  StringDecoder.decode("")+TGlob.arrayToStr (values, ",") );
		}
		
		return in;
	}
}
