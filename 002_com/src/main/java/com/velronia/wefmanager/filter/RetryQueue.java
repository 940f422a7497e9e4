package com.velronia.wefmanager.filter;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.task.CacheEntry;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.PersistentCounterCache;
import com.velronia.util.TaskRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.mail.convert.MailException;
import com.velronia.mail.convert.MailMessage;
import com.velronia.wefmanager.auth.DirectoryManager;
import com.velronia.crypto.ErrorCodeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * This class is responsible for storing and (automatically) re-sending the
 * mail-message file if for any reason they were unable to be sent. There is only one
 * instance of this class and it can be obtained by calling getInstance() method. 
 * At the creation time (upon first call to getInstance() method), following two
 * tasks are performed:
 * 1. A background thread is created for the purpose of periodically resending the
 * failed mail-messages.
 * 2. Reserved directory path is examined for existence, and created if necessary.
 *
 */
public class RetryQueue implements CacheEntry {

    private HashMap<String, FileEntry> entries;
    private static final Object logTag = "";
    /** Path of the template used for error reports */
    private static final String errorTemplatePath = ServerConfig.getInstance().getHomeDirectory() + unnamed.b.g("");

    /** Singleton instance of this class */
    private static RetryQueue instance = null;
    long maxAgeMinutes = 30;
    long maxRetries = 30;
    private String stackTrace;
    boolean keepFailed = false;
    private static final String EMPTY = "";

    /**
     * Starts a background thread to process the WEF Retry Queue
     */
    private void startRetryThread(){
        // Start a background thread now
        RetryWorker w = new RetryWorker(this);
        (new Thread(w)).start();
    }

    private FileNameFilter fileFilter(){
        FileNameFilter fnf = new FileNameFilter();
        fnf.addIncludePattern(unnamed.b.g(""));
        return fnf;
    }

    /**
     * Process the retry queue and resend the files if necessary. This routine is automatically called in the background. A file in the
     * retry queue is subject to being deleted under following two situations:
     * 
     * 1. Number of retries of the file has exceeded maxRetries.
     * 2. The time stamp in the file name is older than maxRetries * maxAgeMinutes minutes plus one hour.
     *
     */
    final void processQueue() {
        File d = new File(DirectoryManager.getInstance().getDirectory(2));
        LoggingFW.log(10000, this, unnamed.b.g("") + d.getAbsolutePath());
        File[] files = d.listFiles(fileFilter());
        long startTime = System.currentTimeMillis();
        FileEntry s;
        for (int i=0; i<files.length; i++) {
            if ((s = entries.get(files[i].getName())) != null && s.lastModified>(System.currentTimeMillis()-(maxAgeMinutes*60000))) {
                // Skip this file that was retried less than maxAgeMinutes minutes ago
                if (LoggingFW.isDebugEnabled(logTag)) {
                    LoggingFW.log(10000, logTag, unnamed.b.g("") + files[i].getName() + unnamed.b.g("") + maxAgeMinutes + unnamed.b.g(""));
                }
                continue;
            }

            // Delete a file that has been in the queue longer than the retry window allows
            if (deleteIfExpired(files[i])){
                if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("") + files[i].getName() + unnamed.b.g(""));
                continue;
            }

            // Delete any file that has exceeded maximum allowed retries'
            if (s == null) s = new FileEntry();

            if (s.count > this.maxRetries){
                LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i]+unnamed.b.g(""));

