package com.velronia.xeams.util;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class AssociatedEmailAlert  {

	/**
	 * Builds the body of the alert from the template and the given users
	 */
	private String buildAlertBody(List<User> list){

		// Template for the alert
		String template = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl()+StringDecoder.decode(""));
		if (template == null || template.isEmpty())
			return null;

		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("", NetworkUtils.getHostName3());
		h.put(StringDecoder.decode(""), AlertManager.getInstance().getSuppressionText(AlertManager.AlertType.atRFixup, Long.MAX_VALUE));
		h.put(StringDecoder.decode(""), "");
		h.put(StringDecoder.decode(""), "");
		h.put(StringDecoder.decode(""), "");
		h.put(StringDecoder.decode(""), "");
		h.put(StringDecoder.decode(""), "");
		h.put(StringDecoder.decode(""), "");

		// Top 3 users by the size of their associated emails
		for (int i=0;i<list.size() && i < 3;i++){

			User user = list.get(i);
			h.put(""+(i+1), user.getEmail()+StringDecoder.decode("")+user.getAssociatedEmails().length+"");
			h.put(StringDecoder.decode("")+(i+1), TGlob.arrayToStr(user.getAssociatedEmails(), StringDecoder.decode("")));
		}

		template = TGlob.replaceToken(template, h, StringDecoder.decode(""));


		return template;
	}

	public static int getThresholdCount(){
		Calendar limitDate = GregorianCalendar.getInstance();
		limitDate.set(2018, 0, 23);
		if (AppConfig.getInstance().getCd() > limitDate.getTimeInMillis()){
			if (LicenseManager2.getInstance().getLicenseType(true).equals(""))
				return Integer.parseInt(System.getProperty("", ""));
			else
				return Integer.parseInt(System.getProperty("", ""));
		}
		else{
			return Integer.parseInt(System.getProperty("", ""));
		}
	}

	/**
	 * Checks if the number of associated emails of any user reaches the threshold
	 * and sends an alert
	 */
	private void checkAndNotify(){

		// Ignore this alert if the date is after mid April 2018
		Calendar c = Calendar.getInstance();
		c.set(2018, 3, 15);
		if (System.currentTimeMillis() > c.getTimeInMillis())
			return;

		// Check if this alert is turned on or off
		if (BitUtils.hasBits(AppConfig.getInstance().getConfigFlags(), 1L))
			return;

		// Collect all users whose associated emails exceed a defined limit
		List<User> list = new ArrayList<User>();
		for (User user : UserRepository.getInstance().getAllUsers()){
			if (user.getAssociatedEmails() != null && user.getAssociatedEmails().length >= getThresholdCount()){
				list.add(user);
			}
		}

		// No user candidate found to generate alert
		if (list.size() == 0)
			return;

		sortByEmailCount(list);

		// Build the body of the email for the alert
		String body = buildAlertBody(list);

		if (body == null) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return;
		}
		String subject = StringDecoder.decode("");
		AlertDispatcher ad = new AlertDispatcher();
		ad.sendMessageFlagged(subject, body, true);
	}

	/**
	 * Sorts the list in descending order based the size of associated emails
	 * @param listAll
	 */
	private void sortByEmailCount(List<User> listAll){
		Collections.sort(listAll,new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                if (o1.getAssociatedEmails().length  > o2.getAssociatedEmails().length ) {
                    return -1;
                } else  if (o1.getAssociatedEmails().length  < o2.getAssociatedEmails().length) {
                    return 1;
                }
                return 0;
            }
        });

	}

	public void start4(){

		Runnable r = new Runnable() {
			@Override
			public void run() {

				checkAndNotify();
			}
		};

		new Thread(r).start();
	}
}
