/*
 * Holds the settings of one watched IMAP account and the FolderWatcher workers that run against
 * it. createMailConfig turns the fields into a fresh ConnectionSettings on each call, which
 * FolderIdleWatcher and appendMessage use to open their own connections. Security settings arrive
 * as strings, are stored as WatcherSecurity values and can be read back as lowercase names.
 * Workers are found by the numeric prefix of a uid, and startWorkers starts them in list order.
 */
package com.velronia.xeams.imap.watcher;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.ConnectionSettings;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/** Holds the configuration of a watched IMAP account and the
 * folder watchers that work on it.
 * 
 */
public class WatchConfig {

  protected String emailAddress;
	protected String userName;
  protected String userLogin;
  protected String password;
  protected String serverHost;
  protected int portNumber;
  /**
   * Drives the protocol choice and the extra properties in createMailConfig.
   */
  protected WatcherSecurity imapSecurity;
  /**
   * Drives the encryption mode through securityCode.
   */
  protected WatcherSecurity configSecurity;
  protected int connectTimeout;
  protected String description;
  /**
   * List order decides start order and which worker getFirstWorker returns.
   */
  protected List<FolderWatcher> workers;
  protected long lastRunTime;
  /**
   * Null until FolderIdleWatcher.processSince fills it from the server.
   */
  protected List<String> folderNames = null;       // folder names fetched from the server
  
  static final String blankPrefix = "";
  static final String blankSuffix = "";
  static final String blankSeparator = "";
  static final String blankTag = "";
  
  static final String UID_KEY = "uid";
  static final String IMAP_WORKERS_KEY = "imapWorkers";
  static final String ACTION_KEY = "act";
  static final String IMAP_WORKER_KEY = "imapWorker";
  static final String SRC_KEY = "src";
  static final String DEST_KEY = "dest";
  
	/**
	 * Creates a configuration without workers.
	 */
	public WatchConfig() {
		super();
		// Workers start as an empty list, so startWorkers does nothing until some are added.
		workers = new ArrayList<FolderWatcher>();
	}

	/**
	 * Sequentially calls start2() method on each of the registered folder watchers.
	 */
	public void startWorkers() {
		for (Iterator<FolderWatcher> it = workers.iterator(); it.hasNext();) {
			FolderWatcher worker = (FolderWatcher) it.next();
			// Each worker is started in turn with this config, its start2 call returning before
			// the next worker begins.
			worker.start2(this);
		}
	}
	
  static final String EMAIL_KEY = "email";
  static final String FULL_NAME_KEY = "fullName";
  static final String FOLDERS_KEY = "folders";
  static final String FOLDER_KEY = "folder";
  static final String NONE_VALUE = "none";

  static final String SMTP_SECURITY_KEY = "smtpSecurity";
  static final String SECURITY_KEY = "security";
  
  /**
   * Matched case-insensitively by the setters and returned by the name getters, so "SSL" is stored
   * as wsSSLTLS and read back as "ssl".
   */
  static final String SSL_VALUE = "ssl";
  static final String STARTTLS_VALUE = "starttls";
  
  static final String HOST_KEY = "host";
  static final String PORT_KEY = "port";
  
  /**
   * All four strings must be non-null and non-blank after trimming, and connectTimeout must be
   * nonzero; a password of only spaces gives false. Name, port and security are not checked.
   */
  public boolean isConfigured() {
    
  	if ((emailAddress == null) || (userLogin == null) || 
  			(password == null) || (serverHost == null) || (connectTimeout == 0)) {

      return false;  
    }
    
  	if ((emailAddress.trim().length() == 0) || (userLogin.trim().length() == 0)
            || (password.trim().length() == 0) || (serverHost.trim().length() == 0)) {

        return false;  
      }

    return true;
  }
  
  /** Sets the security for the config server
   * 
   * @param security
   */
  public void setConfigSecurity(String security) {
  	// Null or any unrecognised value, such as "tls", falls back to wsNone.
  	if (security == null) {
  		configSecurity = WatcherSecurity.wsNone;
  	} else if (security.equalsIgnoreCase(WatchConfig.SSL_VALUE)) {
  		configSecurity = WatcherSecurity.wsSSLTLS;
  	} else if (security.equalsIgnoreCase(WatchConfig.STARTTLS_VALUE)) {
  		configSecurity = WatcherSecurity.wsSTARTTLS;
  	} else {
  		configSecurity = WatcherSecurity.wsNone;
  	}
  }

  /** Sets the security for the IMAP server
   * 
   * @param security
   */
  public void setImapSecurity(String security) {
  	// Same mapping as setConfigSecurity, applied to the IMAP connection.
  	if (security == null) {
  		imapSecurity = WatcherSecurity.wsNone;
  	} else if (security.equalsIgnoreCase(WatchConfig.SSL_VALUE)) {
  		imapSecurity = WatcherSecurity.wsSSLTLS;
  	} else if (security.equalsIgnoreCase(WatchConfig.STARTTLS_VALUE)) {
  		imapSecurity = WatcherSecurity.wsSTARTTLS;
  	} else {
  		imapSecurity = WatcherSecurity.wsNone;
  	}
  }
  
  
  public String getConfigSecurityName() {
  	// Null counts as none, so the result is always one of the three lowercase constants.
  	if ((configSecurity == null) || (configSecurity == WatcherSecurity.wsNone)) {
  		return NONE_VALUE;
  	} else if (configSecurity == WatcherSecurity.wsSTARTTLS) {
  		return STARTTLS_VALUE;
  	} else if (configSecurity == WatcherSecurity.wsSSLTLS) {
  		return SSL_VALUE;
  	}
  	return NONE_VALUE;
  }

