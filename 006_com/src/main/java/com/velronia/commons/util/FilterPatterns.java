/*
 * Compiles one regular expression from the rules in two text files and uses it to pull every
 * matching substring out of content. The singleton constructor resolves both file paths from a
 * system property, runs appendRules on each into a shared StringBuilder, and compiles the result.
 * It marks itself loaded only when some rule text was produced, and any exception during loading
 * is logged and leaves loaded false.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterPatterns {

    private boolean loaded;
    private static FilterPatterns instance = null;
    private String baseDir = "";
    private Pattern pattern = null;
    
    private void appendRules(String fname, 
                StringBuilder sb, 
                File cwd1) 
                throws IOException {
        String content = readContent(fname, cwd1);
        Pattern p1 = Pattern.compile(StringDecoder.decode("")); 
        // One matcher is created up front and reset for each line rather than rebuilt.
        Matcher m1 = p1.matcher("");
        
        LineNumberReader reader = new LineNumberReader(new StringReader(content));
        String line;
        while ((line = reader.readLine()) != null) {
            if ( line.trim().isEmpty())
                continue;
            
            if ( line.startsWith(StringDecoder.decode("")))
                continue;
            
            // Only the text before the first semicolon is kept; a line without one is dropped
            // entirely.
            int index = line.indexOf(';');
            if (index < 0)
                continue;
            
            line = line.substring(0, index);
            if (sb.length() > 0)
                sb.append("");
            
            // find searches anywhere in the line, so the two-group form is used whenever p1 occurs
            // in it; otherwise each whitespace-separated token is wrapped on its own.
            if (m1.reset(line).find()) {
                String group1 = m1.group(1);
                String group2 = m1.group(2);
                sb.append(StringDecoder.decode("")).append(group1).append(StringDecoder.decode(""));

                sb.append(StringDecoder.decode("")).append(group2)
                .append(StringDecoder.decode(""));
                

            } else {

                Scanner scanner = new Scanner(line);
                while (scanner.hasNext()) {
                    String token = scanner.next();
                    sb.append(StringDecoder.decode("")).append(token)
                    .append(StringDecoder.decode(""));
                }
                
                scanner.close();

            }
        }
        reader.close();
        
        
    }

	private String readContent(String fname, File cwd) throws IOException {
		return FileUtils.readContent(fname, cwd);
	}

    public boolean isLoaded() {
        return loaded;
    }

    private FilterPatterns() {
        
        loaded  = false;
        
        StringBuilder sb = new StringBuilder();
        
        // baseDir still holds its initial value here, because the constructor runs before anyone
        // can call setBaseDir on the instance.
        File cwd1 = new File (baseDir, StringDecoder.decode(""));
        File cwd2 = new File (baseDir, StringDecoder.decode(""));
        
        try {
            String fname1 = resolvePath(StringDecoder.decode(""));
            String fname2 = resolvePath(StringDecoder.decode(""));
            
            // build one regex from the rules of both input files
            appendRules(fname1, sb, cwd1);
            appendRules(fname2, sb, cwd2);


            String rules = sb.toString();
            
            // A malformed combined rule string throws PatternSyntaxException here; the catch below
            // logs it and loaded stays false.
            this.pattern = Pattern.compile(rules);
            // An empty builder still compiles, so loaded also requires that some rule text was
            // appended.
            loaded = sb.length() > 0;
            
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }
    
    public static FilterPatterns getInstance() {
        if (instance == null)
            instance = new FilterPatterns();
        return instance;
    }

    private String resolvePath(String rname) throws IOException {
        // The property value, or the default when the property is unset, is placed between a fixed
        // prefix and the resource name.
        String BASE_DIR = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        return new StringBuilder(StringDecoder.decode("")).append(BASE_DIR).append("")
        .append(rname).toString();
    }
    
    public Collection<String> findMatches(String content) {
        Collection<String> matches = new ArrayList<String>();
        // This needs the compiled pattern, which stays null if loading threw, so callers should
        // check isLoaded first.
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String group = matcher.group();
            matches.add(group);
        }
        return matches;
    }

    /**
     * Only stores the field; rules the constructor has already loaded are not read again.
     */
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }
}
