package com.velronia.sradef.handler;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.menu.ParsedName;
import com.velronia.sradef.menu.ProfileCode;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class ModifySiteMenu  extends ServletHelperBase {

	String menuKey = "";

    /** Marks the end of the menu area */
    public static final String MENU_END_STRING 			= "";

    /** Separates the items in the menu */
    public static final String MENU_SEPERATOR_STRING 	= "";

    /** Marks the start of the menu area */
    public static final String MENU_START_STRING 		= "";

    /**
     * Adds a new item to the selected menu and saves the menu.
     */
	private void addMenuItem() {

		String type        	= request.getParameter(StringDecoder.decode(""));
		String itemName    	= request.getParameter(StringDecoder.decode(""));
		String fileName    	= request.getParameter(StringDecoder.decode(""));

		if(	itemName 	== null || fileName == null ||  
			itemName.isEmpty() == true || fileName.isEmpty() == true
		){
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			
			return;
		}
		
		ProfileCode selected = findSessionEntry(type);
		List<ParsedName> items = selected.getEntries(); 

		if( items == null ){
			items = new ArrayList<ParsedName>();
		}

		int nextItemId = nextItemId(items);
    	ParsedName parsed = new ParsedName(itemName, fileName, nextItemId);
    	items.add(parsed);

    	this.saveMenuChanges();
    	forwardToMenuView();
	}

	/**
	 * Replaces the stored menu block of the selected menu with the menu's current contents.
	 */
	private void updateItemLinks() {

		boolean headerChanged 	= false;
		boolean footerChanged 	= false;

		String headerFileContents 	= SiteManager.getInstance().readHeader(menuKey);
		String footerFileContents 	= SiteManager.getInstance().readFooter(menuKey);

		String type = request.getParameter("");
		ProfileCode selected = findSessionEntry(type);

		String beforeReplace = quoteForPattern(type);
		String afterReplace  = quoteForReplacement(type);
		String menuContents  = selected.getMode();

		if( headerFileContents.indexOf(beforeReplace) != -1 ){
			headerFileContents = headerFileContents.replaceAll(StringDecoder.decode("") + beforeReplace + StringDecoder.decode("") + afterReplace + StringDecoder.decode("") + afterReplace, menuContents);
			headerChanged = true;
		}else if( footerFileContents.indexOf(beforeReplace) != -1 ){
			footerFileContents = footerFileContents.replaceAll(StringDecoder.decode("") + beforeReplace + StringDecoder.decode("") + afterReplace + StringDecoder.decode("") + afterReplace, menuContents);
			footerChanged = true;
		}

		if( headerChanged ){
			SiteManager.getInstance().writeHeader(headerFileContents, menuKey);
		}
		if( footerChanged ){
			SiteManager.getInstance().writeFooter(footerFileContents, menuKey);
		}

		forwardToMenuView();
	}

	private boolean isSessionActive(){
		HttpSession session = request.getSession(true);
		Object entries = session.getAttribute(StringDecoder.decode(""));
		if( entries == null ){
			return false;
		}
		return true;
	}
    
    /**
     * Builds the end marker of the given menu type.
     */
    private String quoteForReplacement( String in ){
    	String ret = "".replaceAll(StringDecoder.decode(""), in);
    	return(ret);
    }
    
    /**
     * Changes the item with the posted count and saves the menu.
     */
	private void editMenuItem() {

		String type        	= request.getParameter(StringDecoder.decode(""));
		String itemName    	= request.getParameter(StringDecoder.decode(""));
		String fileName  	= request.getParameter(StringDecoder.decode(""));
		int count 			= Integer.parseInt(request.getParameter(""));


		if(	itemName 	== null || fileName == null ||   
			itemName.isEmpty() == true || fileName.isEmpty() == true
		){

			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			
			return;
		}
		
		ProfileCode selected = findSessionEntry(type);
		List<ParsedName> entries = selected.getEntries(); 

		for(int i = 0 ; i < entries.size() ; i++ ){
			if( entries.get(i).getCount() == count){
				entries.get(i).setPath(itemName);
				entries.get(i).setTitle(fileName);
			}
		}		

    	this.saveMenuChanges();
    	forwardToMenuView();
	}

	/**
	 * Parses the menu items out of the contents of the passed in menu.
	 * @param selected The menu whose contents are parsed
	 * @return The List of menu items found.  
	 */
	private List<ParsedName> loadMenuItems(ProfileCode selected ){
		String start = selected.getCategory();
		
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		List<ParsedName> fileEntries = new ArrayList<ParsedName>();
		
		if( start.equals("") ){
			RegexUtils.findAll(selected.getMode(), StringDecoder.decode(""), matches);
		}else{
			RegexUtils.findAll(selected.getMode(), start, matches);			
		}
		
		for(int i = 0 ; i < matches.size() ; i ++ ){
			
			String locateItem = matches.get(i).getText();
			int HTML_LOC = locateItem.indexOf(StringDecoder.decode(""));
			
			if( HTML_LOC != -1 ){
				
				locateItem = locateItem.substring(locateItem.indexOf(StringDecoder.decode("")), locateItem.indexOf(StringDecoder.decode("")) + 4);
				ParsedName parsed = new ParsedName(i, locateItem );
				fileEntries.add(parsed);			
			}
		}
		return(fileEntries);
	}
	
	/**
	 * Returns the part of the header or footer from the start marker up to and including the end marker.
	 * @param startMarker
	 * @param endMarker
	 * @return the found part, or null if it is not found
	 */
    private String extractBetween( String startMarker, String endMarker ){

    	String template = null;
    	if( (template = SiteManager.getInstance().readHeader(menuKey)).indexOf(startMarker) == -1){
    		template = SiteManager.getInstance().readFooter(menuKey);
    	}
    	
    	if( template.indexOf(startMarker) == -1 ){
			LoggingFW.log(30000, this, StringDecoder.decode("")+menuKey+StringDecoder.decode("") + startMarker );
        	return(null);
    	}

    	int startIndex 	= template.indexOf(startMarker); 
    	int endIndex	= template.indexOf(endMarker, startIndex) + endMarker.length() ;

    	if( startIndex == -1 || endIndex ==  -1 ){
    		LoggingFW.log(30000, this, StringDecoder.decode("")+menuKey+StringDecoder.decode("") + startMarker + StringDecoder.decode("") + endMarker );
    		return(null);
    	}
    	
    	return( template.substring(startIndex, endIndex));
    }
	
    
    /**
     * Finds the item with the given count in the menu of the given type.
     * @param count
     * @param type
     * @return the item, or null if it is not found
     */
    private ParsedName findMenuItem(int count, String type ){
		ProfileCode selected = findSessionEntry(type);
		
		if( selected == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("")+type+StringDecoder.decode("") + menuKey );
    		return(null);
		}
		
		List<ParsedName> entries = selected.getEntries();
		if( 	entries == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("")+type+StringDecoder.decode("") + menuKey );
    		return(null);
		}
			
		for(int i = 0 ; i < entries.size() ; i++ ){
			if( entries.get(i).getCount() == count ){
				return(entries.get(i));
			}
		}
		
		return( null );	
    }
    
    /**
     * This method applies the item templates of the passed in single profile code and 
     * returns the results as a String. The caller can then use this String to replace 
     * the original String in the template file. 
     * @param selected
     * @return
     */
    private String applyItemTemplates( ProfileCode selected ){
		String source = selected.getMode();

		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		RegexUtils.findAll(source, StringDecoder.decode(""), matches);
		
		for(int i = 0 ; i < matches.size() ; i ++ ){
			String original 	= matches.get(i).getText();
			String regionText 	= "";
			
			if( selected.getRegion() != null && !selected.getRegion().equals(""))
				regionText = StringDecoder.decode("") + selected.getRegion() + "";
			
			String itemText 	= selected.getEntries().get(i).getTitle();
			String itemFile 	= selected.getEntries().get(i).getPath();

			String newString 	= StringDecoder.decode("") + itemText + "" +
					regionText +  
					StringDecoder.decode("") + itemFile + StringDecoder.decode("");

			source = source.replaceFirst(original, newString);			
		}

    	return(source);
    }

	
    private void showMenuPage(){
    	
    	StringBuffer fileOptions = new StringBuffer();

    	String fileName = SiteManager.getInstance().getSiteName(request);

		fileOptions.append(StringDecoder.decode("")); 
		fillPageOptions(fileName, fileOptions, 0, 3, true );
    	
    	request.setAttribute( StringDecoder.decode(""),	fileOptions.toString());
       	dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * This method renders the menu and returns its contents as a String.
     * @param selected The menu to render
     * @return the rendered menu, or null if its item template can not be split
     */
    private String renderMenuSection( ProfileCode selected ){
    	
		String startStr 	= "";
		String endStr 		= "";
		String itemSep  	= "";
		
		List<ParsedName> entries = selected.getEntries();
		
		if( entries == null ){
			return("");
		}
		
		if( selected.isSecure() == false ){
			return(applyItemTemplates(selected));
		}

		String contents = selected.getHost();
		itemSep = selected.getOwner();
		
		if( !contents.equals("") ){
			try{
				startStr = contents.substring(0, contents.indexOf(StringDecoder.decode("")));
				endStr = contents.substring(contents.indexOf(StringDecoder.decode("")) + 18);
			}catch(Exception e){
				LoggingFW.log(40000,  this,  StringDecoder.decode(""), e);
				return(null);
			}
		}

		String menuStart	= selected.getType();

		StringBuilder builder = new StringBuilder( quoteForPattern(menuStart)	);

		String newString = "";

		// Break up the menu into pieces. 
		for(int i = 0 ; i < entries.size() ; i++ ){
			if( i > 0 ){
				builder.append(itemSep); 
			}

			builder.append(startStr);

			String regionText = "";
			if( selected.getRegion() != null && !selected.getRegion().equals(""))
				regionText = StringDecoder.decode("") + selected.getRegion() + "";

			newString =  StringDecoder.decode("") + entries.get(i).getTitle() + "" +
					regionText +
					StringDecoder.decode("") + entries.get(i).getPath() + 
					StringDecoder.decode("");

			builder.append(newString);
			builder.append(endStr);
		}
		
		builder.append(quoteForReplacement(menuStart));

		return(builder.toString());
    }
    
    /**
     * This method looks for the passed in type in the user's session. 
     * @param menuType
     * @return
     */
    private ProfileCode findSessionEntry( String menuType ){

		HttpSession session = request.getSession(true);
		ArrayList<ProfileCode> entries = (ArrayList<ProfileCode>)session.getAttribute(StringDecoder.decode(""));
		
		for(int i = 0 ; i < entries.size() ; i++ ){
			if( entries.get(i).getType().equals(menuType) ){
				return(entries.get(i));
			}
		}
		
		return(null);
    }
    
    /**
     * Returns the count following the last item's count, or 1 for no items.
     * @param entries
     */
    private int nextItemId( List<ParsedName> entries ){

		if( entries == null )
			return(1);
    	
    	if( entries.size() == 0 ) 
    		return(1);
    	
    	return(1 + entries.get(entries.size()-1).getCount());
    }

    
    /**
     * Reads the menus of the site and stores them in the session.
     * @return false if no menu could be loaded
     */
    private boolean loadSessionMenu(){
    	
		if( SiteManager.getInstance().readTemplateMeta(menuKey) == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + menuKey );
    		return(false);
    	}
    	
    	List<ProfileCode> entries = null;
		
    	if( (entries = readMenuItems())  == null ){
    		LoggingFW.log(30000, this, StringDecoder.decode("") + menuKey );
        	return(false);
    	}
    	
    	
		String type;
		String contents;

    	for( int i = entries.size()-1 ; i >=0 ; i -- ){
    		// Load the contents of each menu from the header or footer
    		type = entries.get(i).getType();
    		contents = extractBetween( quoteForPattern(type), quoteForReplacement(type));

    		if( contents != null ){
    			entries.get(i).setMode(contents);
    			entries.get(i).setEntries(loadMenuItems(entries.get(i)));
    		}else{
    			entries.remove(i);
    			LoggingFW.log(30000, this, StringDecoder.decode("") + menuKey + StringDecoder.decode("") + type);
    		}
    	}
    	
    	if( entries.size() == 0 ){
    		LoggingFW.log(30000, this, StringDecoder.decode(""));
        	return(false);
    	}
    	
    	HttpSession session = request.getSession(true);
    	session.setAttribute(StringDecoder.decode(""), entries);
    	
    	return(true);
    }
    
    private void forwardToMenuView(){
    	
		request.setAttribute(StringDecoder.decode(""), 				StringDecoder.decode(""));
        dispatchToJsp(StringDecoder.decode(""));    	
    }

    /**
     * Builds the start marker of the given menu type.
     */
    private String quoteForPattern( String in ){
    	String ret = "".replaceAll(StringDecoder.decode(""), in);
    	return(ret);
    }
    
    
	@Override
	public boolean handle() {
		
		menuKey = SiteManager.getInstance().getSiteName(request);

		if( SiteManager.getInstance().isDefaultSite2(request)){
			this.displayError(
					StringDecoder.decode(""),
					
					StringDecoder.decode(""));
        	return(true);
		}

		
		String action	= request.getParameter(StringDecoder.decode(""));

		// Without a menu in the session or an action, load the menu and show it
		if( !isSessionActive() || action == null ){
			if( !loadSessionMenu() ){

				this.displayError(StringDecoder.decode(""), 
						
						StringDecoder.decode(""));

				return(true);
			}

			forwardToMenuView();
			return(true);
		}

		if( action.equals(StringDecoder.decode(""))){
			showMenuPage();
		} else if( action.equals(StringDecoder.decode(""))){
			loadItemForEdit();
			showMenuPage();
		} else if( action.equals(StringDecoder.decode(""))){
			deleteItem();
		} else if( action.equals(StringDecoder.decode(""))){
			addMenuItem();
		} else if( action.equals(StringDecoder.decode(""))) { 
			editMenuItem();
		} else if( action.equals(StringDecoder.decode(""))) {
			this.updateItemLinks();
		} else if( action.equals(StringDecoder.decode(""))){
			moveItem();
		} else if( action.equals(StringDecoder.decode(""))){
			forwardToMenuView();
		}
		
		return(true);
	}
	
	/**
	 * Reads the menu definitions of the site. Only valid definitions are returned. 
	 * @return the menus, or null if there are none
	 */
	private List<ProfileCode> readMenuItems(){
		
		List<ProfileCode> allMenuEntries 	= new ArrayList<ProfileCode>();

		String menuFileContents = SiteManager.getInstance().readTemplateMeta(menuKey);
		if( menuFileContents == null ){
			return(null);
		}
			
		
		String line;
		ProfileCode entry;

		TokenHolder parser = new TokenHolder(menuFileContents, "\r\n");
		
		// Fill up entries
		for(int i = 0 ; i < parser.size() ; i ++ ){
			
			line = parser.get(i);
			if( line.startsWith(StringDecoder.decode(""))){
				entry = new ProfileCode( parser.get(i)); 
				if( entry.isValid() ){
					allMenuEntries.add(entry);	
				}
			}
		}

		if( allMenuEntries.size() > 0 ){
			return(allMenuEntries);
		}
		
		return(null);
	}
	
	private void loadItemForEdit(){
		
		String count 	= request.getParameter("");
		String type 	= request.getParameter("");
		
		ParsedName item = findMenuItem(Integer.parseInt(count), type);
		
		if( item == null ){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
    		return;
		}

		request.setAttribute( StringDecoder.decode(""), 	"" + item.getCount());
		request.setAttribute( StringDecoder.decode(""), 	"" + item.getPath());
		request.setAttribute( StringDecoder.decode(""), 	"" + item.getTitle());		

	}
    

    /**
     * Swaps the item with the posted count with its predecessor or successor.
     */
    private void moveItem(){
    	String type = request.getParameter("");
    	int firstCount = Integer.parseInt(request.getParameter(""));
    	String direction= request.getParameter(StringDecoder.decode(""));

		ProfileCode selected = findSessionEntry(type);
		List<ParsedName> entries = selected.getEntries(); 
    	
    	if( entries.size() == 0 || entries.size() == 1  ){
    		return;
    	}
    	
    	for(int i = 0 ; i < entries.size() ; i++ ){
    		if( entries.get(i).getCount() == firstCount ){
    			ParsedName temp;
    			if( direction.equals(StringDecoder.decode("")) ){
    				// Swap with predecessor here. 
    				temp = entries.get(i-1);
    				entries.set(i-1, entries.get(i));
    				entries.set(i, temp);
    				break;
    			}else {
    				// Swap with next item here. 
    				temp = entries.get(i+1);
    				entries.set(i+1, entries.get(i));
    				entries.set(i, temp);
    				break;
    			}
    		}
    	}
    	
    	saveMenuChanges();
    	
    	forwardToMenuView();
    }
    
    
    /**
     * Renders all menus of the session into the header and footer and saves the changed ones.
     */
    private void saveMenuChanges(){
    	
		boolean headerChanged 	= false;
		boolean footerChanged 	= false;
		
		String beforeReplace;
		String afterReplace;
		String menuContents;

		String headerFileContents 	= SiteManager.getInstance().readHeader(menuKey);
		String footerFileContents 	= SiteManager.getInstance().readFooter(menuKey);

		HttpSession session = request.getSession();
		ArrayList<ProfileCode> items = (ArrayList<ProfileCode>)session.getAttribute(StringDecoder.decode(""));
		
		// Copy the changed menu contents over and then save
		for(int i = items.size() - 1 ; i >= 0 ; i -- ){

			ProfileCode code = items.get(i);

			beforeReplace = code.getType();
			afterReplace  = beforeReplace;

			beforeReplace = quoteForPattern(beforeReplace);
			afterReplace  = quoteForReplacement(afterReplace);

			if( (menuContents = renderMenuSection(code)) == null ){
				// Do NOT replace the menu, if the new contents returned from above method 
				// is NULL.
				continue;
			}
			
			if( headerFileContents.indexOf(beforeReplace) != -1 ){
				headerChanged = true;
				headerFileContents = headerFileContents.replaceAll(StringDecoder.decode("") + beforeReplace + StringDecoder.decode("") + afterReplace + StringDecoder.decode("") + afterReplace, menuContents);
			}else if( footerFileContents.indexOf(beforeReplace) != -1 ){
				footerChanged = true;
				footerFileContents = footerFileContents.replaceAll(StringDecoder.decode("") + beforeReplace + StringDecoder.decode("") + afterReplace + StringDecoder.decode("") + afterReplace, menuContents);
			}
		}
		
		if( headerChanged ){
			SiteManager.getInstance().writeHeader(headerFileContents, menuKey);
		}
		if( footerChanged ){
			SiteManager.getInstance().writeFooter(footerFileContents, menuKey);
		}

    }
    
    /**
     * Removes the item with the posted count and saves the menu.
     */
    private void deleteItem(){
		int count 			= Integer.parseInt(request.getParameter(""));
    	String type = request.getParameter("");

    	
		ProfileCode selected = findSessionEntry(type);
		List<ParsedName> entries = selected.getEntries(); 

    	if( entries != null ){
    		for(int i = 0 ; i < entries.size() ; i++ ){
    			if( entries.get(i).getCount() == count ){
    				entries.remove(i);
    				break;
    			}
    		}
    		
    		saveMenuChanges();    		    		
    	}
    	forwardToMenuView();
    }
	
}
