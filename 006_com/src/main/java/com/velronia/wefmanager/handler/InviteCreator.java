/*
 * Creates a user account from an invitation in two requests. acceptInvite decodes and decrypts the
 * invitation code and splits it into an auth token, an expiry time, a share flag and a user id. If
 * the token matches the configured value, the expiry is still ahead and the user does not exist
 * yet, it stores the user id and share flag in the session and shows the account page.
 * createInvite then validates the submitted password pair, reads the user id back from the
 * session, creates and saves the account and may send a notification mail. handle chooses between
 * the two steps by a request parameter.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.MailNotifier;
import com.velronia.wefmanager.util.MailSender;

import unnamed.StringDecoder;

public class InviteCreator extends SynaManHandler {
  private static final String NOTICE = "";

  
/**
* 
* Creates the new user account from the invite information 
* 
*/
  private void createInvite() 
  {
    String p1 = request.getParameter(StringDecoder.decode(""));
    String p2 = request.getParameter(StringDecoder.decode(""));
    // Both password fields must be present and identical. A null or empty first value, or a
    // mismatch, returns the form with an error attribute set.
    if (p1==null || p1.isEmpty() || !p1.equals(p2)) {
      request.setAttribute("", StringDecoder.decode(""));
      dispatchToJsp(StringDecoder.decode(""));
      return;  
    }
    
    // Check if the password complies with the password policy
    PasswordPolicy policy = new PasswordPolicy();
    // validateWithDefaults returns null when the password is accepted, otherwise a message that is
    // shown on the form.
    String errStr = policy.validateWithDefaults(p1);
    if (errStr != null) {
      request.setAttribute("", errStr + StringDecoder.decode(""));
        dispatchToJsp(StringDecoder.decode(""));
      return;
    }
    
    String userid = null;
    // The user id comes only from the session attribute written by acceptInvite, so a submission
    // without a prior accepted invitation in this session stops here.
    if ((userid = (String)request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
      displayError(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }
    
    // The login is checked again, lower-cased as in acceptInvite, because an account with that id
    // may have been created after the invitation was accepted.
    if (UserManager.getInstance().fetchUserByLogin(userid.toLowerCase()) != null) {
      displayError(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }
    
    if (UserManager.getInstance().isMaxUsersReached()) {
      displayError(StringDecoder.decode(""), 
                      "");
      return;
    }
    
    // Calculate the home directory when the corresponding setting is configured
    String report = null;
    // The home directory is calculated only when this setting is non-blank after trimming.
    // Otherwise report stays null and is passed to addOrModifyUser as null.
    if (AppConfig.getInstance().getStringValue("").trim().length()>0) {
      report = UserManager.getInstance().calculateHomeDirectoryPath(userid, true);
      LoggingFW.log(10000, "", StringDecoder.decode("")+report);
    }
    
    String outstart = StringDecoder.decode("");
    if (AppConfig.getInstance().isConfigured("")) {
      outstart = AppConfig.getInstance().getStringValue("");
    }
    boolean exp = System.getProperty("", "").equals(StringDecoder.decode(""));
    boolean tab = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
         
    // save() persists the user list right after the add, so the account survives a restart.
    UserManager.getInstance().addOrModifyUser(request.getParameter(StringDecoder.decode("")), userid, userid, p1, "", 0, report, outstart, exp, tab, 0);
    UserManager.getInstance().save();
    
    if (request.getSession().getAttribute(StringDecoder.decode("")) != null && request.getSession().getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      String subject = StringDecoder.decode("")+userid+StringDecoder.decode("");
      String msg = StringDecoder.decode("")+userid+"\r\n"+StringDecoder.decode("")+request.getParameter(StringDecoder.decode(""))+"\r\n"+StringDecoder.decode("")+ClientIpResolver.getClientAddress(request);
      MailSender mailer = new MailSender();
      int rc = mailer.sendMail(AppConfig.getInstance().getStringValue(""), subject, msg);
      // Only return code 3 from sendMail is logged. Every other code lets the forward below go
      // ahead.
      if (rc == 3) {
        LoggingFW.log(40000, this, StringDecoder.decode(""));
      }
    }
    worker.forward(StringDecoder.decode(""), request, response);
  }  

  @Override
  public boolean handle() 
  {
    super.handle();
    
    String inner;
    // createInvite runs only when this parameter is present and equal to the value. Any other
    // request, including a visit through the invitation link, goes to acceptInvite.
    if ((inner=request.getParameter(StringDecoder.decode(""))) != null && inner.equals("")) {
      createInvite();
    } else {
      acceptInvite();
    }
    
    return true;
  }

  /**
  * Validates the received invitation code and shows the account creation page
  */
  private void acceptInvite()
  {
    String s = null;
    if ((s = request.getParameter("")) == null || s.isEmpty()) {
      worker.forward(StringDecoder.decode(""), request, response);
      return;
    }

    // The code is reversed in the order InviteHandler.createInviteToken builds it: character
    // decoding, then decryption. The fields come out in the order auth token, expiry, share flag,
    // address. Any exception from these steps or from parsing the fields lands in the catch below.
    byte b[] = FileUtils.decodeChars(s.toCharArray());
    try {
      String decoded = FileCipher.decryptText(new String(b, ""), "");

      // Tokenize it to separate the authToken, invitationExpiry, share flag and userid 
      Tokenizer t = new Tokenizer(decoded, "");

      String authToken = t.getToken(0);
      long invitationExpiry = Long.parseLong(t.getToken(1));
      boolean share = t.getToken(2).equals("");
      String userid =  t.getToken(3);

      // Now, we have the userid, we can validate the authToken and the invitationExpiry
      String serverAuthToken = AppConfig.getInstance().getStringValue("");
      // On a token mismatch an event is raised through MailNotifier with the client address and
      // user id.
      if (!serverAuthToken.equals(authToken)) {
        String msg = StringDecoder.decode("")+ClientIpResolver.getClientAddress(request)+StringDecoder.decode("")+userid+StringDecoder.decode("");
        MailNotifier.getInstance().notifyEvent(request, 5, msg, userid);
      } else if (invitationExpiry < System.currentTimeMillis()) {
        displayError(StringDecoder.decode(""), StringDecoder.decode(""));
      } else {
        UserHolder u = UserManager.getInstance().fetchUserByLogin(userid.toLowerCase());
        if (u!=null) {
          displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
          request.getSession().setAttribute(StringDecoder.decode(""), userid);
          // The share flag is stored as the string form of the boolean, "true" or "false".
          request.getSession().setAttribute(StringDecoder.decode(""), share+"");
          dispatchToJsp(StringDecoder.decode(""));
        } 
      }

    } catch (Exception e) {
      LoggingFW.log(40000, this, StringDecoder.decode("")+ClientIpResolver.getClientAddress(request)+StringDecoder.decode("")+s);
    }
  }
}
