/*
 * Keeps every user's two-factor record in one in-memory map keyed by user ID, loads and saves that
 * map under the config folder, and passes code generation and checking to the validator registered
 * for each record's type. The map is loaded when the single instance is built and written only by
 * saveRecords, so unsaved addRecord or removeRecord changes are lost. Storage is either one
 * deflated line per record or an XMLEncoder dump, chosen by a system property. Validators must be
 * registered before initiate2FA or validate, or those calls log and give up.
 */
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
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A class to manage "Two factor Authentication" using many of the currently-supported methods
 * such as TOTP, Email, SMS, etc. 
 */
public class TwoFactorAuthManager {
	private static TwoFactorAuthManager singleton = null;
	/**
	 * The first call builds the instance and so reads the record file; later calls return the same
	 * object.
	 */
	public static TwoFactorAuthManager getInstance() {
		if (singleton == null)
			singleton = new TwoFactorAuthManager();
		return singleton;
	}
	public static final String LOG_STR = "TwoFactorAuth";
	private File configFolder = new File("config");
	private TFAUserValidator downstreamUserValidator;
	private TFAValidator emailValidator;
	private TFAValidator smsValidator;
	private TFAValidator totpValidator;
	/**
	 * Read once when the instance is built; it picks both the file name and the format for inflate
	 * and saveRecords.
	 */
	private boolean USE_XML_PERSISTENCE = System.getProperty("use.xml.for.tfa.persistence", "false").equals("true");
	
	private Map<String, TFARecord> records;
	
	private TwoFactorAuthManager() {
		inflate();
	}

	/**
	 * A later record with the same user ID replaces the earlier one.
	 */
	public void addRecord(TFARecord oneRecord) {
		if (records == null)
			records = new HashMap<String, TFARecord>();
		records.put(oneRecord.getUserId(), oneRecord);
	}

	/**
	 * Does nothing without a downstream validator. Invalid IDs are collected first and removed
	 * afterwards, because removing keys while iterating the key set would throw
	 * ConcurrentModificationException.
	 */
	public void cleanup() {
		if (downstreamUserValidator == null)
			return;
		
		List<String> candidates = new ArrayList<String>();
		for (String oneUser : records.keySet()) { // One user ID at a time
			if (!downstreamUserValidator.isUserValid(oneUser)) {
				candidates.add(oneUser);
			}
		}
		
		for (String oneUser : candidates) {
			records.remove(oneUser);
		}
		
	}
	
	/**
	 * Returns null when the matching validator was never set; only setSmsValidator sets the SMS
	 * one.
	 */
	public TFAValidator getAppropriateValidator(TFARecord aRecord) {
		if (aRecord.getTfaType() == TFARecord.TFAType.tfaEmail) {
			return emailValidator;
		} else if (aRecord.getTfaType() == TFARecord.TFAType.tfaSms) {
			return smsValidator;
		} else if (aRecord.getTfaType() == TFARecord.TFAType.tfaTotp) {
			return totpValidator;
		} 
		return null;
	}
	
	public TFAValidator getEmailValidator() {
		return emailValidator;
	}

	public File getFile() {
		if (USE_XML_PERSISTENCE)
			return new File(configFolder, "TFARecs.xml");
		return new File(configFolder, "TFARecs.dat");
	}
	
	/**
	 * Affects only later inflate and saveRecords calls; records already loaded stay in memory.
	 */
	public void setConfigFolder(File cf) {
		configFolder = cf;
	}

	/**
	 * The enable.two.factor.auth property is read on each call, and any value other than "true"
	 * makes every lookup return null.
	 */
	public TFARecord getRecord(String userId) {
		if (System.getProperty("enable.two.factor.auth", "true").equals("true")) {
			return records.get(userId);
		}
		
		return null;
	}

	public TFAValidator getSmsValidator() {
		return smsValidator;
	}

	public TFAValidator getTotpValidator() {
		return totpValidator;
	}
	
