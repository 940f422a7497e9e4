package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.InvitationBean;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.DiagnosticsReport;
import com.velronia.wefmanager.util.MailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class InviteHandler extends SynaManHandler {
  private static final String NOTICE = "";
  
  /**
  * Cleans up an address line before it is parsed
  * 
  * @param s the address line
  * @return the cleaned line
  */
  private String sanitizeAddress(String s) {
    s = FileUtils.replaceAll(s, StringDecoder.decode(""), StringDecoder.decode(""));
    s = FileUtils.replaceAll(s, StringDecoder.decode(""), StringDecoder.decode(""));
    return s;
  }

  @Override
  public boolean handle() {
    super.handle();

    setDeeperPageTitle(StringDecoder.decode(""));
    setBreadcrumbs(new String[][]{
        {"","app"},
        {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))},
        {StringDecoder.decode(""),StringDecoder.decode("")}
    });


    if (LicBean.getInstance().getLicType()<3) {
      dispatchToJsp(StringDecoder.decode(""));
    } else {
      String btn = null;
      if ((btn = request.getParameter(StringDecoder.decode(""))) == null || btn.isEmpty()) {
        showInvitePage();
      } else if(btn.equals(StringDecoder.decode(""))) {
        sendInvitations();
      } else {
        showInvitePage();
      }
    }
    return true;
  }
  
  /**
  * Returns the invitation template file in the configuration folder, writing a default one if it is missing
  * @return the template file
  */
  private File getInviteFile() {
    File file = new File(StaticConfig.getInstance().getConfigFolder(), "");
    if (!file.exists()) {
      writeDefaultInviteFile(file);
    }
    return file;
  }

  /**
  * Shows the invitation page
  */
  private void showInvitePage()
  {
    request.setAttribute("", AppConfig.getInstance().getStringValue(""));
    request.setAttribute(StringDecoder.decode(""), getInviteFile().getAbsolutePath());
    dispatchToJsp(StringDecoder.decode(""));
  }

  /**
  * Writes the default invitation template, downloaded if possible
  * @param file the target file
  */
  private void writeDefaultInviteFile(File file) {
    String def = StringDecoder.decode("");
    String url = StringDecoder.decode("");
    try {
      String ret = FileUtils.fetchUrl(url, 3000);
      if (ret!=null && ret.length()>0) {
        def = ret;
      }
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
    }
    FileUtils.writeFile(file, def, "");
  }


/**
* Sends the invitation emails
*/
private void sendInvitations() {
  String list = request.getParameter(StringDecoder.decode(""));
  if (list == null || list.trim().length()==0) {
    displayError(StringDecoder.decode(""), StringDecoder.decode(""));
    return;
  }

  // To hold the status of each entry
  List<InvitationBean> errors = new ArrayList<>();
  request.setAttribute(StringDecoder.decode(""), errors);

  // Get each address
  LineNumberReader r = new LineNumberReader(new StringReader(list));

  try {
    String file = FileUtils.readFile(getInviteFile());
    if (file == null || file.trim().length()==0) {
      displayError(StringDecoder.decode(""), StringDecoder.decode(""));
    } else {
      String line;
      while ((line = r.readLine()) != null) {      
        if (line.trim().length()==0) {
          continue;
        }
          
        // Validate the email ...
        InternetAddress[] arr;
        if ((arr = Mailer.parseAddresses(sanitizeAddress(line))) == null) {
          // Not a valid address, add to error list and move on.
          errors.add(new InvitationBean(line, 1));
        } else {
          for(InternetAddress ia:arr) {
            try {
              String subj = request.getParameter(StringDecoder.decode(""));
              boolean shareMode = request.getParameter(StringDecoder.decode("")) != null;
              int durationInDays = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
              errors.add(buildInviteRecipient(ia, file, subj, shareMode, durationInDays));
             } catch (VelroniaException se) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+se.getMessage());
               // Sending failed for this entry
               errors.add(new InvitationBean(line, 3));
             }            
          }
        }
      }
      dispatchToJsp(StringDecoder.decode(""));
    }
  } catch (IOException ioe) {
    LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
    displayInternalServerError();
  }
}
  
  /**
  * Fills the template for one recipient and sends the invitation.
  *
  * @param ia the recipient
  * @param file the template text
  * @param subj the mail subject
  * @param shareMode whether the invitation is in share mode
  * @param durationInDays validity of the invitation in days
  * @return the status of the invitation
  * @throws VelroniaException
  */
  private InvitationBean buildInviteRecipient(
                                                InternetAddress ia,
                                                String file, 
                                                String subj, 
                                                boolean shareMode, 
                                                int durationInDays) throws VelroniaException {

    // Personalize the message - personalise the name
    String person = null;
    if ((person = ia.getPersonal())==null || person.isEmpty()) {
      person = "";
    }

    // Personalize the message - add invitation code
    String auth = createInviteToken(ia.getAddress(), shareMode, durationInDays);

    // Fill up the file
    Hashtable<String, String> hash = new Hashtable<String, String>();
    hash.put(StringDecoder.decode(""), person);
    hash.put(StringDecoder.decode(""), auth);
    file = FileUtils.fillTemplate(file, hash, StringDecoder.decode(""));

    // Finally send it
    MailSender mailer = new MailSender();
    mailer.sendMessage(ia.getAddress(), subj, file, true);
    return new InvitationBean(ia.getAddress(), 2);

  }
  
  /**
  * Builds the encrypted invitation code.
  *
  * @param emailAddress the invited address
  * @param shareMode whether the invitation is in share mode
  * @param durationInDays validity in days; zero or less means 100 years
  * @return the invitation code
  * @throws VelroniaException
  */
  private String createInviteToken(String emailAddress, boolean shareMode, long durationInDays) throws VelroniaException {

    // Prepare the invitation
    long expiration = 0;
    if (durationInDays <=0) {
      expiration = System.currentTimeMillis()+100L*365*24*3600*1000; // 100 years;
    } else {
      expiration = System.currentTimeMillis()+durationInDays*24*3600*1000;
    }
    String token = AppConfig.getInstance().getStringValue("")+
                  ""+
                  expiration+
                  ""+
                  (shareMode ? "" : "")+ 
                  ""  + 
                  emailAddress;

    // Now encrypt the invitation
    token = FileCipher.encryptText(token,  "");
    try {
      token = DiagnosticsReport.getBaseUrl(true) + StringDecoder.decode("") + new String(FileUtils.encodeBytes(token.getBytes("")));
    } catch (UnsupportedEncodingException e) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      token = DiagnosticsReport.getBaseUrl(true) + StringDecoder.decode("") + new String(FileUtils.encodeBytes(token.getBytes()));
    }
    return token;
  }
  
  
  /** 
  * This method is exposed for others to use. 
  * 
  * @param s the address to invite
  * @return The InvitationBean, or null if nothing was sent
  * @throws VelroniaException 
  * @throws IOException 
  */
  public InvitationBean sendInvitationEmail(String s, String subj, boolean shareMode, int durationInDays) throws IOException, VelroniaException {

    String file = FileUtils.readFile(getInviteFile());
    if (file == null || file.trim().length()==0) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
    } else {
      try {
        InternetAddress ia = new InternetAddress(s);
        return buildInviteRecipient(ia, file, subj,  shareMode, durationInDays);
      } catch (AddressException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
      }
    }
    return null;
  }

}
