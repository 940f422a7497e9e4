package com.velronia.sradef.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.menu.MenuItem;
import com.velronia.sradef.menu.SiteMenu;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

public class ModifySiteMenu extends WorkerHandler {

	public static final String MENU_START_STRING = "<!--Menu_Start_MenuName-->";
	public static final String MENU_END_STRING = "<!--Menu_End_MenuName-->";
	public static final String MENU_SEPERATOR_STRING = "_SEPERATOR_";

	private String siteName = "";
	
	private void showAddMenu() {
	
		// Populate list of pages that exist in the site
		StringBuffer pageOptions = new StringBuffer();
		
		String hostedSite = SiteManager.getInstance().getHostedSiteName(request);
		pageOptions.append("<option value=\"\">-------------------</option>\r\n");
		fillPageOptions(hostedSite, pageOptions, 0, 3, true);
		
		request.setAttribute("existingPageOptions", pageOptions.toString());
		dispatchToJsp("AddSiteMenu.jsp");
		
	}
	
	private void showConfigureMenu() {
		
		request.setAttribute("showHtmlPreview", "true"); // This will cause the menu HTML snippet text box to show up. 
		dispatchToJsp("ConfigureSiteMenu.jsp");
	}
	
	private static String menuEndTag(String menuName) {
		return MENU_END_STRING.replaceAll("MenuName", menuName);		
	}
	
	private static String menuStartTag(String menuName) {
		return MENU_START_STRING.replaceAll("MenuName", menuName);		
	}

	private String buildMenuHtml(SiteMenu menu) {
	
		List<MenuItem> menuItems = menu.getItems();
		if (menuItems == null) {
			// There are no menu items to add
			return "";
		} else if (!menu.isTemplateBased()) {
			// Replace each existing <a ...>...</a> tag in the html with the url and label of the matching item
			String html = menu.getHtml();
			List<RegexMatch> matchList = new ArrayList<RegexMatch>();
			NetworkUtils.findAllMatches(html, "<a[\\s\\S]*?</a>", matchList);
			for (int i=0; i<matchList.size(); i++) {
				RegexMatch target = (RegexMatch) matchList.get(i);
				String oldHtmlHref = target.getText();
				String cssClass = "";
		        if(menu.getCssClass() != null && !menu.getCssClass().equals(""))
		        	cssClass = " class=\""+menu.getCssClass()+"\"";
		        String newHtmlHref = "<a href=\""+ ((MenuItem) menu.getItems().get(i)).getUrl()+"\""+cssClass+">" +((MenuItem) menu.getItems().get(i)).getLabel() +"</a>";
		        html = html.replaceFirst(oldHtmlHref, newHtmlHref);
		        
			}
	
			return html;
		} else {
			String menuPre = menu.getTemplateHtml();
			String menuSeparator = menu.getItemSeparator();
			String menuProString = "";
			String menuPreString = "";
			// Default menu
			if (!menuPre.equals("")){
				// Divide the string around the "<!--ACTUAL_MENU-->"
				try{
					menuProString = menuPre.substring(0, menuPre.indexOf("<!--ACTUAL_MENU-->"));
					menuPreString = menuPre.substring(menuPre.indexOf("<!--ACTUAL_MENU-->") + 18);
				}catch (Exception e) { 
					LoggingFW.log(40000, this, "Unable to fetch menu pro and pre string", e);
					return null;
				}
			}
			
			
			// Generate the StartString and EndString
			String menuName = menu.getName();
			String menuStartString = menuStartTag(menuName);
			String menuEndString = menuEndTag(menuName);
			
			StringBuilder buff = new StringBuilder();
			buff.append(menuStartString);
			for(int i = 0; i < menuItems.size(); i++){
				if(i >0)
					buff.append(menuSeparator);
				// Text that goes before the link
				buff.append(menuProString );
				String cssClass = "";
		        if(menu.getCssClass() != null && !menu.getCssClass().equals(""))
		        	cssClass = " class=\""+menu.getCssClass()+"\"";
	
				buff.append("<a href=\""+ menuItems.get(i).getUrl()+"\""+cssClass+">" +menuItems.get(i).getLabel() +"</a>");
				// Text that goes after the link
				buff.append(menuPreString);
			}
			buff.append(menuEndString);
			return buff.toString();
		}
		
	}
	
	private SiteMenu findMenu(String menuName) {
		
		List<SiteMenu> menus =  (ArrayList<SiteMenu>) request.getSession(true).getAttribute("Menus"); 
		
		for (int i=0; i<menus.size(); i++) {
			if ((menus.get(i)).getName().equals(menuName)) {
				return menus.get(i);
			}
		}
		
		// We did not find the menu. This should not happen unless it was removed by user
		return null;
	}
			