	/**
	 * Clears the map first. It returns -1 for an absent file, -2 from the XML path on a read
	 * error, or else the record count. Blank lines are skipped, and lines that fail to parse are
	 * logged and dropped without stopping the load.
	 */
	public int inflate() {		
		records = new HashMap<String, TFARecord>();

		File inputFile = getFile();
		if (!inputFile.exists()) {
			return -1;
		}
		
		if (USE_XML_PERSISTENCE) {
			return inflateFromXml(inputFile);
		}
		
		try {			
			Reader fReader = new FileReader(getFile());
			LineNumberReader reader = new LineNumberReader(fReader);
			
			while (true) {

				String oneLine = reader.readLine();
				if (oneLine == null) {
					reader.close();
					break;
				}
				
				if (oneLine.trim().isEmpty())
					continue; // Ignore blank lines
					
				// Turn to object
				try {
					TFARecord oneRecord = new TFARecord(oneLine);
					addRecord(oneRecord);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, "Invalid record encountered for TFA. Record: " + oneLine );
				}
				
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read data for TFA. " + e.getMessage());
		}
		
		return records.size();
	}
	
	private int inflateFromXml(File inputFile) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(inputFile));
			XMLDecoder decoder = new XMLDecoder(in);
			Object oRead = decoder.readObject();
			// If the decoded object is not a Map, the empty map from inflate stays and zero is
			// returned.
			if (oRead instanceof Map<?, ?>) {
				records = (Map<String, TFARecord>)oRead;
			} 
			in.close();
			decoder.close();
			return records.size();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read TFA Records. " + e.getMessage());
		}
		return -2;
	}

	public void initiate2FA(HttpServletRequest request, TFARecord tfaRecord) {
		TFAValidator validator = getAppropriateValidator(tfaRecord);
		if (validator == null) {
			LoggingFW.log(40000, this, "No appropriate validator found. Validator type: " + tfaRecord.getTfaType() );
			return;
		}
		validator.generateCode(request, tfaRecord.getUserId(), tfaRecord.getTfaData());
	}

	/**
	 * Sets only the email and TOTP validators; the SMS validator needs setSmsValidator.
	 */
	public void initialize(TFAValidator emailValidator, TFAValidator totpValidator) {
		this.emailValidator = emailValidator;
		this.totpValidator  = totpValidator;
	}

	public void removeRecord(String userId) {
		if (userId  != null) { 
			records.remove(userId);
		}
	}

	/**
	 * Rewrites the whole file as one deflated record per CRLF-terminated line, in the map's
	 * iteration order.
	 */
	public void saveRecords() { 
		if (USE_XML_PERSISTENCE) {
			saveRecordToXml();
			return;
		}
		
		final String NL = "\r\n";
		
		try {
			Writer output = new FileWriter(getFile()); // Overwrite existing

			Collection<TFARecord> values = records.values();
			for (TFARecord oneRecord : values) {
				String oneLine = oneRecord.deflate() + NL;
				output.write( oneLine );
			}
		
			output.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to write TFA records. " + e.getMessage());
		}
	}
	
	private void saveRecordToXml() {
		
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(getFile()));
			// Writes UTF-8 with an XML declaration and no indentation.
			XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
			encoder.writeObject(records);
			encoder.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to save TFA Records. " + ex.getMessage());
		}
		
	}
	
	public void setDownstreamUserValidator(TFAUserValidator validator) {
		downstreamUserValidator = validator;
	}
	
	public void setEmailValidator(TFAValidator emailValidator) {
		this.emailValidator = emailValidator;
	}

	public void setSmsValidator(TFAValidator smsValidator) {
		this.smsValidator = smsValidator;
	}

	public void setTotpValidator(TFAValidator totpValidator) {
		this.totpValidator = totpValidator;
	}

	/**
	 * Only a pass result returns true; fail, error, missing and a null result all return false.
	 */
	public boolean validate(HttpServletRequest request, String uid, String tfaCode) {

		TFARecord tfaRecord = getRecord(uid);
		
		TFAValidator validator = getAppropriateValidator(tfaRecord);
		if (validator == null) {
			LoggingFW.log(40000, this, "No appropriate validator found. Validator type: " + tfaRecord.getTfaType() );
			return false;
		}
		
		TFAValidator.TFAValidatorResults vResults = validator.validateTFA(request, uid, tfaRecord.getTfaData(), tfaCode );
		if (vResults != null) {
			if (vResults == TFAValidator.TFAValidatorResults.pass) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}
}