  public String getImapSecurityName() {
  	if ((imapSecurity == null) || (imapSecurity == WatcherSecurity.wsNone)) {
  		return NONE_VALUE;
  	} else if (imapSecurity == WatcherSecurity.wsSTARTTLS) {
  		return STARTTLS_VALUE;
  	} else if (imapSecurity == WatcherSecurity.wsSSLTLS) {
  		return SSL_VALUE;
  	}
  	return NONE_VALUE;
  }
  
  /**
   * Returns the first worker
   * @return the selected worker or null if there no workers found.
   */
	public FolderWatcher getFirstWorker() {
		// Returns null for an empty or missing list rather than throwing.
		if ((workers == null) || (workers.size() == 0)) {
			return null;
		}
		return (FolderWatcher) workers.get(0);
	}

	
	/**
	 * Writes a message to the specified folder
	 */
	public boolean appendRawMessage(MailMessage2 m, String folderName) {
		boolean ok = false;
	  // The raw bytes are parsed into a MimeMessage and handed to appendMessage; a parse failure
	  // is logged and yields false.
	  ByteArrayInputStream bais = new ByteArrayInputStream(m.getBytes());
	  try {
	  	ok = appendMessage(EmailAddressUtil.parseMessage(bais), folderName);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			try {
				// Closing a ByteArrayInputStream has no effect, so its exception is ignored.
				bais.close();
			} catch (IOException e) {}
		}	  
		return ok;
	}
	

	/**
	 * Writes a message to the specified folder
	 */
	public boolean appendMessage(MimeMessage m, String folderName) {
		// Each call opens its own connection from createMailConfig, independent of any
		// FolderIdleWatcher store.
		EmailAddressUtil mailStore = new EmailAddressUtil(createMailConfig());
		
		try {
			
			mailStore.connect();
	    Folder destinationFolder = mailStore.getFolder(folderName);
			destinationFolder.open(Folder.READ_WRITE);
			destinationFolder.appendMessages(new MimeMessage [] { m });
	    
	    // On success the folder is closed and the store disconnected before returning true.
	    destinationFolder.close();
	    mailStore.disconnect();
	    return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName + StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName + StringDecoder.decode("") + e.getMessage());
		}
	  return false;
	}

	/**
	 * Returns the worker whose id matches the numeric prefix of the given uid. If no such worker is found then null is returned. 
	 */
  public FolderWatcher findWorkerByUid(String uidPrefix) {
  	// A parsed id of 0 means no usable prefix, so a worker whose id is 0 is never returned.
  	long id = parseUidPrefix(uidPrefix);
  	if (id == 0) {
  		return null;
  	}
  	for (Iterator<FolderWatcher> it = workers.iterator(); it.hasNext();) {
			FolderWatcher worker = (FolderWatcher) it.next();
			if (worker.id == id) {
				return worker;
			}
		}
  	return null;
  }

  /**
   * Returns the number in front of the first dash, or 0 if there is no dash.
   */
  public static long parseUidPrefix(String src) {
  	if (src == null) {
  		return 0;
  	}
  	// Only the text before the first dash counts: "12-34-5" yields "12", while a uid with no dash
  	// yields 0 without any parsing.
  	int dashIndex = src.indexOf('-');
  	if (dashIndex == -1) {
  		return 0;
  	}
  	// Non-numeric prefixes are left to TGlob.strToLong, with 0 as its fallback argument.
  	long id = TGlob.strToLong(src.substring(0, dashIndex), 0);
  	return id;
  }
  
  /**
   * Maps configSecurity to the encryption code: 1 for STARTTLS, 2 for SSL/TLS, and 0 for wsNone or
   * null.
   */
  private int securityCode() {
  	if (configSecurity == WatcherSecurity.wsSTARTTLS) {
  		return 1;
  	} else if (configSecurity == WatcherSecurity.wsSSLTLS) {
  		return 2;
  	} else {
  		return 0;
  	}
  }
  
	/**
	 * Creates an email configuration object that may be used to perform email functions such as getting a list of folders from the IMAP server.
	 */
	public ConnectionSettings createMailConfig() {
		// A new object is built on every call, with mail type 'I' and debug output turned on.
		ConnectionSettings mc = new ConnectionSettings();
		mc.setDebugEnabled(true);
		
		mc.setHost(serverHost);
		mc.setPassword(password);
		
		mc.setAccountName(emailAddress);
		// Protocol 1 only when imapSecurity is exactly wsNone; STARTTLS, SSL/TLS and a null value
		// all give 2.
		mc.setProtocol((imapSecurity == WatcherSecurity.wsNone) ? 1 : 2);
		
		mc.setServer(serverHost);
		mc.setPort(connectTimeout);
		
		mc.setUsername(userLogin);
		mc.setMailbox(emailAddress);
    
		mc.setTimeout(portNumber);
		
		mc.setDisplayName(userName);
		mc.setEncryptionMode(securityCode());
		mc.setReplyTo(userLogin);
		
		mc.setMailType('I');
		
		Properties props = new Properties();
		
		// Only wsSSLTLS takes the first branch; STARTTLS, none and null share the other.
		if (imapSecurity == WatcherSecurity.wsSSLTLS) {
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// The system property defaults to "false" when unset, and the extra entry is added only
		// when its value matches the decoded string.
		if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		mc.setExtraProperties(props);
		return mc;
	}
}
