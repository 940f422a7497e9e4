package com.velronia.commons.tfa;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Provides central access to two-factor authenthication.
 *
 * @see TwoFactorAuthHandler
 */

public class TwoFactorAuthManager {

	private static TwoFactorAuthManager instance = null;
	public static final String EMPTY_VALUE = "";
	
	/**
	 * The folder from where two-factor authentication records are loaded or saved 
	 */
	private File storageDir = new File( EMPTY_VALUE );

	/**
	 * Email two-factor authentication handler
	 */
	private TwoFactorAuthHandler emailHandler;

	/**
	 * Time based one-time password two-factor authentication handler
	 */
	private TwoFactorAuthHandler totpHandler;

	/**
	 * SMS two-factor authentication handler
	 */
	private TwoFactorAuthHandler smsHandler;
	
	/**
	 * For Tactical purposes to restrict certain users to have 2FA 
	 */
	private UserFilter2 userFilter;

	/**
	 * The records against which the userid lookup happens
	 */
	private Map<String, TFARecord> records;

	/**
	 * Defines whether to load the records as a XML file
	 */
	private boolean xmlStorage = System.getProperty(StringDecoder.decode(""), "")
			.equals(StringDecoder.decode(""));
	

	/**
	 * Validates the input presented by the user while answering to the question
	 * asked by the controller. Depending on the <i>Type</i> of two-factor authentication 
	 * in the user's record, calls the appropriate {@link TwoFactorAuthHandler#validate(HttpServletRequest, String, String, String)}
	 * method.
	 * @param req <b><code>req</code></b>
	 * @param userId <b><code>LoginName</code></b>
	 * @param input <b><code>tfa_input</code></b>
	 * @return Returns true if two factor authentication passes, else false
	 */
	public boolean validate(HttpServletRequest req, String userId, String input) {
		TFARecord rec = getRecord( userId );
		TwoFactorAuthHandler tfah = getHandler( rec );
		if ( tfah == null ) {
			LoggingFW.log( 40000, this, 
					new StringBuilder( 
							 StringDecoder.decode("")  ).append( rec.getTfaType() ).toString() );
			return false;
		} else {
			TwoFactorAuthHandler.TFAValidatorResults r = tfah.validate(req, userId, rec.getTfaData(), input);
			return (r != null && r == TwoFactorAuthHandler.TFAValidatorResults.pass); 
		}
	}	

	/**
	 * Invokes proper handler to send out the code as per the <i>Type</i> of two-
	 * factor authentication in the record.
	 * @param req
	 * @param tfarcd
	 */
	public void sendCode(HttpServletRequest req, TFARecord tfarcd) {
		TwoFactorAuthHandler tfah = getHandler( tfarcd );
		if ( tfah == null ) {
			LoggingFW.log( 40000, this, 
					new StringBuilder( 
							 StringDecoder.decode("")  ).append( tfarcd.getTfaType() ).toString() );
 			return;
		}
		tfah.send ( req, tfarcd.getUserId(), tfarcd.getTfaData() );
	}
	
	/**
	 * Returns a suitable <b>TwoFactorAuthHandler</b> depending upon the <i>Type</i> (TFAType) of
	 * two-factor authentication. If none matches, returns null.
	 * @param tfarcd
	 * @return the matching handler, or null
	 */
	public TwoFactorAuthHandler getHandler(TFARecord tfarcd) {
		if ( tfarcd.getTfaType() == TFARecord.TFAType.tfaEmail )
			return emailHandler;

		if ( tfarcd.getTfaType() == TFARecord.TFAType.tfaSms )
			return smsHandler;

		if ( tfarcd.getTfaType() == TFARecord.TFAType.tfaTotp )
			return totpHandler;

		return null;
	}

	/**
	 * Returns the TOTP handler registered with this Manager object
	 * @return totp handler
	 */
	public TwoFactorAuthHandler getTotpHandler() {
		return totpHandler;
	}

	/**
	 * Returns the SMS handler registered with this Manage object
	 * @return sms handler
	 */
	public TwoFactorAuthHandler getSmsHandler() {
		return smsHandler;
	}

	private int loadXml(File srcFile) {
		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(srcFile));
			XMLDecoder xd = new XMLDecoder(stream);

