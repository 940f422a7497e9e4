/*
 * Shows pending news items before the home page. dealWithIt sends one click value straight to
 * handleSession and everything else to showNews. showNews splits pending items by target: web
 * items go to the request for display, and e-mail items are mailed through AdminNotifier, with
 * saveItems after each successful send. Session attributes and configuration flag 2 decide whether
 * a JSP is shown once per session or displayHome is used.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsFeedManager;
import com.velronia.sradef.util.NewsItem;
import com.velronia.syncrify.util.AdminNotifier;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class NewsPaper extends SyncrifyHandler{
	
	private static final String DEFAULT_VALUE = "";
	
	private void handleSession() {
		
		String clickId = request.getParameter(StringDecoder.decode(""));		
		// A matching click value first saves the news feed state through saveItems.
		if (clickId != null && clickId.equalsIgnoreCase(StringDecoder.decode(""))){
			NewsFeedManager.getInstance().saveItems();
		}
		
		// Forward once per session unless flag 2 is set, otherwise show the home page
		if ( request.getSession().getAttribute("") == null && !AppConfig.getInstance().getFlag( 2L)){
		      dispatchToJsp(StringDecoder.decode("")); 
		      // The attribute is set after the dispatch, so later requests in this session go to
		      // displayHome.
		      request.getSession().setAttribute("", StringDecoder.decode("") );
		}else{
			 displayHome();
		}		
	
	}
	
	@Override
	protected void dealWithIt() {
		
		String clickId = request.getParameter( StringDecoder.decode(""));		
		if (clickId != null && clickId.equalsIgnoreCase(StringDecoder.decode(""))){
			handleSession();
		}else{
			showNews();
		}
		
	}

	/**
	 * Shows the pending news items meant for the web and e-mails those
	 * meant for e-mail.
	 */
	private void showNews(){
		// A session that is already marked skips the news entirely.
		if (request.getSession().getAttribute("") != null){
			handleSession();
			return;
		}
		
		List<NewsItem> items = NewsFeedManager.getInstance().getPendingItems();
		// A null or empty pending list goes straight to session handling.
		if ( items == null || items.size() == 0 ){
			handleSession();
			return;
		}
		StringBuffer plainNews = new StringBuffer();
		List<String> webItems = new ArrayList<String>( items.size());
		// Web items are collected for display, e-mail items are sent right away
		for (int i=0; i<items.size(); i++){
			if ( items.get(i).getTarget() == NewsItem.NewsTarget.TP_WEB){
				webItems.add( items.get(i).getContent());
				plainNews.append(items.get(i).getContent()).append(StringDecoder.decode(""));
			}else if ( items.get(i).getTarget() == NewsItem.NewsTarget.TP_EMAIL){
				sendNewsEmail(items.get(i).getContent());
			}
		}		
		request.setAttribute(StringDecoder.decode(""), webItems);
		// For the matching build type, the web items are also joined into one text attribute, the
		// session is marked and handleSession continues. Other builds dispatch straight to a JSP.
		String buildType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (  buildType.equalsIgnoreCase(StringDecoder.decode("")) ){
			request.setAttribute(StringDecoder.decode(""), plainNews.toString());
			request.getSession().setAttribute("", StringDecoder.decode(""));
			handleSession();
		}else{
			dispatchToJsp(StringDecoder.decode(""));
		}

	}
	
	private void sendNewsEmail( String content) {
		// The recipient is the first regex match in the content, or a fixed value when nothing
		// matches. A fixed prefix is then stripped, and a recipient ending with the given suffix
		// loses its last two characters.
		String recipient = RegexUtil.findFirstText(content, StringDecoder.decode(""));
		if ( recipient == null){
			recipient = StringDecoder.decode("");
		}
		if ( recipient.startsWith(StringDecoder.decode(""))){
			recipient =  recipient.substring(StringDecoder.decode("").length());
		}
		if (recipient.endsWith("")) {
			recipient =  recipient.substring(0, recipient.length()- 2);
		}
		try {
			// A failed send is logged, and saveItems is skipped for that item.
			new AdminNotifier().sendToAdmin( AppConfig.getInstance().getStringValue(""), recipient, content, true);
			NewsFeedManager.getInstance().saveItems();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
	}
}
