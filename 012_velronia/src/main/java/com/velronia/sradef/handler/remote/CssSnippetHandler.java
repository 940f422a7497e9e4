package com.velronia.sradef.handler.remote;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

/**
 * Handles CSS snippet operations such as adding to a page and removing from a page
 */
public final class CssSnippetHandler extends WorkerHandler {

    /**
     * Wraps the CSS in boundaries so that it can be later removed
     * @param newSnippet
     * @return
     */
    private String wrapCssBoundary( String newSnippet) {

    	if ( newSnippet==null||newSnippet.trim().length()==0) {

    		return "<!-- CSSBoundary2Start --><link rel=\"stylesheet\" type=\"text/css\" href=\"/app?operation=editorCss\" />\r\n\r\n" +
    			   "<!-- CSSBoundary2End -->";
    	}

    	EditorCSS cssEditor = new EditorCSS();
    	File cssFile 			   = cssEditor.getCssFileName(request);
    	String    contentsOfCssFile = "";
    	if ( cssFile.exists() ){

    		try {
				contentsOfCssFile = TGlob.getFileContents( cssFile);

    		}  catch (IOException ie) {

				LoggingFW.log( 40000, this, ie.getMessage(), ie);
				contentsOfCssFile = "";
			}
    	}

    	//
    	// Wrap CSS within boundaries
    	String fullCss =
    		"<style>\r\n" + contentsOfCssFile + "\r\n" +
    		"</style>";

    	return "<!-- CSSBoundary2Start -->" +
		 fullCss   + "\r\n " +
		"<!-- CSSBoundary2End -->";
	}

    /**
     * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
     */
    @Override
    public final boolean handle () {

		String pageHtml;
		String fixPathsString = request.getParameter( "r2f") ;
		String stripString    = request.getParameter( "data");
		String siteName 	  = request.getParameter( "siteName");

		if ( siteName == null || fixPathsString == null || stripString == null) {

			sendXmlResponse( "A required is missing.");
			return true;
		}

		//
		// RootDir stands for the root site
		if (siteName.equalsIgnoreCase( "RootDir")) {

			siteName="";
		}

		boolean addSnippet 					= fixPathsString.equals( "true");
		boolean browserHasProblemHandlingCss = false;
		String  userAgent 					= request.getHeader( "user-agent");
		if ( userAgent != null) {

			if ( userAgent.toLowerCase().indexOf("firefox") > 0 || userAgent.toLowerCase().indexOf("msie") > 0  ) {

				browserHasProblemHandlingCss = true;
			}
		}

		if ( browserHasProblemHandlingCss ) {

			if ( addSnippet) {

				//
				// Build the base path from the scheme and the host.
				String protocol = "";
				protocol = request.getScheme().toLowerCase();
				if(protocol.startsWith( "https") ) {

					protocol = "https";
				}  else {

					protocol = "http" ;
				}

				String basePath = protocol + "://" + request.getHeader( "host");

				//
				// Point the page at the base path
				String baseTag = ( basePath != null && basePath.trim().length() != 0)
						? "<!-- CSSBoundaryStart -->\r\n<base href=\"" + basePath + "\" >\r\n <!-- CSSBoundaryEnd -->"
						: "";

				//
				// Wrap the CSS in a boundary
				String newCssSnippet = wrapCssBoundary( basePath);

				pageHtml = baseTag + stripString + newCssSnippet;
				LoggingFW.log( 10000, this, pageHtml);

			} else {

				pageHtml = stripCssBoundaries( stripString);
			}

		} else {

			pageHtml = stripString;
		}

		sendXmlResponse( pageHtml);
		return true;
	}

    /**
	 * Removes the CSS boundary blocks from the page html
	 * @param s
	 * @return
	 */
	public static String stripCssBoundaries(String s) {

		// Get rid of existing CSS
    	int startIndex = s.indexOf( "<!-- CSSBoundaryStart -->" );
    	int endIndex   = s.indexOf( "<!-- CSSBoundaryEnd -->") + 23 ;

    	//
    	// Couldn't find the start, simply chop off everything up to the end boundary
    	if ( startIndex <= 0 && endIndex > 23) {

    		s = s.substring( endIndex);

    		//
        	// Looks like we have some CSS in there
        	// Get rid of it
        } else if ( startIndex > 0 && endIndex > (23 + 2)) {

        	String begHtml = s.substring( 0, startIndex);
        	String endHtml = s.substring( endIndex);

        	s = begHtml + endHtml;
        }

		// Get rid of existing CSS
    	startIndex = s.indexOf( "<!-- CSSBoundary2Start -->" );
    	endIndex   = s.indexOf( "<!-- CSSBoundary2End -->") + 24 ;

    	//
    	// Couldn't find the start, simply chop off everything up to the end boundary
    	if ( startIndex <= 0 && endIndex > 24) {

    		s = s.substring( endIndex);

    		//
        	// Looks like we have some CSS in there
        	// Get rid of it
        } else if ( startIndex > 0 && endIndex > (24 + 2)) {

        	String begHtml = s.substring( 0, startIndex);
        	String endHtml = s.substring( endIndex);

        	s = begHtml + endHtml;
        }

    	return s;
    }

	/**
	 * Sends the page contents as XML to the caller
	 * @param pageHtml
	 */
	private void sendXmlResponse(String pageHtml) {

		response.setContentType("text/xml");
		try {

			ServletOutputStream out = response.getOutputStream();
			PrintWriter xmlOut = new PrintWriter( out);
			LoggingFW.log( 10000, this, "Sending " + pageHtml);

			//
			// Return value to caller
			xmlOut.println ( "<?xml version=\"1.0\" encoding=\"CP819\" ?>" );
			xmlOut.println ( "" );
			xmlOut.println ( "<modifiedAnswer>" );
			xmlOut.println ( "<pageData><![CDATA[" + pageHtml.replace( "]]>", "]]]]><![CDATA[>") + "]]></pageData>" );
			xmlOut.println ( "</modifiedAnswer>" );
			xmlOut.flush() ;

		}  catch (IOException ie) {

			LoggingFW.log( 40000, this, ie.getMessage());
		}
	}
}
