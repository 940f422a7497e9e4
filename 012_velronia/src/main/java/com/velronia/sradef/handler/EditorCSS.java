package com.velronia.sradef.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * This handler serves the CSS file used by the editor. 
 * In case of site based installations, this handler returns a site specific 
 * file derived from styles.css
 */
public class EditorCSS extends WorkerHandler {

   /** The file name of the style sheet used by the editor. **/
   public static final String EDITOR_STYLE_FILENAME = "EditorStyles.css";

   /** 
    * Returns a file pointing to a .css file that defines the editor styles. 
    * 
    * Looks for an EditorStyles.css file in the media folder. If found, uses that.
    * Otherwise, for site specific installations, creates an EditorStyles.css file by applying 
    * special touches to the styles.css. If that is not possible, the default EditorStyles.css
    * file from the config folder is used.
    *
    * @param req HttpServletRequest object 
    * @return File that defines editor styles
    */
   public File getCssFileName( HttpServletRequest req) {

      String suffixDirectory = SiteManager.getInstance().getHostedSiteName( req);
      String prefix = "htdocs/webapps/ROOT/" + SiteManager.getInstance().getMediaDirectory( req) + TGlob.FILE_SEP;
      String editorCssFileName = prefix + EDITOR_STYLE_FILENAME;
      
      // If the *.css file in the media folder exists then return it
      File editorCssFile = new File( editorCssFileName );
      if( editorCssFile.exists() ) return editorCssFile;
      
      // Now resort to using the special styles.css file
      try {
         
         // If it is a site specific publication, then try to look for the special 
         // styles.css file in the media folder.
         if( suffixDirectory != null && suffixDirectory.length() > 0) {
            String contents = modifyStyleSheet( TGlob.getFileContents( prefix + "styles.css") );
            TGlob.saveToFile( editorCssFile, contents);
            return editorCssFile;
         }
      }
      catch( IOException e ) {
         LoggingFW.log( 40000, this, e.getMessage(), e );         
      }
      
      // The editor style sheet could not be found or created in the media folder,
      // so use the default one.
      return new File( StaticConfig.getInstance().getConfigFolder() + EDITOR_STYLE_FILENAME);
   }
   

	@Override
	public boolean handle() {
		
		File cssFileName = getCssFileName( request);
		
		try {
			String contents = TGlob.getFileContents( cssFileName );
			displayText( contents );
		} 
		
		catch( FileNotFoundException e1 ) {
			LoggingFW.log( 40000, this, e1.getMessage() );
			displayText( "h1{ color:Black;}" );
		} 
		
		catch( IOException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			displayText( "h1{ color:Black;}" );
		}
				
		return true;
	}

	public static void main(String[] args) {
		
		EditorCSS e = new EditorCSS();
		String f = "http://tomcat.apache.org/tomcat-5.5-doc/catalina/docs/api/stylesheet.css";
		try {
			String contents = TGlob.fetchUrl( f );
			String modified = e.modifyStyleSheet( contents);
			System.out.println( modified ); 
		}
		catch( VelroniaException se ) {
			se.printStackTrace();
		}		
	}

	private String rewriteRule( String key, String rule ) {
		if( NetworkUtils.firstMatchPosition( key, "\\bbody\\b" ) >= 0 ) {

			// Bring individual rules in a list
			StringBuffer buff = new StringBuffer();
			CssRuleList lst = new CssRuleList( this, rule );
			for( int i=0; i<lst.rules.size(); i++ ) {
				if( ((CssRule) lst.rules.get( i)).name.equalsIgnoreCase( "background-color" ) ) {
					buff.append( "background-color: White;\r\n" );
				}
				else {
					CssRule r = (CssRule) lst.rules.get( i );
					buff.append( r.name + ": " + r.value + ";" ).append( "\r\n" );
				}
			}
			
			String modified = key + " {\r\n" + buff.toString() + "\r\n}\r\n";
			return modified;
		}
		else {
			return key + " {\r\n" + rule + "\r\n}\r\n";
		}
	}
	
	/**
	 * Modifies the style sheet as needed.
	 *  
	 * @param s Contents of style sheet to modify
	 * @return Modified style sheet
	 */
	public String modifyStyleSheet( String s ) {

		if( s == null ) return "";		
		StringBuffer buff = new StringBuffer( s.length() );

		char[] chars = s.toCharArray();
		stripComments( chars );
		
		int state = 0;
		StringBuffer key = new StringBuffer();
		StringBuffer rule = new StringBuffer();
		for( int i=0; i<chars.length; i++ ) {

			switch( chars[ i ] ) {

			case '{' : {
				if( state == 0 ) state = 1;
				break;
			}
			
			case '}' : {
				if( state == 1 ) {
					state = 0;
					String modified = rewriteRule( key.toString().trim(), rule.toString().trim() );
					buff.append( modified );
					key.setLength( 0 );
					rule.setLength( 0 );
				}
				break;
			}

			default : {
				if( state == 0 ) key.append( chars[ i ] );
				else if( state == 1 ) rule.append( chars[ i ] );
			}
			}
		}
		
		return buff.toString();
	}
	
	/**
	 * Strips comments from the character array "ca"
	 * 
	 * @param ca Character array from which comments should be removed
	 * @return string with comments eliminated
	 */
	private static String stripComments( char[] ca ) {

	   int state = 0;
	   for( int i=0; i<ca.length; i++ ) {
	      
	      switch( ca[ i ] ) {
	      
	         // Either ending of a comment or just the division operator
	         case '/' :
	            if( state == 0 ) state = 1;
	            else if( state == 1 ) state = 0;

	            // This char indicates that the previous
	            // char ended the comments
	            else if( state == 3 ) {
	               state = 0;
	               ca[ i - 1 ] = ' ';
	               ca[ i ] = ' ';	               
	            }
	            break;

	         // Star
	         case '*' :
	            if( state == 1 ) {
	               state = 2;

	               // Remove previous character
	               ca[ i - 1 ] = ' ';
	               ca[ i ] = ' ';
	            }
	            else if( state == 2 ) state = 3;
	            break;
	      
	         default :
	            if( state == 2 ) ca[ i ] = ' ';
	            else if( state == 3 ) {
	               state = 2;
		           ca[ i - 1 ] = ' ';
		           ca[ i ] = ' ';            	
	            }
	      }
	      
	   } // for
	   
	   return new String( ca );
	} // method end
	
	
}
