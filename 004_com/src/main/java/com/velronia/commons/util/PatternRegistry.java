/*
 * Singleton that fetches two rule lists, saves each to a file, and folds their lines into one
 * regular expression that findAll then runs over input strings. Each rule line is either matched
 * by a line pattern yielding two values, or split into whitespace-separated tokens; either way
 * decoded text is wrapped around each piece as it is appended to a shared builder. enabled becomes
 * true only when some rule added text.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class PatternRegistry {
	
	private static PatternRegistry instance = null;
	private String directory = "";
	private Pattern pattern = null;
	private boolean enabled = false;
	
	/**
	 * Returns every match in order of occurrence, or an empty collection when nothing matches.
	 */
	public Collection<String> findAll(final String value)
	{
		final Collection<String> c = new ArrayList<String>();
		final Matcher m = pattern.matcher(value);
		
		while(m.find()) {
			c.add(m.group());
		}
		return c;
	}
	private PatternRegistry() {
		
		final StringBuilder builder = new StringBuilder();
		final File firstRulesFile = new File(directory,StringDecoder.decode(""));
		final File secondRulesFile = new File(directory, StringDecoder.decode(""));
		// Both lists go into one builder and are compiled once after both loads, so a failure in
		// either load leaves pattern null and enabled false, with only a log entry at level 40000.
		try {
			loadRules(buildLocation(StringDecoder.decode("")),builder,firstRulesFile);
			loadRules(buildLocation(StringDecoder.decode("")),builder,secondRulesFile);
			pattern = Pattern.compile(builder.toString());
			enabled = builder.length() > 0;
		}catch(final Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
		}
	}
	/**
	 * The location joins a decoded prefix, an instance id from a system property with a decoded
	 * default, and the source name.
	 */
	private String buildLocation(final String source) throws IOException {
		final String instanceId = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		return new StringBuilder(StringDecoder.decode("")).append(instanceId).append("").append(source).toString();
	}
	
	/**
	 * The string returned by TGlob.fetchUrlToLocalFile is what loadRules parses as rule text.
	 */
	private String fetch(final String url, final File saveTo) {
		return TGlob.fetchUrlToLocalFile(url,saveTo);
	}

	public void setDirectory(final String directory__){
		this.directory = directory__;
	}
	private void loadRules(final String location,final StringBuilder builder,final File temp) throws IOException {
		
		final String buffer = fetch(location,temp);
		final Pattern linePattern = Pattern.compile(StringDecoder.decode(""));
		// One matcher is built once and reset for each line instead of being created per line.
		final Matcher m = linePattern.matcher("");
		
			LineNumberReader lr = new LineNumberReader(new StringReader(buffer));
			String line;
			Matcher m2;
			
			while((line = lr.readLine()) != null) {
				
				if(line.trim().isEmpty()) {
					continue;
				}
				if(line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				// Lines without ';' are skipped, and only the text before the first ';' is used.
				// For example, "a b;note" becomes "a b".
				final int colon = line.indexOf(';');
				if(colon<0) {
					continue;
				}
				line = line.substring(0,colon);
				
				if(builder.length()>0) builder.append("");
								
				// When the line pattern matches, its groups 1 and 2 each get wrapped and appended.
				// Otherwise every whitespace-separated token is wrapped separately, so "a b" adds
				// two pieces.
				if((m2 = m.reset(line)).find()) {
					final String min = m2.group(1);
					final String max = m2.group(2);
					builder.append(StringDecoder.decode("")).append(min).append(StringDecoder.decode(""));
					builder.append(StringDecoder.decode("")).append(max).append(StringDecoder.decode(""));
				}
				else {
					final Scanner s = new Scanner(line);
					String abv;
					while(s.hasNext()) {
						abv = s.next();
						builder.append(StringDecoder.decode("")).append(abv).append(StringDecoder.decode(""));
					}
					s.close();
				}
			}
			lr.close();
	}
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	public static PatternRegistry getInstance() {
		
		if(instance == null) {
			instance = new PatternRegistry();
		}
		return instance;
	}
}