	private List loadMenusFromTemplate() {
		
		String content = SiteManager.getInstance().readTemplateMeta(siteName); 
		if (content == null) {
			return null;
		}
		
		// Each menu is defined on a line starting with "Menu="
		List menus = new ArrayList();
		SiteMenu menu = null;
		
		DelimitedList dl = new DelimitedList(content, "\r\n");		
		for (int i=0; i<dl.size(); i++) {
			if (dl.get(i).startsWith("Menu=")) {
				menu = new SiteMenu(dl.get(i));
				if (menu.isValid()) {
					menus.add(menu);
				}
			}
		}

		return (menus.size()>0) ? menus : null;
	}
	@Override
	public boolean handle() {

		siteName = SiteManager.getInstance().getHostedSiteName(request);
		
		// Can't modify containers in the default site
		if (SiteManager.getInstance().usesImagesFolder(request)) {
			displayError("Error", "You cannot modify menu for the defult site");
			return true;
		}
		
		String subOperation = (String) request.getParameter("sb");
		
		// Note: Leave this here. If you move this down a level, you will overwrite menu and menuStartString when Save button is clicked
		boolean alreadyLoaded = (request.getSession(true).getAttribute("Menus") != null);
		
		if (alreadyLoaded && subOperation != null) {
		
			if (subOperation.equals("add")) {
				
				// Prepare list of pages to be displayed				
				showAddMenu();
				return true;
			
			} else if (subOperation.equals("edit")) {
			
				String mId = (String) request.getParameter("id");
				String menuName = (String) request.getParameter("name");
				int menuItemId = Integer.parseInt(mId);		
				SiteMenu menu = findMenu(menuName);
				
				MenuItem item = null;
				if (menu == null) {
					LoggingFW.log(30000, this, "Given menu name was not found in the memory collection. Menu Name:"+menuName+", Site Name:"+siteName);
				} else {
					// Find the given menu item
					List menuItems = menu.getItems();
					if (menuItems != null) {
						for (int i=0; i<menuItems.size(); i++) {
							if (((MenuItem)menuItems.get(i)).getId() == menuItemId) {
								item = (MenuItem)menuItems.get(i);
								break;
							}
						}
					} else {
						LoggingFW.log(30000, this, "Unable to get list of menus for Menu Name:"+menuName+", Site Name:"+siteName);
					}
					
				}
				
				// We already have sMenuName in the request
				if (item == null) {
					LoggingFW.log(30000, this, "Unable to perform menu edit operation, see earlier errors");
				} else {
					request.setAttribute("mId", item.getId()+"");
					request.setAttribute("menuText", item.getLabel()+"");
					request.setAttribute("menuLink", item.getUrl()+"");
				}
					
				showAddMenu();

				return true;
			
				
			} else if (subOperation.equals("delete")) {

				deleteMenuItem();
				return true;
							
			} else if (subOperation.equals("Save")) {
			    
				// Adds the new item to the menu and writes the menus to the header and footer
				String menuName = request.getParameter("txt_menuName");				
				String menuText = (String) request.getParameter("txt_menuText");
				String menuLink = (String) request.getParameter("txt_menuLink");
				
		        if(menuText == null || menuLink == null || menuText.isEmpty() || menuLink.isEmpty()){
		        	displayError("Error", "Link label or Link URL cannot be left blank");
		        	return true;
		        }
				
		        SiteMenu menu = findMenu(menuName);
		        int newMenuItemId = 0;
		        
		        // Fetch last id
		        List menuItems = menu.getItems();
		        if (menuItems == null) {
		        	menuItems = new ArrayList();
		        	newMenuItemId = 1;
		        } else {
		        	newMenuItemId = menuItems.size() == 0 ? 1 : ((MenuItem) menuItems.get(menuItems.size() - 1)).getId() + 1;
		        }
		        MenuItem newItem = new MenuItem(menuText, menuLink, newMenuItemId);
		        menuItems.add(newItem);		        

				saveMenus();

				showConfigureMenu();
				return true;

			
			} else if (subOperation.equals("Update")) {
				
				updateMenuItem();				
				return true;
								
			} else if (subOperation.equals("reset")) { 
				
				
				// Get and loop through menus
				int bh = 0;
				int bf = 0;
				
				String h = SiteManager.getInstance().readHeader(siteName);
				String f = SiteManager.getInstance().readFooter(siteName);
			
				// Use the menu name to figure out which menu (in this cluster of 3-4 menus) is to be modified
				String menuName = (String) request.getParameter("name");
				SiteMenu menu = findMenu(menuName);
				
				String menuStartString = menuStartTag(menuName);
				String menuEndString = menuEndTag(menuName);
				String mString = menu.getHtml();
				// Find in header
				if (h.indexOf(menuStartString) != -1) {
					
					// (?s)<!--Metal_Menu_Start-->(?:(?!<!--Menu_End-->).)*<!--Menu_End-->
					h = h.replaceAll("(?s)" +menuStartString + "(?:(?!" + menuEndString + ").)*" + menuEndString, mString);
					bh = 1;
				} else if (f.indexOf(menuStartString)!= -1) {
					f = f.replaceAll("(?s)" +menuStartString + "(?:(?!" + menuEndString + ").)*" + menuEndString, mString);
					bf = 1;
				}
					
				if (bh == 1) {
					SiteManager.getInstance().writeHeader(h, siteName);
				}
				
				if (bf == 1) {
					SiteManager.getInstance().writeFooter(f, siteName);
				}
				
				showConfigureMenu();
				
				return true;						
				
			} else if (subOperation.equals("sort")) {
				
				// User clicked one of the up/down arrows
				moveMenuItem();
				return true;
				
			} else if (!subOperation.equals("refresh")) {
				
				// Unknown sub operation
				return true;
			}
		} else {
			
			// The list of menu items are loaded for the first time, or Menu drop down has changed (in which case subOperation = refresh)
			if (! validateTemplateMenus()) {
				displayError("Error", "You cannot modify the top level menu for this site. This could happen if you are using a custom template.");
				return true;
			}
		}
		
		
		showConfigureMenu();		
		return true;
				
	}

