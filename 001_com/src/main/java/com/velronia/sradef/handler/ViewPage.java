package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.plugin.PluginManager;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Renders a page. A page could be a mapped content page or a category page.<p>
 * 
 * An access key may be given to protect access to the content. In order for the content to be displayed,
 * the key must match the access key defined for the content. The key may be given as a request parameter;
 * once accepted it is remembered in the session. The following checks decide if the access is allowed:<p>
 * 
 * <ol>
 *   <li>If the page is NOT protected by an access key, access is immediately granted.
 *   <li>If the access key is available in the current request, use it.
 *   <li>If the access key is available in the session, use it.
 *   <li>Otherwise display a page that prompts the user to enter an access key.<p>
 * </ol>
 *
 */

public class ViewPage extends ServletHelperBase {

	private boolean isAttributeValid( String attribute ) {
		if( FileUtil.isBlank(attribute))
			return false;
		
		return true;
	}
	
		
	@Override
	public boolean handle() {
		
		String attribute = (String) request.getAttribute( StringDecoder.get("") );

		String siteName = SiteManager.getInstance().getSiteName(request );
		String requestedSite = siteName;
		boolean isHostingBased = false;
		if( request.getAttribute( StringDecoder.get(""))  != null ||
		    request.getAttribute( StringDecoder.get("")) != null ) {
			
    		siteName = "";
    		isHostingBased = true;
		}
		
		
		String controlelrPath = StaticConfig.getInstance().getControllerPath();
		if( attribute == null )
			attribute = (String) request.getParameter( "");
		if( attribute == null )
			attribute = "";
		
		if(LoggingFW.isDebugEnabled( this ) ) {
			LoggingFW.log(10000, this, StringDecoder.get("") + siteName + StringDecoder.get("") + attribute );
		}

		
		// Let's see if there is a mapping defined for this content
		PageIncludeProcessor pi = new PageIncludeProcessor();
		ExMAPPING mapping = pi.findMapping(dbConnection, attribute, siteName);
		// If needed, validate the key
		if( !checkAccessKey( mapping ) ) {
			return true;
		}
				
		if( mapping != null ) {
			LoggingFW.log(10000, this, StringDecoder.get("") + mapping.getID().toString() );
			request.setAttribute( StringDecoder.get(""), mapping.getSUBJECT() );			

			String metaDescription = null;
			String metaKeyword = null;
			if( mapping.getDESCRIPTION() == null || mapping.getDESCRIPTION().isEmpty() )
				metaDescription = SiteManager.getInstance().getCurrentSite(request).getMETADESC() ;
			else
				metaDescription = mapping.getDESCRIPTION();
			if( mapping.getKEYWORD() == null || mapping.getKEYWORD().isEmpty() )
				metaKeyword = SiteManager.getInstance().getCurrentSite(request).getMETAKEYWORDSC() ;
			else
				metaKeyword = mapping.getKEYWORD();
			request.setAttribute( StringDecoder.get(""), metaDescription );
			request.setAttribute( StringDecoder.get(""), metaKeyword );
			// Adding additional variables as well
			request.setAttribute( StringDecoder.get(""), mapping.getID().toString());
			request.setAttribute( StringDecoder.get(""), mapping.getSHORTNAME());

			String pageFor = request.getParameter( StringDecoder.get("") );
			// Render the mapping
			String content = pi.renderMapping(  dbConnection, mapping, true, request, pageFor );
			if(content == null )
				content = StringDecoder.get("");
			content = PluginManager.getInstance().transformValue(dbConnection, mapping.getID(), 
				    mapping.getCATID(), mapping.getCREATEDON().getTime(), mapping.getLASTMODIFIED().getTime(), content, siteName, request );
			
			if( isHostingBased ) {
				// Make sure any specified URLs are rewritten
				content = rewriteMatches(content);
			}
			
			request.setAttribute( StringDecoder.get(""), content );

			if( request.getAttribute( StringDecoder.get("") ) != null )
				dispatchToJsp( StringDecoder.get("") );
			else if( request.getAttribute( StringDecoder.get("") ) == null )
				dispatchToJsp( StringDecoder.get("") );
			else
				dispatchToJsp( StringDecoder.get("") );

			
		} else {
			// Let's see if this is a category
			ExCATEGORY cat = pi.findCategory(  dbConnection, attribute, requestedSite );
			if( cat != null ) {
				PageIncludeProcessor pi2 = new PageIncludeProcessor();
				String html = pi2.buildCategoryHtml( dbConnection, cat, attribute, requestedSite );
				if( html != null && html.length() > 0 ) {
					request.setAttribute( StringDecoder.get(""), html);
					dispatchToJsp( StringDecoder.get(""));
					return true;
				}
			}
			
			// Make sure the user has rights to the system. If not, no use asking
			boolean permit = false;
			if( StaticConfig.getInstance().isHostBased() ) { 
				if( worker.getRights() > 0 ) {
					if( SiteManager.getInstance().isDefaultSite2( request ) ) {
						if( ( worker.getRights() & 0x10 ) == 16 )
							permit = true;
					} else {
						if( ( worker.getRights() & 2 ) == 2 )
							permit = true;
					}
				}
			} else {
				if( worker.getRights() >= 1 )
					permit = true;
			}
			
			if( permit && isAttributeValid( attribute ) ) {
				askQuestion(StringDecoder.get(""),
						controlelrPath + StringDecoder.get("") + attribute,
						controlelrPath + StringDecoder.get("")
				);
			} else {
				try {
					response.sendError( 404 );
				} catch( IOException e ) {
					LoggingFW.log( 40000, this, e.getMessage(), e ) ;
				}
			}
		}
		
		return true;
	}

	
	/**
	 * Validates the key specified in the current context (request parameter or session).<p>
	 * 
	 *   <li>If the page is NOT protected by an access key, access is immediately granted.
	 *   <li>If the access key is available in the current request, use it.
	 *   <li>If the access key is available in the session, use it.
	 *   <li>Otherwise display a page that prompts the user to enter an access key.<p>
	 * 
	 * @param mapping
	 * @return true if either a) the page is not protected, b) a matching key was supplied.
	 */
	private boolean checkAccessKey( ExMAPPING mapping ) {
		if( mapping == null )
			return true;
		
		// If the content is not protected, allow access and return
		if( mapping.getACCESSKEY() == null || 
			mapping.getACCESSKEY().trim().isEmpty() )
			return true;
		
		// This code makes assumption that the access key cannot be blank or all spaces.
		String accessKey  = request.getParameter(StringDecoder.get(""));
		
		
		// Keys already accepted in this session
		String cookieKeys = (String) request.getSession().getAttribute( StringDecoder.get("") );
		if( accessKey == null ) {
			if( cookieKeys == null ) {
				request.setAttribute( StringDecoder.get(""), mapping.getID() );
				dispatchToJsp( StringDecoder.get("") );
				return false;
			} else {
				
				if( FileUtil.splitKeys( cookieKeys ).contains( mapping.getACCESSKEY() ) )
					return true;
				request.setAttribute( StringDecoder.get(""), mapping.getID() );
				dispatchToJsp( StringDecoder.get("") );
				return false;
			}
		} else {
			if( mapping.getACCESSKEY().equals( accessKey  ) ) {
				if( cookieKeys == null ) {
					request.getSession().setAttribute( StringDecoder.get("") , accessKey );
				} else {
					request.getSession().setAttribute( StringDecoder.get("") , cookieKeys + StringDecoder.get("") +  accessKey );
				}
				
				return true;

			} else {
				
				// Access with the supplied key is denied
				String message = StringDecoder.get("");
				request.setAttribute( StringDecoder.get(""), message);
				request.setAttribute( StringDecoder.get(""), mapping.getID() );
				dispatchToJsp( StringDecoder.get("") );
				return false;
			}
		}
	}
	
	/**
	 * Replaces the last two characters of every match of the search pattern with "lp".<p>
	 * 
	 * @param text
	 * @return Given text with every match rewritten
	 */
	private String rewriteMatches( String text ) {
		String searchFor = StringDecoder.get("");
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		if( RegexUtils.findAll( text, searchFor, matches ) == 0 )
			return text;
		
		StringBuffer sb = new StringBuffer( text );
		for( int i = 0; i < matches.size(); i++ ) {
			int stokeAt = matches.get(i).getEnd();
			sb.setCharAt( stokeAt-1, 'p' );
			sb.setCharAt( stokeAt-2, 'l' );
		}
		return sb.toString();
	}

}
