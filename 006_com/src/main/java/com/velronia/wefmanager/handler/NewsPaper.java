package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsFeedManager;
import com.velronia.sradef.util.NewsItem;
import com.velronia.wefmanager.util.EmailSender;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Responsible for showing news to the user.
 * This does two things:
 *      News feed
 *      Emails news letters
 *
 *
 */

public class NewsPaper extends SynaManHandler {

  /**
   * Processes the list of news items. Web items are passed to the page, email items are
   * sent by email.
   */

  private void processNewsTargets() {

    if (request.getSession().getAttribute("") != null) {
      forwardToPage();
      return;
    }

    List<NewsItem> newsItems;
    if ((newsItems = NewsFeedManager.getInstance().getPendingItems()) == null) {
      forwardToPage();
      return;
    }
    if (newsItems.size() == 0) {
      forwardToPage();
      return;
    }
    StringBuffer htmlTargets = new StringBuffer();
    List<String> htmlTargetsList = new ArrayList(newsItems.size());
    boolean emailSent = false;
    for (int x = 0; x < newsItems.size(); x++) {
      if (newsItems.get(x).getTarget() == NewsItem.NewsTarget.TP_WEB) {
        htmlTargetsList.add(newsItems.get(x).getContent());
        htmlTargets.append(newsItems.get(x).getContent()).append(StringDecoder.decode(""));
      } else if (newsItems.get(x).getTarget() == NewsItem.NewsTarget.TP_EMAIL) {
        subscribeEmail(newsItems.get(x).getContent());
        emailSent = true;
      }
    }
    if (emailSent) {
      forwardToPage();
      return;
    }

    // Here because there was no email sent
    request.setAttribute(StringDecoder.decode(""), htmlTargetsList);
    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
      request.setAttribute(StringDecoder.decode(""), htmlTargets.toString());
      request.getSession().setAttribute("", StringDecoder.decode(""));
      forwardToPage();
      return;
    }
    dispatchToJsp(StringDecoder.decode(""));
  }

  /**
   * Saves the news item ids if requested and forwards to the next page.
   */

  private void forwardToPage() {
    String forwardEmail = null;

    // Save the item ids if requested
    if ((forwardEmail = request.getParameter(StringDecoder.decode(""))) != null && forwardEmail.equalsIgnoreCase(StringDecoder.decode(""))) {
      NewsFeedManager.getInstance().saveItems();
    }
    worker.forward(FileUtil.resolvePath(StringDecoder.decode("")), request, response);
  }

  /**
   * Sends the news message to the email address found in it
   */

  private void subscribeEmail(String message) {

    // Retrieve the email address
    String email = RegexUtil.firstMatch(message, StringDecoder.decode(""));
    if (email == null) email = StringDecoder.decode("");
    if (email.startsWith(StringDecoder.decode(""))) email = email.substring(StringDecoder.decode("").length());
    if (email.endsWith("")) email = email.substring(0, email.length() - 2);

    // fire away
    String fromEmailAddr = AppConfig.getInstance().getStringValue("");
    int result = new EmailSender().send(fromEmailAddr, email, message);
    if (result == 2 || result == 1) {
      NewsFeedManager.getInstance().saveItems();
    } else {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
    }
  }

  /**
   * Handles the incoming request.
   */

  @Override
  public boolean handle() {

    // Admin authentication
    super.handle();

    // Required parameters
    String action = request.getParameter(StringDecoder.decode(""));

    // At any point on the flow to or from teh app, if the forward attribute in session is set then
    // forward. If not...
    boolean doitead = false;
    if ((doitead = (request.getSession().getAttribute(StringDecoder.decode(""))) != null)) {
      forwardToPage();
      return true;
    }

    // Determine the next step
    if (action != null && action.equalsIgnoreCase(StringDecoder.decode(""))) {
      request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      forwardToPage();
    } else {
      processNewsTargets();
    }
    return true;
  }
}
