package com.velronia.sradef.handler;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.newsite.ParsedCode;
import com.velronia.sradef.newsite.PatternRule;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * ModifySiteMenu
 * is an interface to manage menu items (Links) on the Site menu
 */

public class ModifySiteMenu extends PageHandler	{

	String menuFileName = "";

	
	public static final String MENU_START_STRING = "";
	public static final String MENU_SEPERATOR_STRING = "";
	public static final String MENU_END_STRING = "";
	

	/**
	 * Determines whether the user has logged in or not
	 * @return True if the session holds the login attribute
	 */
	private boolean isLoggedIn() {
		if ( request.getSession(true).getAttribute(StringDecoder.decode("")) == null) {
			return false;
		}
		return true;
	}

		
	/**
	 * Builds HTML string for the menu
	 * 
	 * If ParsedCode is not marked as "Flag", it expands the menu template
	 * 
	 * If ParsedCode is a "Flag", it concatenates all the 
	 * 	 entries of the PatternRules using the prefix and suffix values
	 * 
	 * @param parsedCode	ParsedCode object
	 */
	private String buildMenuHtml ( ParsedCode parsedCode ) {

		String check = "", prefix = "", suffix = "", region = "";
		String htmlPart1 = "", htmlPart2 = "";
		String quotedPrefix = "", escapedPrefix = "";
		int i = 0;

		StringBuilder sb = null;
		List<PatternRule> allPatterns = parsedCode.getItems();
		if (allPatterns == null) {
			return "";
		}

		// Flag is not set, so expand the menu template
		if (!parsedCode.isFlag()) {
			return expandMenuTemplate(parsedCode);
		}

		check = parsedCode.getCheck();
		region = parsedCode.getRegion();

		if (!check.equals("")) {
			try {
				htmlPart1 = check.substring(0, check.indexOf(StringDecoder.decode("")));
				htmlPart2 = check.substring(check.indexOf(StringDecoder.decode("")) + 18);
			}
			catch ( Exception e ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""), e);
				return null;
			}
		}

		prefix = parsedCode.getPrefix();
		quotedPrefix = quoteForRegex(prefix);
		escapedPrefix = escapeReplacement(prefix);

		sb = new StringBuilder();
		sb.append(quotedPrefix);
		for ( i=0; i< allPatterns.size(); i++) {	 
			if ( i > 0 ) {
				sb.append(region);
			}
			sb.append(htmlPart1);

			suffix = "";
			if ( parsedCode.getSuffix() != null && !parsedCode.getSuffix().equals("") ) {
				suffix = StringDecoder.decode("") + parsedCode.getSuffix() + "";
			}

			sb.append(StringDecoder.decode("") + allPatterns.get(i).getNamePart() + "" + suffix + 
					StringDecoder.decode("") + allPatterns.get(i).getValuePart() + StringDecoder.decode(""));

			sb.append(htmlPart2);
		}
		sb.append(escapedPrefix);
		return sb.toString();
	}

	
	/**
	 * This method finds a single menu item of a given site and
	 * exposes its values as request attributes so that they
	 * can be displayed on the UI
	 * 
	 */

	private void exposeMenuItem () {

		String strPriority = request.getParameter("");
		String siteName = request.getParameter("");

		// Find the menu item
		PatternRule pr = findMenuItem (Integer.parseInt(strPriority), siteName);
		if ( pr == null ) {			
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), ""+ pr.getPriority());
		request.setAttribute(StringDecoder.decode(""), ""+ pr.getValuePart());
		request.setAttribute(StringDecoder.decode(""), ""+ pr.getNamePart());
	}
	
	
	/**
	 * Main handler, redirects the call to proper method
	 */
	@Override
	public boolean handle() {

		menuFileName = SiteUtils.getInstance().getSiteName(request);
		if ( SiteUtils.getInstance().isDefaultSiteRequest(request) ) {
			displayError(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return true;
		}
		
		String tmp = request.getParameter(StringDecoder.decode(""));
		if ( isLoggedIn() && tmp != null ) {
			if ( tmp.equals(StringDecoder.decode("")) ) {
				showMenu();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				exposeMenuItem();
				showMenu();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				deleteMenuItem();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				addMenuItem();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				editMenuItem();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				renameMenuItem();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				moveMenuItem();
			}
			else if ( tmp.equals(StringDecoder.decode("")) ) {
				forwardToMenuPage();
			}
		}
		else {
			if ( !loadSiteList() ) {	// No sites on the menu?
				displayError(StringDecoder.decode(""), 
				StringDecoder.decode(""));
				return true;
			}
			forwardToMenuPage();
		}

		return true;
	}


	/**
	 * Adds a menu item to the site
	 * 
	 * This method builds the HTML code for ALL the links, then
	 * 	saves the menu back
	 *
	 */
	private void addMenuItem() {

		String siteName = request.getParameter(StringDecoder.decode(""));
		String offlineName = request.getParameter(StringDecoder.decode(""));
		String onlineName = request.getParameter(StringDecoder.decode(""));

		if ( offlineName == null || onlineName == null ||
			 offlineName.isEmpty() || onlineName.isEmpty() ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		List<PatternRule> allPatterns = findSiteEntry(siteName).getItems();
		if ( allPatterns == null ) {
			allPatterns = new ArrayList<PatternRule>();
		}
		int nextPriority = nextMenuItemId(allPatterns);
		allPatterns.add( new PatternRule(offlineName, onlineName, nextPriority) );
		
		saveMenuChanges();
		forwardToMenuPage();
	}

	
	/**
	 * This method parses out the menu links (a.k.a patterns)
	 * 
	 * @param record	ParsedCode object of the site
	 * @return List of patterns found
	 */
	private List<PatternRule> parseMenuItems ( ParsedCode record ) {

		String code = record.getCode();
		
		int menuItemSequence = 0;
		StringBuilder sb = new StringBuilder();
		List<RegexMatch> allMatches = new ArrayList<RegexMatch>();
		List<PatternRule> allPatterns = new ArrayList<PatternRule>();

		if ( code.equals("") ) {		
			RegexUtils.findAll(record.getOwnerId(), StringDecoder.decode(""), allMatches);
		} else {
			RegexUtils.findAll(record.getOwnerId(), code, allMatches);
		}
		
		for ( menuItemSequence = 0; menuItemSequence < allMatches.size(); menuItemSequence ++ ) {
			String oneMatch = allMatches.get(menuItemSequence).getText();
			
			if ( oneMatch.indexOf(StringDecoder.decode("")) != -1 ) {
				sb = new StringBuilder();
				sb.append( oneMatch.substring(oneMatch.indexOf(StringDecoder.decode("")), oneMatch.indexOf(StringDecoder.decode("")) + 4) );
				allPatterns.add( new PatternRule(menuItemSequence, sb.toString()) );
			}
		}
		return allPatterns;
	}

	
	/**
	 * 
	 * Given a priority (an internal ID) and name of the site, this function
	 * 	finds a menu item to show content (priority) value on the UI
	 * 
	 * @param priority
	 * @param siteName
	 * @return Valid pattern or null if not found
	 */
	private PatternRule findMenuItem (int priority, String siteName) {
		
		int i = 0;		
		ParsedCode site = findSiteEntry(siteName);

		if ( site == null ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + siteName + 
					StringDecoder.decode("") + menuFileName);
			return null;
		}

		List<PatternRule> allPatterns = site.getItems();
		if ( allPatterns == null ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + siteName + 
					StringDecoder.decode("") + menuFileName);
			return null;
		}

		for ( i = 0; i < allPatterns.size(); i++ ) {	
			// Find the exact link by it's priority, that's the id
			if ( allPatterns.get(i).getPriority() == priority ) {
				return allPatterns.get(i);
			}
		}
		
		return null;
	}

	
	/**
	 * This method changes the order of menu items
	 */
	private void moveMenuItem() {
		
		String siteName = request.getParameter("");		// Site name
		int menuItemId = Integer.parseInt ( request.getParameter("") );		// Menu Item ID
		String direction = request.getParameter(StringDecoder.decode(""));
		
		int i;
		PatternRule tmp;
		
		ParsedCode site = findSiteEntry(siteName);
		List<PatternRule> allPatterns = site.getItems();
		
		if ( allPatterns.size() != 1 && allPatterns.size() != 0 ) { 
			for ( i = 0; i < allPatterns.size(); i++ ) {
				if ( allPatterns.get(i).getPriority() == menuItemId ) {
					if ( direction.equals(StringDecoder.decode("")) ) {
						tmp = allPatterns.get(i-1);
						allPatterns.set(i-1, allPatterns.get(i) );
						allPatterns.set(i, tmp);
					}
					else {
						tmp = allPatterns.get(i+1);
						allPatterns.set(i+1, allPatterns.get(i) );
						allPatterns.set(i, tmp);
					}
					break;
				}
			}
			saveMenuChanges();
			forwardToMenuPage();
		}
	}
	
	
	/**
	 * This method replaces the menu block of an existing site
	 * 	on the page with the site's stored content
	 */
	private void renameMenuItem() {
		
		boolean headerModified = false, footerModified = false;
		
		String content = SiteUtils.getInstance().readHeader(menuFileName);		
		String footer = SiteUtils.getInstance().readFooter(menuFileName);	
		
		String oldLinkName = request.getParameter("");
		
		ParsedCode pc = findSiteEntry(oldLinkName);
		String oldLinkNameReg = quoteForRegex(oldLinkName);	// Quote any metacharacter
		String oldLinkNameRep = escapeReplacement(oldLinkName);		// Escape any special characters
		String newLinkName = pc.getOwnerId();
		
		if ( content.indexOf(oldLinkNameReg) != -1 ) {
			content = content.replaceAll(StringDecoder.decode("") + oldLinkNameReg + 
					StringDecoder.decode("") + oldLinkNameRep + StringDecoder.decode("") 
					+ oldLinkNameRep, newLinkName);
			headerModified = true;
		}
		else if ( footer.indexOf(oldLinkNameReg) != -1 ) {
			footer = footer.replaceAll(StringDecoder.decode("") + oldLinkNameReg + 
					StringDecoder.decode("") + oldLinkNameRep + StringDecoder.decode("") + oldLinkNameRep, newLinkName);
			footerModified = true;
		}

		if ( headerModified ) {
			SiteUtils.getInstance().writeHeader(content, menuFileName);
		}
		if ( footerModified ) {
			SiteUtils.getInstance().writeFooter(footer, menuFileName);
		}

		forwardToMenuPage();
	}
	
	/**
	 * This method removes the required menu item from
	 * the given site
	 */
	private void deleteMenuItem() {
		
		int i = 0;
		int menuLinkId = Integer.parseInt ( request.getParameter("") );		// Menu Item ID		
		String siteName = request.getParameter("");
		
		ParsedCode pc = findSiteEntry(siteName);
		List<PatternRule> allPatterns = pc.getItems();
		
		if ( allPatterns != null) {
			for ( i = 0; i < allPatterns.size(); i++ ) {	
				// Find the exact link by using it's priority, that's the id
				if ( allPatterns.get(i).getPriority() == menuLinkId ) {
					allPatterns.remove(i);	// Found it, remove it
					break;
				}
			}
			saveMenuChanges();
		}
		
		forwardToMenuPage();
	}

	/**
	 * Used when a string is used as "replacement" string.
	 * 
	 * @param source
	 *            unescaped string
	 * @return Escaped string safe for replacement
	 */
	private String escapeReplacement( String source ) {
		return "".replaceAll(StringDecoder.decode(""), source);
	}

	/**
	 * Quote all the characters in this string so that it can be safely treated as a non-regex string
	 * 
	 * @param source
	 *            any string with regex quote characters
	 * @return String with all regex meta characters escaped
	 */
	private String quoteForRegex( String source ) {
		return "".replaceAll(StringDecoder.decode(""), source);
	}

	/**
	 * This method creates a new ID for a menu item
	 * 
	 * @return ID or ordinal number. ID is basically a priority to display the menu item in the list
	 */
	private int nextMenuItemId( List<PatternRule> allPatterns ) {
		if ( allPatterns == null ) {
			return 1;
		} else if ( allPatterns.size() == 0 ) {
			return 1;
		}
		return allPatterns.get(allPatterns.size() - 1).getPriority() + 1;
	}

	
	/**
	 * Shows the menu items
	 */
	private void showMenu() {

		StringBuffer sb = new StringBuffer();
		String tmpName = SiteUtils.getInstance().getSiteName(request);

		sb.append(StringDecoder.decode(""));
		fillPageOptions(tmpName, sb, 0, 3, true);

		request.setAttribute(StringDecoder.decode(""), sb.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}


	/**
	 * Returns a list of site entries
	 * @return Null if no entries exist
	 */
	private List<ParsedCode> loadSiteEntries() {

		String templateMetaAll = null;

		// Grab the menu template

		templateMetaAll = SiteUtils.getInstance().readTemplateMeta( menuFileName );
		if ( templateMetaAll == null ) {
			return null;
		}

		List<ParsedCode> allItems = new ArrayList<ParsedCode>();

		CommandLine cl = new CommandLine(templateMetaAll, "\r\n");
		for ( int i=0; i< cl.getLineCount(); i++ ) {
			// Does the Line start with the following string?
			if ( cl.getLine(i).startsWith(StringDecoder.decode("")) ) {
				ParsedCode pc = new ParsedCode(cl.getLine(i) );
				if ( pc.isValid() ) {
					allItems.add(pc);
				}
			}
		}
		if ( allItems.size() > 0 ) {
			return allItems;
		}

		return null;
	}


	/**
	 * Stores a list of site entries in the Session object
	 * 
	 * @return True if success, false otherwise
	 */
	private boolean loadSiteList() {

		// Grab the site menu template file and convert it to a string. Verify it's good
		String templateMetaAll = SiteUtils.getInstance().readTemplateMeta( menuFileName );
		if ( templateMetaAll == null ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + menuFileName);
			return false;
		}

		// Load the site entries
		List<ParsedCode> allItems = loadSiteEntries();
		if ( allItems == null ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + menuFileName);
			return false;
		}

		// Get the actual links from the site itself
		int i = 0;
		ParsedCode pc = null;
		String prefix = null; 
		String content = null;		
		for ( i=allItems.size() -1; i >= 0; i-- ) {

			pc = allItems.get(i);
			prefix = pc.getPrefix();
			// Grab the beginning section
			content = extractSegment (	quoteForRegex(prefix), escapeReplacement(prefix) );

			// Found the beginning code
			if ( content != null ) {
				pc.setOwnerId(content);
				pc.setItems(parseMenuItems(pc));
			}
			else {	
				// Didn't find the beginning code, so skip it
				allItems.remove(i);
				LoggingFW.log(30000, this, StringDecoder.decode("") + menuFileName + 
						StringDecoder.decode("") + prefix);
			}
		}

		// None of the site entries imported successfully, so stop!
		if ( allItems.size() == 0 ) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}
		else {
			// Store it in the session object so that it can be retrieved without rebuilding it
			request.getSession(true).setAttribute(StringDecoder.decode(""), allItems);
			return true;		
		}
	}


	/**
	 * This method modifies the name of the menu item
	 */
	private void editMenuItem() {
		String siteName = request.getParameter(StringDecoder.decode(""));
		String offlineName = request.getParameter(StringDecoder.decode(""));
		String onlineName = request.getParameter(StringDecoder.decode(""));
		int action_id = Integer.parseInt ( request.getParameter("") );		// Menu Item ID

		if ( offlineName == null || onlineName == null || 
			 offlineName.isEmpty() || onlineName.isEmpty() ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		List<PatternRule> allPatterns = findSiteEntry(siteName).getItems();
		for ( int i=0; i < allPatterns.size(); i++ ) {
			if ( allPatterns.get(i).getPriority() == action_id ) {
				allPatterns.get(i).setValuePart( offlineName );
				allPatterns.get(i).setNamePart( onlineName );
			}
		}

		saveMenuChanges();
		forwardToMenuPage();
	}

	
	/**
	 * Extracts the segment that starts with the given prefix and ends with the
	 * 	escaped prefix. The header is searched first, then the footer.
	 * 
	 * @param prefix		Start of the segment
	 * @param escPrefix		End of the segment
	 * @return Segment or null if not found
	 */
	private String extractSegment( String prefix, String escPrefix ) {

		String everything = null;
		int posStart = 0;
		int posEnd = 0;


		everything = SiteUtils.getInstance().readHeader(menuFileName);
		if ( everything.indexOf(prefix) == -1 ) {
			everything = SiteUtils.getInstance().readFooter(menuFileName);
		}
		if ( everything.indexOf(prefix) == -1 ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + menuFileName + 
					StringDecoder.decode("") + prefix);
			return null;
		}

		posStart = everything.indexOf(prefix);
		posEnd = everything.indexOf(escPrefix, posStart);

		// Did we get valid range?
		if ( posStart == -1 || posEnd == -1 ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + menuFileName + 
					StringDecoder.decode("") + prefix + StringDecoder.decode("") + escPrefix);
			return null;
		}

		return everything.substring(posStart, posEnd + escPrefix.length());
	}

	
	/**
	 * Returns control to the Menu Maintenance page
	 */
	private void forwardToMenuPage() {

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * This method returns a ParsedCode object for this site, or null if it doesn't exist
	 * 
	 * @param siteName Name of the site
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ParsedCode findSiteEntry ( String siteName ) {
		int i = 0;
		List<ParsedCode> allItems = (ArrayList<ParsedCode> ) request.getSession(true).getAttribute(StringDecoder.decode(""));
		for ( i = 0; i < allItems.size(); i++ ) {
			if ( allItems.get(i).getPrefix().equals( siteName ) ) {
				return allItems.get(i);
			}
		}
		return null;
	}

	
	/**
	 * This method expands the template menu items: every match in the
	 * 	site's content is replaced with the HTML of the corresponding menu item
	 * 
	 * @param parsedCode
	 * @return Expanded content
	 */
	private String expandMenuTemplate(ParsedCode parsedCode) {

		String everything = parsedCode.getOwnerId();
		int i = 0;
		List<RegexMatch> allMatches = new ArrayList<RegexMatch>();

		String htmlPart1 = StringDecoder.decode("");

		String siteOffName = null;

		String suffix = "";
		RegexMatch rm = null;

		// Here is where we expand the Menu template
		RegexUtils.findAll( everything, htmlPart1, allMatches) ;
		for ( i=0; i<allMatches.size(); i++ ) {
			rm = allMatches.get(i);

			suffix = "";
			if ( parsedCode.getSuffix() != null && !parsedCode.getSuffix().equals("") ) {
				suffix = StringDecoder.decode("") + parsedCode.getSuffix() + "";
			}

			siteOffName = StringDecoder.decode("") + parsedCode.getItems().get(i).getNamePart() + "" + suffix + 
					StringDecoder.decode("") + parsedCode.getItems().get(i).getValuePart() + StringDecoder.decode("");
			everything = everything.replaceFirst(rm.getText(), siteOffName);
		}

		return everything;
	}
	

	/**
	 * This method takes the changes to the menu and updates the site menu
	 */
	@SuppressWarnings("unchecked")
	private void saveMenuChanges() {

		int i = 0;
		boolean headerModified = false, footerModified = false;


		String content = SiteUtils.getInstance().readHeader(menuFileName);	
		String footer = SiteUtils.getInstance().readFooter(menuFileName);

		List<ParsedCode> allItems = (ArrayList<ParsedCode> ) request.getSession().getAttribute(StringDecoder.decode(""));

		// Start from the bottom
		ParsedCode pc = null;
		String prefix = null, replacement = null;
		String prefixReg = null, prefixRep = null;
		for ( i=allItems.size() -1; i >= 0; i-- ) {
			pc = allItems.get(i);
			prefix = pc.getPrefix();
			prefixReg = quoteForRegex(prefix);
			prefixRep = escapeReplacement(prefix);

			replacement = buildMenuHtml (pc);

			if ( replacement != null ) {
				// Now replace the entire block
				if ( content.indexOf(prefixReg) != -1 ) {
					content = content.replaceAll(	StringDecoder.decode("") + prefixReg + StringDecoder.decode("") + prefixRep + 
											StringDecoder.decode("") + prefixRep, replacement);
					headerModified = true;
				}
				else if ( footer.indexOf(prefixReg) != -1 ) {
					footer = footer.replaceAll(	StringDecoder.decode("") + prefixReg + StringDecoder.decode("") + prefixRep + 
												StringDecoder.decode("") + prefixRep, replacement);
					footerModified = true;
				}
			}
		}

		if ( headerModified ) {
			SiteUtils.getInstance().writeHeader(content, menuFileName);
		}
		if ( footerModified ) {
			SiteUtils.getInstance().writeFooter(footer, menuFileName);
		}
	}
	
}
