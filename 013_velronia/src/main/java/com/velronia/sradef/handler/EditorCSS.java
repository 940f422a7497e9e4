/*
 * Serves the stylesheet for the content editor. getCssFileName looks for an editor stylesheet in
 * the site's folder. If there is none and the request has a site name, it rewrites the site's
 * styles.css through modifyStyleSheet and saves the result as that file. Otherwise it falls back
 * to the copy in the config folder. handle sends the chosen file's text as the response.
 * modifyStyleSheet blanks comments, splits the text into selector and property blocks at braces,
 * and passes each block to rewriteRule, which forces a white background on rules whose selector
 * names body.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.f.TextRange;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.common.RegexMatcher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.HostRequestHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditorCSS extends OperationHandler
{
	public static final String EDITOR_STYLE_FILENAME = "EditorStyles.css";
	
	/**
	 * Returns a CSS file that should be used for the content editor operations 
	 */
	public File getCssFileName(HttpServletRequest req)
	{

		String pp = HostRequestHelper.getInstance().getSiteName(req);
		
		// The path is relative, so java.io.File resolves it against the process working directory.
		String basePath = "htdocs/webapps/ROOT/" + HostRequestHelper.getInstance().getSiteFolder(req) + TimeFormatter.FILE_SEPARATOR;
		String fData = null, cssPath = null;
		cssPath = basePath + EditorCSS.EDITOR_STYLE_FILENAME;

		File objFile = new File(cssPath);
		// Once generated, the editor stylesheet is reused as is, so later edits to styles.css are
		// not picked up while it exists.
		if(objFile.exists()) return objFile;

		try 
		{
			// Without a site name, or when reading or writing fails, the config-folder copy is
			// returned even if it does not exist; handle then sends its one-rule default.
			if(pp != null && pp.length() > 0)
			{
				cssPath = basePath + "styles.css";
				fData = TimeFormatter.readText(cssPath);
				TimeFormatter.writeFile(objFile, modifyStyleSheet(fData));
				return objFile;
			}
		} 
		catch (IOException e) 
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		objFile = new File(StaticConfig.getInstance().getConfigFolder() + EditorCSS.EDITOR_STYLE_FILENAME);
		return objFile;

	}

	public boolean handle()
	{
		File f = this.getCssFileName(request);

		try
		{
			// A missing file ends up in one of the two catch blocks, so the response still gets a
			// minimal stylesheet, and handle returns true either way.
			displayText(TimeFormatter.readFile(f));
		} 
		catch (FileNotFoundException e1)
		{
			LoggingFW.log(40000, this, e1.getMessage());
			displayText("h1{ color:Black;}");
		}
		catch (IOException e1)
		{
			LoggingFW.log(40000, this, e1.getMessage());
			displayText("h1{ color:Black;}");
		}
		return true;

	}

	public static void main(String[] args)
	{
		EditorCSS css = new EditorCSS();
		String content;
		try
		{
			// Prints the rewritten form of a fetched stylesheet so modifyStyleSheet can be tried
			// by hand.
			content = TimeFormatter.fetchUrl("http://tomcat.apache.org/tomcat-5.5-doc/catalina/docs/api/stylesheet.css");
			System.out.println( css.modifyStyleSheet( content ) );
		} 
		catch (VelroniaException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds a rule from its selector and its properties
	 */
	private String rewriteRule( String selectorText, String propertyText )
	{
		// If the selector mentions the body tag, any background-color property
		// of the rule is replaced by white.
		int pos=-1;
		// The word boundaries match "body" and "body.main", but not "tbody".
		String regex="\\bbody\\b", substring = selectorText;
		java.util.List v = new ArrayList(5);
		int count = RegexMatcher.search(substring, regex, v );
		TextRange range = null;
		if( count > 0 && v.size() != 0 )
		{
			//Get the details of the first pattern matched
			range = (TextRange)v.get(0);
			pos = range != null ? range.getStart() : -1;
		}
 
		// With no match the rule is rebuilt unchanged, for example "p" and "color: red" become "p
		// {\r\ncolor: red\r\n}\r\n".
		if( pos >=0 )
		{
			StringBuffer sb = new StringBuffer();
			com.velronia.sradef.handler.StyleParser sp = new StyleParser(this, propertyText);
			for(int i=0; i<sp.properties.size(); i++)
			{
				// The property name is compared ignoring case; every other property is written
				// back as "name: value;" on its own line.
				if(((StyleProperty)sp.properties.get(i)).name.equalsIgnoreCase("background-color"))
				{
					sb.append("background-color: White;\r\n");
				}
				else
				{
					StyleProperty prop = (StyleProperty)sp.properties.get(i);  
					sb.append( prop.name + ": " + prop.value + ";" ).append("\r\n");
				}
			}
			return selectorText + " {\r\n" + sb.toString() + "\r\n}\r\n";
		}
		else
			return selectorText + " {\r\n" + propertyText + "\r\n}\r\n";
	}
	public String modifyStyleSheet( String text )
	{
		final int S_NONE = 0;
		final int S_RULE_BLOCK = 1;

		if(text == null) return "";
		StringBuffer output = new StringBuffer(text.length());

		char c;
		char[] ca = text.toCharArray();
		// Comments are blanked first so that braces inside them cannot switch the state.
		ca = stripComments(ca).toCharArray();
		int currState = S_NONE;
		StringBuffer sbSelector = new StringBuffer();
		StringBuffer sbStyle = new StringBuffer();

		for( int i=0; i<ca.length; i++ )
		{
			c = ca[i];
			switch(c)
			{
			case '{':
				if( currState == S_NONE )
				{
					currState = S_RULE_BLOCK;
				}
				break;

			case '}':
				if( currState == S_RULE_BLOCK )
				{
					currState = S_NONE;
					// Both buffers are cleared so that the next rule starts empty.
					output.append( rewriteRule(sbSelector.toString().trim(), sbStyle.toString().trim()));
					sbSelector.setLength( 0 );
					sbStyle.setLength( 0 );
				}
				break;

			default:
				if( currState == S_NONE )
				{
					sbSelector.append( c );
				}
				else if( currState == S_RULE_BLOCK )
				{
					sbStyle.append( c );
				}
			}
		}

		return output.toString(); 

	}

	/**
	 * Replaces all C style comments in the supplied character array, including their delimiters, with blanks.
	 * @param ca char[] The array is changed in place.
	 * @return String The text of the array with the comments blanked out.
	 */
	private static String stripComments( char[] ca )
	{
		final int S_NONE = 0;
		final int S_START_COMMENT_PHASE1 = 1;
		final int S_START_COMMENT_PHASE2 = 2;
		final int S_END_COMMENT_PHASE1 = 3;

		int currState = S_NONE;
		char c;

		for( int i=0; i<ca.length; i++ )
		{
			c = ca[i];

			switch(c)
			{
			case '*':
				if(currState == S_START_COMMENT_PHASE1){
					currState = S_START_COMMENT_PHASE2;
					ca[i-1] = ' ';
					ca[i] = ' ';
				}
				else if(currState == S_START_COMMENT_PHASE2){
					currState = S_END_COMMENT_PHASE1;
				}
				break;
			case '/':
				if(currState == S_NONE) 
				{
					currState = S_START_COMMENT_PHASE1;
				}
				else if(currState == S_START_COMMENT_PHASE1){
					currState = S_NONE;
				}
				else if(currState == S_END_COMMENT_PHASE1){
					currState = S_NONE;
					ca[i-1] = ' ';
					ca[i] = ' ';
				}
				break;
			default:
				if(currState == S_START_COMMENT_PHASE2){
					ca[i] = ' ';
				}
				else if(currState == S_END_COMMENT_PHASE1){
					// A '*' that is not followed by '/' belongs to the comment body, so it is
					// blanked along with the current character and the scan returns to the comment
					// state.
					currState = S_START_COMMENT_PHASE2;
					ca[i-1] = ' ';
					ca[i] = ' ';
				}
				break;
			}
		}
		return new String(ca);
	}

}
