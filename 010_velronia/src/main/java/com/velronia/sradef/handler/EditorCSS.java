package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class serves a reformatted copy of the site's style sheet for use by
 * the editor. Comments are removed from the copy and declarations of some
 * rules are written one per line.
 * 
 */
public class EditorCSS extends PageHandler {

	/**
	 * CSS file for the editor styles
	 */
	public static final String EDITOR_STYLE_FILENAME = "";

	/**
	 * Displays the editor style sheet as text.
	 */
	public boolean handle() {
		File f = this.getCssFileName( request);
		try {
			displayText( FileUtil.readFileAsString( f));
		} catch( FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayText( StringDecoder.decode(""));
		} catch( IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayText( StringDecoder.decode(""));
		}
		return true;
	}
	/**
	 * This method replaces the C-style comments of a CSS file with spaces.
	 * The given array is modified in place.
	 * 
	 */
	private String blankComments(char[] chars) {

		final int OUTSIDE = 0; // Not in a comment
		final int SLASH = 1; // Saw a slash character
		final int INSIDE = 2;
		final int LAST_STAR = 3;
		int state = OUTSIDE;
		int index = 0;
		while( index < chars.length) {
			switch( chars[ index]) {
			case '*':
				if( state == SLASH) {
					// Entering a comment
					state = INSIDE;
					chars[ index - 1] = ' ';
					chars[ index] = ' ';
				} else if( state == INSIDE)
					state = LAST_STAR;
				break;
			case '/':
				// Are we outside a comment? Then start comment processing
				if( state == OUTSIDE)
					state = SLASH;
				else if( state == SLASH)
					// Turn 'off' comment processing
					state = OUTSIDE;
				else if( state == LAST_STAR) {
					// Turn 'off' comment processing
					state = OUTSIDE;
					// Replace comment characters with spaces
					chars[ index - 1] = ' ';
					chars[ index] = ' ';
				}
				break;
			default:
				if( state == INSIDE)
					chars[ index] = ' ';
				// A star inside a comment that is not followed by a slash
				else if( state == LAST_STAR) {
					state = INSIDE;
					chars[ index - 1] = ' ';
					chars[ index] = ' ';
				}
				// A slash that does not start a comment
				else if( state == SLASH)
					state = OUTSIDE;
				break;
			}
			index++;
		}
		return new String( chars);
	}
	/**
	 * Prints the reformatted version of a style sheet read from the resources.
	 * @param args
	 */
	public static void main(String[] args) {
		EditorCSS editor = new EditorCSS();
		StringDecoder.decode("");
		try {
			String content = FileUtil.readResourceText( StringDecoder.decode(""));
			System.out.println( editor.modifyStyleSheet( content));
		} catch( VelroniaException e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method writes a new version of the given style sheet.
	 * Comments are removed and each rule is rebuilt from its trimmed selector
	 * and body.
	 * 
	 * Consider a style sheet with entries of 
	 * style1 {
	 * a:21; b:31;
	 * }
	 * style2 {
	 * a:31; c:101;
	 * }
	 * 
	 * @param _sourceStyleSheet input style sheet
	 * @return Recreated style sheet
	 */
	public String modifyStyleSheet(String _sourceStyleSheet) {
		
		// If there's not style sheet, return an empty one
		if( _sourceStyleSheet == null)
			return "";
		
		final int SELECTOR = 0;		// Selector, e.g. hr in hr { color: red }
		final int SELECTOR_BODY = 1;// Rule, e.g. color:red in hr { color: red }
		final StringBuffer out = new StringBuffer(_sourceStyleSheet.length());
		
		int state = SELECTOR;
		StringBuffer selector = new StringBuffer();
		StringBuffer body = new StringBuffer();
		
		// Strip out the comments from the given style sheet
		char[] chars = _sourceStyleSheet.toCharArray();
		this.blankComments( chars);
		
		for(int index = 0; index < chars.length; index++) {
			switch( chars[ index]) {
				case '{':
					if( state == SELECTOR)
						state = SELECTOR_BODY;
					break;
				case '}':
					// Buffer the style change from hr {...}.
					if( state == SELECTOR_BODY) {
						// Reset the state
						state = SELECTOR;
						out.append( buildRule( selector.toString().trim(), body.toString().trim()));
						// Reset the buffers for the next pair
						selector.setLength( 0);
						body.setLength( 0);
					}				
					break;
				default:
					if( state == SELECTOR)
						selector.append( chars[ index]);
					else if( state == SELECTOR_BODY)
						body.append( chars[ index]);
			}
		}
		return out.toString();
	}
	/**
	 * Returns the editor style sheet for the site of the given request. If it
	 * does not exist yet and a site name is known, it is created from the
	 * site's style sheet. Otherwise, a file in the configuration folder is
	 * returned.
	 * 
	 * @param request
	 *            The current request
	 * @return The style sheet file
	 */
	public File getCssFileName(HttpServletRequest request) {
		String siteName = SiteManager.getInstance().getSiteName( request);
		
		// Is there a override style sheet that the user edited using this
		// admin?
		String folder = SiteManager.getInstance().getResourcesUrl( request) + FileUtil.FILE_SEPARATOR;
		String name = folder + "";
		File f = new File( name);
		if( f.exists())
			return f;
			
		try {
			if( siteName != null && siteName.length() > 0) {
				// Create the editor copy from the site's style sheet
				FileUtil.writeTextFile(f, modifyStyleSheet(FileUtil.readTextFile(folder + StringDecoder.decode(""))));
				return f;
			}
		} catch( IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return new File(StaticConfig.getInstance().getConfigFolder()
				+ "");
	}
	/**
	 * Rebuilds one rule from its selector and body. For selectors matching
	 * a pattern, each declaration of the body is written on its own line.
	 * 
	 * @param selector
	 *            Style selector, e.g. hr in hr { border-style: dotted;
	 *            border-width: thin }
	 * @param body
	 *            Rule, e.g. border-style: dotted; border-width: thin in hr {
	 *            border-style: dotted; border-width: thin }
	 * @return A new style definition
	 */
	private String buildRule(String selector, String body) {
		if( RegexUtils.findStart( selector, StringDecoder.decode("")) >= 0) {
			final StringBuffer out = new StringBuffer();
			
			StyleBodyParser styleBody = new StyleBodyParser( body);
			for(int i = 0; i < styleBody.rules.size(); i++) {
				if( styleBody.rules.get( i).selector.equalsIgnoreCase( StringDecoder.decode("")))
					out.append( StringDecoder.decode(""));
				else
				 	out.append( styleBody.rules.get( i).toDeclaration()).append( "\r\n");
			}
			return selector + StringDecoder.decode("") + out.toString() + StringDecoder.decode("");
		}
		return selector + StringDecoder.decode("") + body + StringDecoder.decode("");
	}

	/**
	 * Simple data structure to store one property of a style body and its
	 * value, e.g. color and #000080 in hr { color: #000080; }.
	 * 
	 */
	class OneStyleLine {
		String selector;
		String value;

		OneStyleLine(String _selector, String _value) {
			this.selector = _selector.trim();
			this.value = _value.trim();
		}
		String toDeclaration() {
			return this.selector + StringDecoder.decode("") + this.value + StringDecoder.decode("");
		}
	}
	/**
	 * Parses the CSS properties of a selector such as background-color: #ff0000;
	 * 
	 *
	 */
	class StyleBodyParser {
		List<OneStyleLine> rules = new ArrayList<>( 10);
		/**
		 * Create elements of this.
		 * 
		 * @param selectorBody A style body such as { background-color: #ff0000;
		 *            text-style: strikeout }
		 */
		void parseDeclarations(String selectorBody) {
			CommandLine attrList = new CommandLine( selectorBody, StringDecoder.decode(""));
			for(int i = 0; i < attrList.count(); i++) {
				CommandLine attr = new CommandLine(
						attrList.token( i), StringDecoder.decode(""));
				// Keep only entries that have an attribute and a value
				if( attr.count() == 2) {
					rules.add( new OneStyleLine( attr.token( 0), attr.token( 1)));
				}
			}
		}
		StyleBodyParser(String _selectorBody) {
			parseDeclarations( _selectorBody);
		}
	}
}
