/*
 * Shows news to a user and mails news items to e-mail subscribers. dealWithIt either shows the
 * news page directly or loads the subscribers. Web entries are gathered as URLs for a JSP, and
 * each e-mail entry is mailed through sendNewsByEmail. showNewsPage uses a session attribute and a
 * config flag to choose between the home page and a forwarded page, setting the attribute after
 * forwarding.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.Subscriber;
import com.velronia.sradef.util.SubscriberConfig;
import com.velronia.syncrify.util.MailSender;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Displays news items and mails them to e-mail subscribers.
 */
public class NewsPaper extends SyncrifyHandler {

	protected void dealWithIt(){
		String action = request.getParameter(StringDecoder.decode(""));
		// Any other action value, or none, goes through loadNewsItems.
		if (action != null && action.equalsIgnoreCase(StringDecoder.decode(""))){
			showNewsPage();
			
		} else {
			loadNewsItems();
		}
	}
	
	
	private void loadNewsItems(){
		
		// A set session attribute skips subscriber processing entirely, so this request sends no
		// mail.
		if (request.getSession().getAttribute("") != null){	
			showNewsPage();
			return;
		}
		
		List list = SubscriberConfig.getInstance().getSubscribers();
		// A null or empty subscriber list goes straight to showNewsPage.
		if (list != null && list.size() != 0){
			
			StringBuffer addrs = new StringBuffer(); 
			List newsUrls = new ArrayList(list.size());
			
			// Collect the web items and mail the e-mail items
			for (int i=0; i<list.size(); i++){
				// Each web address goes both into newsUrls and into addrs, followed by a decoded
				// separator. Subscribers with other targets are ignored.
				if (((Subscriber) list.get(i)).getTarget() == Subscriber.NewsTarget.TP_WEB){
					newsUrls.add(((Subscriber) list.get(i)).getAddress());
					addrs.append(((Subscriber) list.get(i)).getAddress()).append(StringDecoder.decode(""));
				}
				
				else if (((Subscriber)list.get(i)).getTarget() == Subscriber.NewsTarget.TP_EMAIL){
					// E-mail subscribers are mailed inside the loop, one MailSender call each,
					// before any page is chosen.
					sendNewsByEmail(((Subscriber)list.get(i)).getAddress());
				}				
			}
					
			request.setAttribute(StringDecoder.decode(""), newsUrls);
			
			// This works like a flag
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))){
				request.setAttribute(StringDecoder.decode(""), addrs.toString());	
				request.getSession().setAttribute("", StringDecoder.decode(""));   // Mark as shown to prevent repeats
				showNewsPage();
				
			} else {			
				// This branch passes newsUrls but not addrs, and it leaves the session unmarked.
				dispatchToJsp(StringDecoder.decode(""));	
			}
		} else {
			showNewsPage();
		}
	}
	

	private static final String placeholder = "";
	private void sendNewsByEmail(String url){
		
		// The recipient is the first regex match in the subscriber address, with a decoded
		// fallback when nothing matches.
		String to = RegexUtils.findFirst(url, StringDecoder.decode(""));
		
		if (to == null){
			to = StringDecoder.decode("");
		}
		
		// Strip a leading prefix if present
		if (to.startsWith(StringDecoder.decode(""))){
			to = to.substring(StringDecoder.decode("").length());
		}
		
		if (to.endsWith("")){
			to = to.substring(0, to.length() -2);
		}
		
		try {
			// Subscribers are saved after each successful mail. A VelroniaException is only
			// logged, so the caller's loop goes on to the next subscriber.
			new MailSender().sendAdminMail(AppConfig.getInstance().getStringValue(""), to, url, true);		
			SubscriberConfig.getInstance().saveSubscribers();			
		} catch (VelroniaException ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}		
	}
	
	private void showNewsPage(){
		
		String action = request.getParameter(StringDecoder.decode(""));
		// A matching action saves the subscribers before the page is chosen.
		if (action != null && action.equalsIgnoreCase(StringDecoder.decode(""))){
			SubscriberConfig.getInstance().saveSubscribers();
		}
		
		// When getFlag(2L) is true, every user goes home whatever the session holds.
		if (request.getSession().getAttribute("") != null
			|| AppConfig.getInstance().getFlag(2L)){
			
				displayHome();
			
		} else {
			worker.forward(StringDecoder.decode(""), request, response);			
			// The attribute is set after the forward, so later calls in this session go home
			// instead.
			request.getSession().setAttribute("", StringDecoder.decode(""));			
		}
	}
}