			Object obj = xd.readObject();
			if (obj instanceof HashMap)
				records = (HashMap) obj;
			stream.close();
			xd.close();
			return records.size();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
			return -2;
		}
	}

	/**
	 * Sets the folder where the two-factor authentication records are stored.
	 * @param f storage folder
	 */
	public void setStorageDir(File f) {
		storageDir = f;
	}

	/**
	 * Returns the Singleton instance of this class.
	 * @return instance
	 */
	public static TwoFactorAuthManager getInstance() {
		if (instance == null)
			instance = new TwoFactorAuthManager();
		return instance;
	}
	
	// Interface used for rules based decisions

	/**
	 * Identifies the {@link UserFilter2} callback handler to be called
	 * from {@link #pruneUsers()}
	 * @param uf callback object
	 */
	public void setUserFilter( UserFilter2 uf ) {
		userFilter = uf;
	}

	private void saveXml() {
		try {
			BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(getStorageFile()));
			XMLEncoder xe = new XMLEncoder(bis, EMPTY_VALUE, true, 0);
			xe.writeObject(records);
			xe.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
		}
	}

	/**
	 * Adds a recrord if this user does not have one, else replaces the old object with this new object
	 * @param rec the two-factor authentication record for a particular LoginName
	 */
	public void addRecord(TFARecord rec) {
		if (records == null)
			records = new HashMap();
		records.put(rec.getUserId(), rec);
	}

	/**
	 * Saves the two-factor authentication record to the storage area. The file name is pre-defined.
	 */
	public void save() {
		if (xmlStorage) {
			saveXml();
			return;
		}

		String str;
		String crlf = "\r\n";
		try {
			Writer w = new FileWriter(getStorageFile());
			Iterator itr = records.values().iterator();
			TFARecord rec;
			while (itr.hasNext()) {
				rec = (TFARecord) itr.next();
				str = rec.deflate() + crlf;
				w.write(str);
			}
			w.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
		}
	}

	/**
	 * Loads two-factor authentication records from the storage location. Invalid records, if any, are ignored
	 * @return the number of valid two-factor authentication records
	 */
	public int loadRecords() {
		records = new HashMap();

		File srcFile = getStorageFile();
		if (!srcFile.exists())
			return -1;

		if (xmlStorage)
			return loadXml(srcFile);

		FileReader fr;
		try {
			fr = new FileReader(getStorageFile());
			LineNumberReader lnr = new LineNumberReader(fr);

			String line;
			TFARecord rec;
			while ((line = lnr.readLine()) != null) {
				// skip blank lines
				if ( line.trim().isEmpty() )
					continue;
				
				try {
					rec = new TFARecord(line);
					addRecord(rec);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, 
							new StringBuilder(  StringDecoder.decode("") ).append(line).toString() );
				}
			}
			lnr.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
		}

		return records.size();
		
	}

	/**
	 * Returns the concrete email two-factor authentication handler 
	 * @return email handler
	 */
	public TwoFactorAuthHandler getEmailHandler() {
		return emailHandler;
	}

	private TwoFactorAuthManager() {
		loadRecords();
	}

	/**
	 * This method sets handlers for email and time-based one-time password two-factor authentication. 
	 * If you want to set the sms handler, then explicitly set the handler by calling {@link #setSmsHandler(TwoFactorAuthHandler)}
	 * @param eth email two-factor authentication handler
	 * @param tth time-based one-time password two-factor authentication handler
	 */
	public void setHandlers(TwoFactorAuthHandler eth, TwoFactorAuthHandler tth) {
		emailHandler = eth;
		totpHandler = tth;
	}

	/**
	 * Removes a two-factor authentication record from this manager object. Accepts NULL as input.
	 * @param LoginName
	 */
	public void removeRecord(String LoginName) {
		if (LoginName != null)
			records.remove(LoginName);
	}

	/**
	 * Removes the user ids rejected by the user filter from the two-factor authentication records.
	 */
	public void pruneUsers() {
		if (userFilter == null)
			return;

		List stales = new ArrayList();
		Iterator itr = this.records.keySet().iterator();
		String userId;
		while (itr.hasNext()) {
			userId = (String) itr.next();
			if (!userFilter.accept(userId))
				stales.add(userId);
		}

		itr = stales.iterator();
		String s;
		while (itr.hasNext()) {
			s = (String) itr.next();
			records.remove(s);
		}
	}
	
	/**
	 * Returns the file where the two-factor authentication records are stored
	 * @return file object
	 */
	public File getStorageFile() {
		if (xmlStorage)
			return new File(storageDir,  StringDecoder.decode("") );
		else
			return new File(storageDir,  StringDecoder.decode("") );
	}

	/**
	 * Returns the TFARecord for this particular LoginName
	 * @param LoginName login name
	 * @return two-factor authentication record
	 */
	public TFARecord getRecord(String LoginName) {
		if (System.getProperty( StringDecoder.decode(""), 
				 StringDecoder.decode("") ).equals(  StringDecoder.decode("") ))
			return records.get(LoginName);
		else
			return null;
	}

	/**
	 * Sets the concrete SMS two-factor authentication handler
	 * @param smsf SMS handler
	 */
	public void setSmsHandler(TwoFactorAuthHandler smsf) {
		this.smsHandler = smsf;
	}

	/**
	 * Sets the concrete email two-factor authentication handler
	 * @param emailf email handler
	 */
	public void setEmailHandler(TwoFactorAuthHandler emailf) {
		this.emailHandler = emailf;
	}

	/**
	 * Sets the concrete TOTP two-factor authentication handler
	 * @param totpf TOTP handler
	 */
	public void setTotpHandler(TwoFactorAuthHandler totpf) {
		this.totpHandler = totpf;
	}

	
}