	/**
	 * The beauty here is, we don't care how complex the menu is (that is, what the pattern of delimiters are), so long as each menu URL
	 * is separated by some token.
	 */
	private static List parseMenuItems(SiteMenu menu) {

		String itemPattern = menu.getItemPattern();
		List sources = new ArrayList();
		
		List menuItems = new ArrayList();
		
		// Determine the pattern for this menu		
		if (itemPattern.equals("")) {
			// Use default
			NetworkUtils.findAllMatches(menu.getHtml(), "<a[\\s\\S]*?</a>", sources);
		} else {
			// Use what is specified
			NetworkUtils.findAllMatches(menu.getHtml(), itemPattern, sources);
		}
				
		for (int i=0; i<sources.size(); i++) {
			RegexMatch src = (RegexMatch) sources.get(i);
			
			String matchedHtml = src.getText();
			
			// See if the pattern was successfully found. That is '<a ' should be present in this tag snippet
			if (matchedHtml.indexOf("<a ") != -1) {
			
				matchedHtml = matchedHtml.substring(matchedHtml.indexOf("<a"), matchedHtml.indexOf("</a>")+4);
				
				MenuItem item = new MenuItem(i, matchedHtml);			
				menuItems.add(item);
				
			}
		}
		
		return menuItems;
	}

	private boolean validateTemplateMenus() {
		
		// Check that template.meta file exists
		String menuText = SiteManager.getInstance().readTemplateMeta(siteName);
		if (menuText == null) {
			LoggingFW.log(30000, this, "Template.meta file is not found for site:"+siteName);
			return false;
		}
		
		List menus = this.loadMenusFromTemplate();
		if (menus == null) {
			LoggingFW.log(30000, this, "Menus are not properly defined in template.meta file for site:"+siteName);
			return false;
		}
		
		for (int i=menus.size()-1; i>=0; i--) {
			
			// Fetch key by which we will search within header/footer file
			SiteMenu menu = (SiteMenu) menus.get(i);
			String menuName = menu.getName();
			String key = menuStartTag(menuName);
			String key2 = menuEndTag(menuName);
			
			// Locate the starting and ending position of keyword
			int posStart = 0;
			int posEnd = 0;
			String menuHtml = null;
			
			String content = SiteManager.getInstance().readHeader(siteName);

			// Try looking in footer if not found in header
			if (content.indexOf(key) == -1) {
				content = SiteManager.getInstance().readFooter(siteName);
			}
			
			if (content.indexOf(key) == -1) {
				LoggingFW.log(30000, this, "Menu keyword not found for site:"+siteName+", actual keyword:"+key);
			} else {
				posStart = content.indexOf(key);
				posEnd = content.indexOf(key2, posStart);
				if (posStart == -1 || posEnd == -1) {
					LoggingFW.log(30000, this, "Menu keyword boundary not found for site:"+siteName+", actual keyword:"+key+","+key2);
				} else {
					menuHtml = content.substring(posStart, posEnd + key2.length());					
				}
			}
			
			if (menuHtml != null) {
				
				// Set the menu text. Removing this would cause an error because menu text is needed to find menu items
				menu.setHtml(menuHtml);

				// Get the menu items 
				List menuItems = parseMenuItems(menu);
				menu.setItems(menuItems);
				
			} else {
				
				// We can't assume that since one menu is not found, others will not be. So, instead, continue looking at other menus
				menus.remove(i);
				LoggingFW.log(30000, this, "Removing Menu for site as no matching menu text was found. Site:"+siteName+", menu name:"+menuName);
				
			}
		}
				
		if (menus.size() == 0) {
			LoggingFW.log(30000, this, "Menus were found, but their placholder in header and footer file is either missing or incorrect");
			return false;
		}
		
		request.getSession(true).setAttribute("Menus", menus);
		
		return true;
	}

