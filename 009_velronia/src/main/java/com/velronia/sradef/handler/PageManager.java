/*
 * Creates, edits and loads pages, each stored as an ExMAPPING row plus separately saved body
 * content. handle dispatches on pType: none shows an empty form with category options, newSave
 * runs createNewPage, existingSave updates a row and its content, and modify loads a row into the
 * same form. Successful saves pass control to the worker's viewPage operation, and failed
 * validation shows the form again with the submitted values. The save paths also record the last
 * selected editor tab in AppConfig. saveNewPage is a separate static insert path that writes the
 * body through PageRenderer.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryOptionBuilder;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentLoader;
import com.velronia.sradef.util.PageRenderer;

import java.sql.Connection;
import java.sql.SQLException;

public class PageManager extends WorkerHandler {

	/**
	 * Saves the new page to the database and returns the new id. The returned value is
	 * -1 in case of failure 
	 */
	public static int saveNewPage(Connection con, String siteName, String subject, String description,
			String keyword, String content, String categoryId, String shortName, int parentId) {

		ExMAPPING newPage = new ExMAPPING(con);

		newPage.setSUBJECT(subject);
		newPage.setKEYWORD(keyword);
		newPage.setDESCRIPTION(description);
		// new Integer(categoryId) throws NumberFormatException for a null or non-numeric id, and
		// that exception leaves this method instead of producing -1.
		newPage.setCATID(new Integer(categoryId));
		newPage.setSHORTNAME(shortName);
		newPage.setPARENTID(new Integer(parentId));

		// In host-based mode a non-empty siteName is stored, while null or empty becomes null; in
		// any other mode the site name is null.
		if (StaticConfig.getInstance().isHostBased()){
			if (siteName == null || siteName.length()==0){
				newPage.setSITENAME(null);
			}
			else{
				newPage.setSITENAME(siteName);
			}
		}
		else{
			newPage.setSITENAME(null);
		}
		
		if (!newPage.insert()) {
			// Meaning that insert failed
			return -1;
		}

		// The id exists only after a successful insert, so the versioned content file is written
		// after the row and keyed by that id and siteName.
		int pageId = newPage.getID();
		
		// Write the file
		PageRenderer r = new PageRenderer();
		r.writeVersionedFile(pageId, content, siteName);
		
		return pageId;
	}

	/**
	 * Returns a short name that no ExMAPPING row uses yet. A given name is normalised, and an
	 * empty one is derived from the title. For example, "The quick brown foxes jumped" yields
	 * "quickbrownfoxes": the scan stops after a third word longer than three characters. "My big
	 * page" has only one such word and falls back to the whole normalised title.
	 */
	private String generateShortName(String shortName, String fallBackName ) {
		if( shortName == null ) {
			shortName = "";
		}
		// Make sure we don't have more than one white spaces around
		shortName = TGlob.removeExtraWhiteSpaces(shortName, true);
		
		if( shortName.length() == 0 ) {
			// We need to generate the short name. We can derive this 
			// from the title. We will specify that the shortname comes
			// from it only if the subject has at least 2 words that are
			// atleast 4 characters long. Otherwise we will use the
			// complete title
			String title = TGlob.removeExtraWhiteSpaces(fallBackName );
			TokenHolder tl = new TokenHolder( title, " ");
			
			int goodWords = 0;
			StringBuffer triggerWord = new StringBuffer(); 
			
			// A one-word title skips the scan, so goodWords stays 0 and the whole title is used.
			if( tl.getTokenCount() > 1 ) {
				for( int i = 0; i < tl.getTokenCount(); i++ ) {
					if( tl.getTokenAt(i).length() > 3 ) {
						goodWords++;
						triggerWord.append(tl.getTokenAt(i));
					}
					
					if( goodWords > 2 ) {
						break;
					}
				}
			}
			
			if( goodWords >= 2 ) {
				shortName = triggerWord.toString();
			} else {
				shortName = TGlob.removeExtraWhiteSpaces( title, true );
			}
		}
		
		// Now ensure that short name is unique
		String tempName = shortName;
		// Suffixes are always appended to the base name: if "news" is taken, "news1" is tried,
		// then "news2", and so on.
		int suffix = 1;
		while( true ) {
			ExMAPPING ex = new ExMAPPING(dbConnection);
			try {
				if( ex.fetchByShortName(tempName, null) ) {
					tempName = shortName + suffix++;
				} else {
					break;
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e );
			}
		}
		return tempName;
	}

	@Override
	public boolean handle() {
		String pType = request.getParameter( "pType" );
		
		if (pType == null) {
			// Probably a new page request. Send the data
			CategoryOptionBuilder cob = new CategoryOptionBuilder( dbConnection );
			request.setAttribute( "categoryOptions", cob.buildOptions() );
			dispatchToJsp( "CreateNewPage.jsp" );
			return true;
		} else if( pType.equals( "newSave" ) ) {
			// A new page needs to be added
			createNewPage();
			// createNewPage's boolean result is not used; the tab is saved either way.
			saveLastSelectedTab();
			return true;
			
		} else if( pType.equals( "existingSave" ) ) {
			// An existing page will be re-written
			PageManager me = this;
			String pageId = me.request.getParameter("pageId");
			
			int pageIdInt;
			try {
				// A missing or non-numeric pageId ends the save with an error page before any form
				// validation.
				pageIdInt = Integer.parseInt(pageId);
			} catch( NumberFormatException nfx ) {
				me.displayError( "Unable to save", "Invalid page id provided" );
				saveLastSelectedTab();
				return true;
			}
			
			String subject = me.request.getParameter("txt_subject");
			String shortName = me.request.getParameter("shortName");
			// Let's validate the form data
			if( me.validatePageInput( subject, shortName )) {
				
				ExMAPPING ex = new ExMAPPING(me.dbConnection);
				try {
					ex.fetchByPk(new Integer(pageIdInt));
					ex.setSUBJECT(subject);
					
					// The name is regenerated only when it changed. An unchanged name would
					// otherwise be found on this very page by the uniqueness check and get a
					// suffix.
					if (!ex.getSHORTNAME().equals(shortName)) {
						String generatedShortName = me.generateShortName(shortName, subject);
						ex.setSHORTNAME(generatedShortName);
					}

					ex.setKEYWORD(me.request.getParameter("txt_metaKeywords"));
					ex.setDESCRIPTION(me.request.getParameter("txt_metaDescription"));
					// sel_category must parse as an integer; a NumberFormatException from parseInt
					// is not caught by the SQLException handler below.
					ex.setCATID(Integer.valueOf(Integer.parseInt(me.request.getParameter("sel_category"))));
					// post writes the updated row, and the body content is saved afterwards
					// through PageContentLoader.
					ex.post();
					
					String content = me.request.getParameter("actualBodyText");
					PageContentLoader loader = new PageContentLoader( me.dbConnection );
					loader.savePage( pageIdInt, content );
					
					// Display the page
					me.request.setAttribute( "pageId", pageId );
					// Control passes to the worker's viewPage operation, with the page id set as a
					// request attribute.
					me.worker.processRequest( "viewPage", me.request, me.response );
				} catch (SQLException e) {
					LoggingFW.log(40000, me, "Error occured while retrieving page details for id" + pageIdInt, e );
					me.displayError( "Unable to save", "Internal server error. Refer to log files for details." );
				}
			} 
			// This is reached after success, after an SQL failure and after failed validation, so
			// the tab is saved in all three cases.
			saveLastSelectedTab();
			return true;
		} else if( pType.equals( "modify" )) {
			// Send the contents of the existing page to modify it further
			PageManager me = this;
			String pageId = me.request.getParameter("pageId");
			
			int pageIdInt;
			try {
				pageIdInt = Integer.parseInt(pageId);
			} catch( NumberFormatException nfx ) {
				me.displayError( "Unable to save", "Invalid page id provided" );
				return true;
			}
			
			// Get the details on the page
			ExMAPPING exMapping = new ExMAPPING(me.dbConnection);
			
			try {
				exMapping.fetchByPk(new Integer( pageIdInt));
			} catch( NumberFormatException nfx ) {
				LoggingFW.log(40000, me, "Invalid PAge ID found", nfx );
				return true;
			} catch (SQLException e) {
				LoggingFW.log(40000, me, "Error occured while retrieving page details for id" + pageIdInt, e );
				return true;
			}
			
			// Send the data back to the user
			PageContentLoader pageLoader = new PageContentLoader( me.dbConnection );
			// The form is filled from the stored row and its content, with the stored category
			// preselected in the options.
			me.request.setAttribute( "id", new Integer(pageIdInt).toString() );
			me.request.setAttribute( "subject", exMapping.getSUBJECT() );
			me.request.setAttribute( "keywords", exMapping.getKEYWORD() );
			me.request.setAttribute( "description", exMapping.getDESCRIPTION() );
			me.request.setAttribute( "shortName", exMapping.getSHORTNAME() );
			// This reads back the tab value that saveLastSelectedTab stored in AppConfig.
			me.request.setAttribute( "lastSelectedTab", AppConfig.getInstance().getStringValue("lastSelectedTab"));
			String content;
			content = pageLoader.getPageContent( exMapping, false);
			content = TGlob.fixHtmlString(content);
			me.request.setAttribute( "content", content );
			CategoryOptionBuilder cob = new CategoryOptionBuilder( me.dbConnection );
			me.request.setAttribute( "categoryOptions", cob.buildOptions(exMapping.getCATID().intValue()));
			me.dispatchToJsp( "CreateNewPage.jsp" );
		} else {
			// Any other pType value gets a generic error page.
			displayError("Error", "Internal server error" );
			return true;
		}
		return true;
	}
	
	/**
	 * A missing tab or the value -1 leaves the stored setting unchanged. Any other value is
	 * written to AppConfig, and a rejected value is only logged.
	 */
	private void saveLastSelectedTab() {
		String tab = request.getParameter("lastSelectedTab" );
		if( tab == null || tab.equals( "-1" ) ) {
			// Do nothing
			return;
		}

		try {
			AppConfig.getInstance().setConfigValue("lastSelectedTab", tab );
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
	}

	/**
	 * Validates the input, derives a unique short name, inserts the row, saves the body and hands
	 * over to viewPage. It returns true on success and when validation fails, because the form has
	 * already been shown then. It returns false on any exception, after setting the message and
	 * content attributes without dispatching.
	 */
	private boolean createNewPage() {
		String subject = request.getParameter( "txt_subject" );
		String metaDescription = request.getParameter( "txt_metaDescription");
		String metaKeywords = request.getParameter( "txt_metaKeywords" );
		String content = request.getParameter("actualBodyText" );
		String category = request.getParameter( "sel_category" );
		String shortName = request.getParameter( "shortName" );
		
		if( !validatePageInput( subject, shortName ) ) {
			return true;
		}
		
		String generatedShortName = generateShortName(shortName, subject);
		
		ExMAPPING ex = new ExMAPPING( dbConnection );
		
		try {
			ex.setSUBJECT( subject );
			ex.setKEYWORD( metaKeywords );
			ex.setDESCRIPTION( metaDescription );
			// new Integer(category) throws for a missing or non-numeric category, which the catch
			// below handles along with other failures.
			ex.setCATID( new Integer( category ) );
			ex.setSHORTNAME(generatedShortName);
			ex.insert();
			// The id read after insert becomes the key for the saved body content and the pageId
			// attribute.
			int pageId = ex.getID();

			// Now write the page content
			PageContentLoader loader = new PageContentLoader( dbConnection );
			loader.savePage( pageId, content );
			request.setAttribute( "pageId", "" + pageId );
			worker.processRequest("viewPage", request, response);

			return true;

		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to create new page", e );
			request.setAttribute( "message", "Unable to create content folder" );
			request.setAttribute( "content", content );
			return false;
		}
	}
	
	/**
	 * Checks that the subject and the body are non-blank. On failure it shows CreateNewPage.jsp
	 * again with every submitted field and an HTML error message, then returns false, so callers
	 * must not dispatch again. shortName is only passed through to the form.
	 */
	private boolean validatePageInput( String subject, String shortName ) {
		String metaDescription = request.getParameter( "txt_metaDescription");
		String metaKeywords = request.getParameter( "txt_metaKeywords" );
		String content = request.getParameter("actualBodyText" );
		String category = request.getParameter( "sel_category" );
		String pageId = request.getParameter("pageId");
		
		if( subject == null || subject.trim().length() == 0 ) {
			setFormAttributes( subject, shortName, metaDescription, metaKeywords, content, category, pageId );
			request.setAttribute( "message", "<h2>Error</h2>Title of the page is a mandatory field and cannot be left blank." );
			dispatchToJsp( "CreateNewPage.jsp" );
			return false;
		} else if( content == null || content.trim().length() == 0 ) {
			// Page body has to have something
			setFormAttributes( subject, shortName, metaDescription, metaKeywords, content, category, pageId );
			request.setAttribute( "message", "<h2>Error</h2>Page body is empty. Please type some body for this page." );
			dispatchToJsp( "CreateNewPage.jsp" );
			return false;
		}
		return true;
	}
	
	private void setFormAttributes( String subject, String shortName, String metaDescription, String metaKeywords, String content, String category, String pageId ) {
		request.setAttribute("id", pageId );
		request.setAttribute( "subject", subject );
		request.setAttribute( "keywords", metaKeywords );
		request.setAttribute( "description", metaDescription );
		request.setAttribute( "shortName", shortName );
		request.setAttribute( "content", content );
		CategoryOptionBuilder cob = new CategoryOptionBuilder( dbConnection );
		// A missing or non-numeric sel_category makes parseInt throw here, before the form is
		// shown.
		request.setAttribute( "categoryOptions", cob.buildOptions(Integer.parseInt(category)));
	}
}