                if (keepFailed){
                    try {
                        sendErrorReport(FileUtils.readText(files[i]),
                                -1,
                                unnamed.b.g(""),
                                files[i].getName());
                    } catch (FileNotFoundException e) {
                        LoggingFW.log(40000, this, e.getMessage());
                    } catch (IOException e) {
                        LoggingFW.log(40000, this, e.getMessage());
                    }
                }
                if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("") + files[i].getName() + unnamed.b.g("")+this.maxRetries+unnamed.b.g(""));
                this.entries.remove(files[i].getName());
                boolean taskInfo = files[i].delete();
                if (taskInfo==false){
                    LoggingFW.log(30000, this, unnamed.b.g("")+files[i].getName());
                }
            }else{
                try {
                    byte[] data = FileUtils.readBytes(files[i].getPath());
                    LoggingFW.log(10000, this, unnamed.b.g("")+files[i].getName());
                    if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i].getName() );
                    MailMessage mail = new MailMessage(data);
                    if(!verifyAddresses(data, mail.asString())){
                        ContentTypeParser.sendMail(mail);
                    }
                    LoggingFW.log(10000, this, unnamed.b.g("")+files[i].getName());
                    if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i].getName() +unnamed.b.g("")  );
                    boolean taskInfo = files[i].delete();
                    if (taskInfo==false){
                        LoggingFW.log(30000, this, unnamed.b.g("")+files[i].getName());
                    }
                    this.entries.remove(files[i].getName());
                    continue;
                } catch (IOException e) {
                    LoggingFW.log(40000, this, e.getMessage());
                } catch (MailException e) {
                    if (e.getCategory() == 1){
                        this.entries.remove(files[i].getName());
                        LoggingFW.log(10000, this, unnamed.b.g("")+files[i]+unnamed.b.g("")+e.getMessage());
                        if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i].getName() +unnamed.b.g("")+e.getMessage()  );

                        if (keepFailed)	{
                            try {
                                sendErrorReport(FileUtils.readText(files[i]),
                                        e.getCode(),
                                        e.getMessage(),
                                        files[i].getName());	// Send a failure report now
                            } catch (FileNotFoundException e1) {
                                LoggingFW.log(40000, this, e1.getMessage());
                            } catch (IOException e1) {
                                LoggingFW.log(40000, this, e1.getMessage());
                            }
                        }

                        boolean taskInfo = files[i].delete();
                        if (taskInfo==false){
                            LoggingFW.log(30000, this, unnamed.b.g("")+files[i].getName());
                        }
                        continue;
                    }else{
                        LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i]+unnamed.b.g("")+ s.count +unnamed.b.g("")+e.getMessage());
                    }
                } catch (Exception e2) {
                    LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i]+unnamed.b.g("")+ s.count +unnamed.b.g("")+e2.getMessage());
                }
                s.count ++;
                s.path = files[i].getName();
                s.lastModified = System.currentTimeMillis();
                if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("")+files[i].getName()+unnamed.b.g("")+ s.count  );
                this.entries.put(s.path, s);
            }

        }
        if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, unnamed.b.g("") + (System.currentTimeMillis()-startTime) + unnamed.b.g("") );
    }

    /**
     * Send an error report to the sender of the original message.
     *
     * @param originalMessageStr original message
     * @param errorCode SMTP style error code. If it is  <=0, this method does not put an error code in the feeder message body.
     * @param errorMessage explanation of the error
     * @param fileName name of the file (after storing it in retry queue)
     */
    private void sendErrorReport(String originalMessageStr, int errorCode, String errorMessage, String fileName){
        Hashtable ht = new Hashtable(5);

        File ef = new File(errorTemplatePath);
        if (ef.exists() == false) FileUtils.writeText(ef, unnamed.b.g(""));
        if (!ef.exists()) {
            LoggingFW.log(40000, this, unnamed.b.g(""));
            return;
        }

        ContentTypeParser mf = new ContentTypeParser();
        MimeMessage msg = mf.parseMessage(originalMessageStr.getBytes());

        // -----------------------------------------------------------------------------------------
        // Do not send a report when the header carries the excluded value
        // -----------------------------------------------------------------------------------------
        String xml = null;
        try {
            xml = msg.getHeader(unnamed.b.g(""), unnamed.b.g(""));
        }catch(MessagingException e){
            LoggingFW.log(30000, this, e.getMessage(), e);
        }
        if (xml != null && xml.equalsIgnoreCase(unnamed.b.g(""))){
            return;
        }
        String from = null;
        try{
            from = (msg.getSender()!=null ? msg.getSender().toString() : "");
        }catch(MessagingException e){
            LoggingFW.log(30000, this, e.getMessage(), e);
        }
        if (from == null || from.trim().length()==0) {
            LoggingFW.log(10000, this, unnamed.b.g(""));
            return;
        }

        try{
            // -----------------------------------------------------------------------------------------
            // Do not send a report for messages carrying the marker header
            // -----------------------------------------------------------------------------------------
            if (msg.getHeader(unnamed.b.g(""))!=null) return;
        }catch(MessagingException e2){
            LoggingFW.log(10000, this, unnamed.b.g("") + e2.getMessage());
        }

        Address[] to;
        try {
            to = ContentTypeParser.parseAddresses(msg.getHeader(""));
            if (to == null) to = msg.getAllRecipients();
            if (to == null) return;
        }catch(MessagingException me){
            LoggingFW.log(10000, this, unnamed.b.g("") + fileName);
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (int i=0; i<to.length; i++){
            if (i !=0 ) sb.append(unnamed.b.g(""));
            sb.append(to[i].toString());
        }
        sb.append(unnamed.b.g(""));
        ht.put("", sb.toString());

        // -----------------------------------------------------------------------------------------
        // Add the descriptive message to the mail message now
        // -----------------------------------------------------------------------------------------
        if (errorCode > 0){
            errorMessage = errorMessage + unnamed.b.g("") + errorCode + unnamed.b.g("");
            if (errorCode == 421){
                errorMessage += ContentTypeParser.getDomain(from) + unnamed.b.g("");
            }else if (errorCode == 450){
                errorMessage += unnamed.b.g("");
            }else if (errorCode == 550){
                errorMessage += unnamed.b.g("");
            }else if (errorCode == 451){
                errorMessage += unnamed.b.g("");
            }else if (errorCode == 452){
                errorMessage += unnamed.b.g("");
            }else if (errorCode == 552){
                errorMessage += unnamed.b.g("");
            }else if (errorCode == 553){
                errorMessage += unnamed.b.g("");
            } else if (errorCode == 553){
                errorMessage += unnamed.b.g("");
            } else if (errorCode == 221){
                errorMessage += unnamed.b.g("") + ContentTypeParser.getDomain(from) + unnamed.b.g("");
            }
        }
        ht.put(unnamed.b.g(""), errorMessage);

        // --------------------------------------------------------------------------
        // Search for interesting headers
        // --------------------------------------------------------------------------
        StringBuffer wrappedHeaders = new StringBuffer("");
        try{
            String name;
            String nameUpped;
            for (Enumeration e = msg.getAllHeaderLines(); e.hasMoreElements();){
                name = (String) e.nextElement();
                nameUpped = name.toUpperCase().trim();
                if (nameUpped.startsWith(unnamed.b.g("")) || nameUpped.startsWith(unnamed.b.g(""))
                        || nameUpped.startsWith(unnamed.b.g("")) || nameUpped.startsWith(unnamed.b.g(""))
                        || nameUpped.startsWith(unnamed.b.g("")) || nameUpped.startsWith(unnamed.b.g(""))
                        || nameUpped.startsWith(unnamed.b.g("")) || nameUpped.startsWith(unnamed.b.g(""))){
                    // Found an interesting header. Add it to the list
                    wrappedHeaders.append(unnamed.b.g("")+name+unnamed.b.g(""));
                }
            }
        } catch(MessagingException me){
            LoggingFW.log(40000, this, unnamed.b.g("")+me.getMessage());
        }

        if (wrappedHeaders.length() > 0) ht.put(unnamed.b.g(""), wrappedHeaders.toString());
        else ht.put(unnamed.b.g(""), unnamed.b.g(""));

        // --------------------------------------------------------------------------
        // Add original message if necessary
        // --------------------------------------------------------------------------
        if (SettingsRegistry.getInstance().getBoolean(unnamed.b.g(""))){
            StringBuffer body = new StringBuffer();
            xml = ContentTypeParser.extractBody(msg, body) ? body.toString() : null;
            if (xml != null && xml.length() > 250){
                String xmlTmp = xml.substring(0, 250);
                xmlTmp += unnamed.b.g("");
                xml = xmlTmp;
            }
            ht.put("",xml);
        }
        else
            ht.put("","");

        // --------------------------------------------------------------------------
        // Wrap all this up in the message now
        // --------------------------------------------------------------------------
        xml = FileUtils.fillTemplate(errorTemplatePath, ht);

        SettingsRegistry sr = SettingsRegistry.getInstance();
        String sub = sr.getValueOr(unnamed.b.g(""), unnamed.b.g(""));
        StringBuffer sb3 = new StringBuffer(1024);

        sb3.append(unnamed.b.g("")).append("").append("\r\n");
        sb3.append(unnamed.b.g("")).append(sub).append("\r\n");
        sb3.append(unnamed.b.g("")).append("\r\n");
        sb3.append(unnamed.b.g("")).append(from).append("\r\n");

        xml = sb3.toString() + unnamed.b.g("") + xml;

        try {
            MailMessage message = new MailMessage(xml.trim().getBytes());
            ContentTypeParser.sendMail(message, from, "");
            LoggingFW.log(10000, this, unnamed.b.g("")+from+unnamed.b.g("")+from+unnamed.b.g("")+sb+unnamed.b.g("")+(msg.getSubject() == null ? unnamed.b.g("") : msg.getSubject()));
        } catch (Exception e) {
            LoggingFW.log(10000, this, unnamed.b.g("")+e.getMessage()+unnamed.b.g("")+from+unnamed.b.g("")+sb);
        }
    }


    private String store(MailMessage message){
        if (message.asString().indexOf("") == -1){
            LoggingFW.log(30000, this, unnamed.b.g(""));
            return "";
        }

        // Now store the data in the retry queue...
        int ctr = PersistentCounterCache.getInstance().increment(unnamed.b.g(""));
        String fileName = new StringBuilder(String.valueOf(ctr)).append("").append(System.currentTimeMillis()).append(unnamed.b.g("")).toString();
        File f = new File(DirectoryManager.getInstance().getDirectory(2), fileName);
        FileUtils.writeFile(f, message.getRaw());
        PersistentCounterCache.getInstance().save();

        FileEntry fe = new FileEntry();
        fe.count = 1;
        fe.path = f.getName();
        fe.lastModified = System.currentTimeMillis();
        this.entries.put(fe.path, fe);
        return fileName;
    }

    /**
     * Returns true if the file has expired, deleting it in that case.
     */
    private boolean deleteIfExpired(File f){
        if (f.getName() == null) return false;
        f.getName();
        int indexOfDash = f.getName().indexOf('-');
        int indexOfDot = f.getName().indexOf('.');
        if (indexOfDash == -1 || indexOfDot == -1) return false;

        String s = f.getName().substring(indexOfDash + 1, indexOfDot);
        try{
            long l = Long.parseLong(s);
            if (l < (System.currentTimeMillis() - (this.maxRetries * this.maxAgeMinutes * 60000 + 3600000))){
                LoggingFW.log(30000, this, unnamed.b.g("") + f.getName() + unnamed.b.g(""));
                f.delete();
                return true;
            }

        }catch(NumberFormatException e){
            /*Simply eat up this exception*/
        }

        return false;
    }

    /**
     * Resends the specified message object. This is done in the background thread by creating a copy the mail message. The copied mail-message
     * is then sent out using background thread. If sending fails, the copy is stored in the retry queue.
     * @param mail
     */
    private void resendInBackground(MailMessage mail){
        String s1 = mail.asString();
        if (s1.indexOf("") == -1){
            LoggingFW.log(40000, this, unnamed.b.g(""), new Throwable());
            return;
        }
        final String s = s1;
        final MailMessage msg = new MailMessage(mail.getRaw());

        final Runnable r;
        r = new Runnable(){

            @Override
            public void run() {
                String newHeaders = msg.asString();
                try{
                    if(RetryQueue.this.verifyAddresses(msg.getRaw(), s)){
                        return;
                    }
                    ContentTypeParser.sendMail(msg);
                }catch(Exception e){
                    LoggingFW.log(10000, this, unnamed.b.g("")+e.getMessage()+unnamed.b.g(""));
                    msg.setHeaders(newHeaders);
                    store(msg);
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Resends a message through this retry queue. When no recipients are given, the message is resent once for
     * each recipient address found in its headers; otherwise the recipient header is replaced and the message
     * is resent in the background.
     *
     * @param message
     * @param recipients1 recipients can be overwritten by this variable
     */
    public void sendToRecipients(MailMessage message, String recipients1) {

        // --------------------------------------------------------------------------------------------------
        // Check to see if the external module has supplied the recipients using the recipients1 object
        // --------------------------------------------------------------------------------------------------
        if (recipients1 == null || recipients1.length() <= 0){
            InternetHeaders ih;
            try{
                ih = new InternetHeaders(FileUtils.toInputStream(message.asString()));

                Address[] recipients;
                recipients = ContentTypeParser.parseAddresses(ih.getHeader(""));
                Address[] ccs = null;
                if (recipients == null) {
                    recipients = ContentTypeParser.parseAddresses(ih.getHeader(""));
                    ccs = ContentTypeParser.parseAddresses(ih.getHeader(""));
                }

                if (recipients != null) for (int i=0; i<recipients.length; i++){
                    sendToRecipients(message, ((InternetAddress)(recipients[i])).getAddress());
                }
                if (ccs != null) for (int i=0; i<ccs.length; i++){
                    sendToRecipients(message, ((InternetAddress)(ccs[i])).getAddress());
                }
            } catch (Exception e) {
                LoggingFW.log(30000, this, unnamed.b.g("")+e.getMessage());
                return;
            }
            return;
        }

        // --------------------------------------------------------------------------------------------------
        // Replace the recipient header with the supplied recipients and resend the message
        // --------------------------------------------------------------------------------------------------
        String s = message.asString();
        if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(10000, this, unnamed.b.g("") +s + unnamed.b.g("") );
        String headersAfterRcptInfo = ContentTypeParser.removeHeaderLines(unnamed.b.g(""), s);
        String newHeaderString = unnamed.b.g("") + recipients1.trim() + "\r\n" + headersAfterRcptInfo.trim();
        message.setHeaders(newHeaderString);
        if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(10000, this, unnamed.b.g("") +newHeaderString + unnamed.b.g("") );

        // -----------------------------------------------------------------------------------------------
        // This process happens in a separate thread
        // -----------------------------------------------------------------------------------------------
        resendInBackground(message);
    }

    /**
     * Does nothing in this implementation
     */
    @Override
    public void touch(){
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isDirty(){
        return false;
    }

    /**
     * Records the current stack trace and registers this queue with the task registry.
     */
    @Override
    public void flush() {
        stackTrace = FileUtils.getStackTrace(new Throwable());
        TaskRegistry.getInstance().addTask(this);
    }

    /**
     * Not implemented in this class.
     */
    @Override
    public boolean isExpired() {
        return false;
    }

    /**
     * Returns the key of this object
     */
    @Override
    public String getKey() {
        return unnamed.b.g("");
    }

    /**
     * Checksum for this Retry Queue object
     */
    @Override
    public String getChecksum() {
        return unnamed.b.g("") + this.entries.size() + unnamed.b.g("");
    }

    /**
     * Returns number of files in this Retry Queue
     */
    @Override
    public int getSize() {
        return this.entries.size();
    }

    /**
     * Returns the number of files currently in the retry directory
     */
    public int getFileCount() {
        File[] files = new File(DirectoryManager.getInstance().getDirectory(2)).listFiles(fileFilter());
        if (files != null) return files.length;
        return 0;
    }

    /**
     * Returns content of this Retry Queue
     */
    @Override
    public String getData() {
        StringBuffer sb;
        FileEntry en;
        sb = new StringBuffer(4096);

        for (Iterator ir = this.entries.values().iterator(); ir.hasNext();){
            en = (FileEntry) ir.next();
            sb.append(unnamed.b.g("")).append(en.count).append(unnamed.b.g(""));
            sb.append(en.path).append(unnamed.b.g("")).append(FileUtils.formatTime(en.lastModified)).append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Returns the stack trace recorded by flush(), or an empty string if none was recorded.
     */
    @Override
    public String getPath(){
        if (this.stackTrace == null) return "";
        return this.stackTrace;
    }

    /**
     * Checks the recipients listed in the message header, if the check is enabled in the settings.
     *
     * @param data raw message
     * @param newHeaders message headers
     * @return result of the recipient check; false if the check is disabled or fails
     */
    private boolean verifyAddresses(byte[] data, String newHeaders){

        if (SettingsRegistry.getInstance().getBoolean("") == false) return false;

        ContentTypeParser mf = RequestHandler.loadMailConfig();

        MimeMessage msg;
        try {
            // Parse the raw message
            msg = mf.parseMessage(data);

            // Build an address for each value of the header
            String[] addr = msg.getHeader("");
            InternetAddress[] actual = new InternetAddress[addr.length];
            for (int x = 0; x < addr.length; x++) actual[x] = new InternetAddress(addr[x]);

            return mf.sendMessage(msg, actual);

        } catch (ErrorCodeException e) {
            LoggingFW.log(40000, this, unnamed.b.g("")+e.getMessage());
        } catch (MessagingException e) {
            LoggingFW.log(40000, this,  unnamed.b.g("")+e.getMessage());
        }

        return false;
    }

    /**
     * Returns the single instance, creating it on first call
     * @return instance of the object;
     */
    public static RetryQueue getInstance(){

        if (instance == null){
            instance = new RetryQueue();
        }
        return instance;
    }

    /**
     * Constructor.
     */
    private RetryQueue(){
        LoggingFW.log(10000, this, unnamed.b.g("")+this.maxAgeMinutes+unnamed.b.g("")+this.maxRetries);

        File d = new File(DirectoryManager.getInstance().getDirectory(2));
        if (d.exists() == false && d.mkdir() == false){
            LoggingFW.log(40000, this, unnamed.b.g(""));
        }
        this.entries = new HashMap<String, FileEntry>();
        this.flush();
        startRetryThread();		// Start the retries in the background
    }

    @Override
    public void release() {
        TaskRegistry.getInstance().removeTask(this);
    }
}
