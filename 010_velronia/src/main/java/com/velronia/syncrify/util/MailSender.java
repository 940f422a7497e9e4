package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUploader;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.Validatable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class MailSender implements Validatable {
    private static final String EMPTY_STRING = "";

    /**
     * Return values for <code>sendMail</code> method 
     */
    public static final int SENT_DIRECT = 1;
    public static final int FAILED = 3;
    public static final int SENT_WEB = 2;

    /**
     * This method returns an indication as to how the mail was sent. <p>
     * 
     * SENT_DIRECT: the mail was sent by the local mailer. <p>
     * 
     * SENT_WEB: the local mailer failed and the mail was handed to the web fallback,
     * which is only tried when <code>canUseWebSmtp</code> is set and "useWebSmtp" is enabled. <p>
     * 
     * FAILED: the mail could not be sent. When <code>throwException</code> is set and the
     * failure is a VelroniaException, that exception is thrown instead. <p>
     * 
     * @throws VelroniaException
     */
    public int sendMail (String senderName, String accountName, String mailTo, 
        String cc, String bc, String subject, String body, List<File> attachments, 
        boolean isHtml, boolean canUseWebSmtp, boolean throwException) 
    throws VelroniaException{

        // - Try sending from local computer ====================================== */
        Mailer mailer = BaseRequestHandler.getMailer(accountName);
        mailer.setFrom(senderName);
        mailer.setCharset("UTF-8");
        
        try{
            if (AppConfig.getInstance().getBooleanValue("SendEmailsOnBehalfOf")) {
                mailer.getSession().getProperties().put(unnamed.G.L(""), AppConfig.getInstance().getStringValue("adminEmail"));
            }
            mailer.send(mailTo, cc, bc, subject, body, isHtml, attachments);
            return SENT_DIRECT;
        }catch (Throwable t){
            if (!canUseWebSmtp || !AppConfig.getInstance().getBooleanValue("useWebSmtp")){
                // web fallback not allowed
            }else{
                FileUploader fuploader = new FileUploader();
                int status = fuploader.uploadToServers(1, AppConfig.getInstance().getStringValue("company"), 
                        AppConfig.getInstance().getStringValue(""), senderName, 
                        accountName, mailTo, subject, body, isHtml, this, attachments);
                if (status == 1 ||
                    status == 2){
                    return SENT_WEB;
                }else if (status == -4){
                    LoggingFW.log(30000, this, unnamed.G.L(""));
                }
            }
            if (throwException && t instanceof VelroniaException){
                throw (VelroniaException)t;
            }else{
                LoggingFW.log(40000, this, t.getClass().getName() + unnamed.G.L("") + t.getMessage());
            }
        }
        return FAILED;
    }
    
    public static String getSystemInfo (){
        StringBuffer sb = new StringBuffer();
        sb.append(unnamed.G.L(""))
          .append(unnamed.G.L(""))
          .append(NetworkUtils.getHostName2())
          .append(unnamed.G.L(""))
          .append(NetworkUtils.getFirstValidAddress())
          .append(unnamed.G.L(""))
          .append(unnamed.G.L(""))
          .append(unnamed.G.L(""));
        return sb.toString();
    }
    
     
    /**
     * For notes on how this behaves, please see "sendMail" notes
     *  
     * @throws VelroniaException
     */
    public int sendAdminMail(String mailTo, String subject, String body, boolean throwException) 
    throws VelroniaException{
        return sendMail(AppConfig.getInstance().getStringValue("adminEmail"), AppConfig.getInstance().getStringValue("adminEmailSender", unnamed.G.L("")), 
                mailTo, "", "", subject, body, null, true, true, throwException);
    }
    
    /**
     * Call this method if you want to customize "from" address. If this is null, or does not satisfy 
     * address requirements, then use the default address  
     * 
     * @throws VelroniaException
     */
    public int sendFrom(String fromAddress, String mailTo, String bc, String subject, String body, 
            List<File> attachments, boolean isHtml, boolean throwException) 
    throws VelroniaException {
        String adminEmail = System.getProperty("sender.email.in.syncrify", AppConfig.getInstance().getStringValue("adminEmail"));
        String adminName  = AppConfig.getInstance().getStringValue("adminEmailSender", unnamed.G.L(""));
        if (fromAddress != null && Mailer.isValidAddress(fromAddress)){
        	adminEmail = fromAddress;
        	adminName  = "";
        }
        return sendMail(adminEmail, adminName, mailTo, "", bc, subject, body, attachments, isHtml, true, throwException);
    }

    /**
     * Sends an admin mail; a VelroniaException is logged instead of thrown.
     * 
     * @return one of the <code>sendMail</code> return values
     */
    public int notifyAdmin(String mailTo, String subject, String body){
        try{
            return sendAdminMail(mailTo, subject, body, true);
        }catch (VelroniaException sex){
            LoggingFW.log(40000, this, unnamed.G.L("") + sex.getMessage());
            return FAILED;
        }
    }
    
    /**
     * Fills the template from the web root with the host name, the subject and the body.
     * Returns the body unchanged when the template is missing or cannot be read.
     */
    public static String renderTemplate(String subject, String body){
        File file = new File (StaticConfig.getInstance().getWebRootDir(false), unnamed.G.L(""));
        if (!file.exists()) return body;
        try {
            String template = FileUtil.readFile(file);
            String ipAddress = NetworkUtils.getHostName2();
            
            Hashtable<String, String> iptable = new Hashtable<String, String>();
            iptable.put(unnamed.G.L(""), ipAddress);
            iptable.put(unnamed.G.L(""), subject);
            iptable.put(unnamed.G.L(""), body);
            
            return FileUtil.replaceVariables(template, iptable, unnamed.G.L(""));
        }catch (FileNotFoundException fnfe){
            return body;
        }catch (IOException ex){
            LoggingFW.log(40000, "", unnamed.G.L("") + ex.getMessage());
            return body;
        }
    }
    

    /**
     * For notes on how this behaves, please see "sendMail" notes
     *  
     * @throws VelroniaException
     */
    public int sendAdminMailWithAttachments (String mailTo, String subject, String body, 
            List<File> attachments, boolean isHtml, boolean throwException) 
    throws VelroniaException{
        return sendMail(AppConfig.getInstance().getStringValue("adminEmail"), 
                AppConfig.getInstance().getStringValue("adminEmailSender", unnamed.G.L("")),mailTo, "", "", 
                subject, body, attachments, isHtml, true, throwException);
    }
    
    public int sendAdminMailNoThrow (String mailTo, String subject, String body){
        try{
            return sendMail(AppConfig.getInstance().getStringValue("adminEmail"), 
                    AppConfig.getInstance().getStringValue("adminEmailSender", unnamed.G.L("")),mailTo, "", "", 
                    subject, body, null, false, true, false);
        }catch (VelroniaException sex){
            LoggingFW.log(40000, this, unnamed.G.L("") + sex.getMessage());
            return FAILED;
        }
    }
    
    /**
     * Delegates to <code>LicenseManager</code>.
     */
    @Override
    public boolean isValid() {
        LicenseManager lm = new LicenseManager ();
        return lm.isExpired();
    }
    
    public int sendAdminMailQuiet (String mailTo, String subject, String body, boolean isHTML, List<File> attachments){
        try{
            return sendMail(AppConfig.getInstance().getStringValue("adminEmail"), 
                    AppConfig.getInstance().getStringValue("adminEmailSender", unnamed.G.L("")), mailTo, "", "", 
                    subject, body, attachments, isHTML, true, false);
        }catch (VelroniaException sex){
            LoggingFW.log(40000, this, unnamed.G.L("") + sex.getMessage());
            return FAILED;
        }
    }
}