	private void deleteMenuItem() {
		
		String mId = (String) request.getParameter("id");
		int menuItemId = Integer.parseInt(mId);
		String menuName = (String) request.getParameter("name");			
		SiteMenu menu = findMenu(menuName);
		
		List menuItems = menu.getItems();
		if (menuItems != null) {
			
			// Remove the menu item from collection 
			for (int i=0; i<menuItems.size(); i++) {
				
				if ( ((MenuItem)menuItems.get(i)).getId() == menuItemId) {
					menuItems.remove(i); 
					break;					
				}
				
			}
			
			saveMenus();
			
		}

		showConfigureMenu();
	}

	private void saveMenus() {

		int bh = 0;
		int bf = 0;
		
		// Get header and footer
		String h = SiteManager.getInstance().readHeader(siteName);
		String f = SiteManager.getInstance().readFooter(siteName);		

		List menus = (ArrayList)request.getSession().getAttribute("Menus");
		for (int i = menus.size()-1; i>=0; i--) {
			
			SiteMenu menu = (SiteMenu) menus.get(i);
			String menuName = menu.getName();
			String menuStartString = menuStartTag(menuName);
			String menuEndString = menuEndTag(menuName);											

			String menuHtml = buildMenuHtml (menu);
			if (menuHtml == null) {
				continue;
			}
					
			// Find in header
			if (h.indexOf(menuStartString) != -1) {
				
				// (?s)<!--Metal_Menu_Start-->(?:(?!<!--Menu_End-->).)*<!--Menu_End-->
				h = h.replaceAll("(?s)" +menuStartString + "(?:(?!" + menuEndString + ").)*" + menuEndString, menuHtml);
				bh = 1;
			} else if (f.indexOf(menuStartString)!= -1) {
				f = f.replaceAll("(?s)" +menuStartString + "(?:(?!" + menuEndString + ").)*" + menuEndString, menuHtml);
				bf = 1;
			}
				
		}
				
		if (bh == 1) {
			SiteManager.getInstance().writeHeader(h, siteName);
		}
		
		if (bf == 1) {
			SiteManager.getInstance().writeFooter(f, siteName);
		}		
		
	}

	private void moveMenuItem() {

		String menuName = (String) request.getParameter("name");
		String sMenuItemId = (String) request.getParameter("id");
		int menuItemId = Integer.parseInt(sMenuItemId);
		String direction = (String) request.getParameter("direction");
		
		// Get the menu
		SiteMenu menu = findMenu(menuName);
		List menuItems = menu.getItems();
		
		if (menuItems.size() == 0 || menuItems.size() == 1) {
			// There is only one item, no need to do anything here
			return;
		}
		
		// Find the selected item
		for (int i=0; i<menuItems.size(); i++) {
			
			if ( ((MenuItem)menuItems.get(i)).getId() != menuItemId) {
				continue;
			}
			
			// Found the selected menu item. Get the one before or after this
			if (direction.equals("up")) {
				MenuItem item = (MenuItem) menuItems.get(i-1);
				menuItems.set(i-1, menuItems.get(i));
				menuItems.set(i, item);
			} else {
				MenuItem item = (MenuItem) menuItems.get(i+1);
				menuItems.set(i+1, menuItems.get(i));
				menuItems.set(i, item);
			} 
			
			break;			
		}
		
		saveMenus();

		showConfigureMenu();

	}

	private void updateMenuItem() {

		// Applies the edited label and link to an existing menu item and saves the menus to file
		String menuName = request.getParameter("txt_menuName");
		String menuText = (String) request.getParameter("txt_menuText");
		String menuLink = (String) request.getParameter("txt_menuLink");
		String mId = (String) request.getParameter("id");
		int menuItemId = Integer.parseInt(mId);		
		
		if(menuText == null || menuLink == null || menuText.isEmpty() || menuLink.isEmpty()){
        	displayError("Error", "Link label or Link URL cannot be left blank");
        	return;
        }
		
        SiteMenu menu = findMenu(menuName);		
				
		// Find the menu item
		List menuItems = menu.getItems();
		for (int i=0; i<menuItems.size(); i++) {
		if ( ((MenuItem)menuItems.get(i)).getId() == menuItemId) {
			((MenuItem)menuItems.get(i)).setLabel(menuText);
			((MenuItem)menuItems.get(i)).setUrl(menuLink);		
		}
		}
		
		saveMenus();

	
		showConfigureMenu();
	}

}
