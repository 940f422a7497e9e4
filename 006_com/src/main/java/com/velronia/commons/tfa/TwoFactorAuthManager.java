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
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the two factor auth records, loads and saves them from the storage file and dispatches to the installed {@link TfaValidator} objects.
 */
public class TwoFactorAuthManager {

	public final static String EMPTY			= "";
	
	private UserIdFilter userIdFilter;

	/**
	 * If true, saves and reads from an XML file. If false, reads a record at a time (<i>line by line</i>).
	 */
	private boolean xmlStorage;

	/**
	 * The two factor auth records, keyed by user id.
	 */
	private Map<String, TFARecord> records;

	/** This is the directory holding the storage file. */
	private File storageDirectory = new File(EMPTY);
	
	private static TwoFactorAuthManager instance = null;

	private TfaValidator emailAuth;

	private TfaValidator smsAuth;

	public TfaValidator getSmsAuth() {
		return smsAuth;
	}

	public void setSmsAuth(TfaValidator p_smsAlgorithm) {
		smsAuth = p_smsAlgorithm;
	}

	private TfaValidator totpAuth;

	// Reads the storage mode and loads the stored records
	private TwoFactorAuthManager() {
		String save = System.getProperty(unnamed.I.d(""), EMPTY);
		xmlStorage = save.equals(unnamed.I.d(""));
		loadRecords();
	}

	/**
	 * Returns the {@link TFARecord} specified by the user name. If there is one in the system, it will return a valid {@link TFARecord} or else null.
	 * 
	 * @param p_userIdOrEmail
	 * @return Null if there is no record specified by the user name
	 */
	public TFARecord getRecord(String p_userIdOrEmail) {
		// Records are only looked up when the system property has the expected value
		if (System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			TFARecord r = records.get(p_userIdOrEmail);
			return r;
		}

		else {
			return null;
		}
	}

	public static TwoFactorAuthManager getInstance() {
		if (instance == null) {
			instance = new TwoFactorAuthManager();
		}
		return instance;
	}

	public void addRecord(TFARecord p_record) {
		if (records == null) {
			records = new HashMap<String, TFARecord>();
		}
		records.put(p_record.getUserId(), p_record);
	}

	public void setEmailAndTotpAuth(TfaValidator emailAuth, TfaValidator totpAuth) {
		this.emailAuth = emailAuth;
		this.totpAuth = totpAuth;
	}

	/**
	 * Send verification code for the specified record. This method redirects calls to {@link TfaValidator#sendVerificationCode(HttpServletRequest, String, String)} method.
	 * 
	 * @param p_request
	 * @param p_record
	 */
	public void sendVerificationCode(HttpServletRequest p_request, TFARecord p_record) {
		TfaValidator auther = getAuthFor(p_record);
		if (auther == null) {
			LoggingFW.log(40000, this, unnamed.I.d("") + p_record.getTfaType());
			return;
		}
		auther.sendVerificationCode(p_request, p_record.getUserId(), p_record.getTfaData());
	}

	/**
	 * @return the emailAuth
	 */
	public TfaValidator getEmailAuth() {
		return emailAuth;
	}

	/**
	 * Get the pre-installed auther object for the specified record.
	 * 
	 * @param p_record
	 * @return the auther object or null if we found none.
	 */
	public TfaValidator getAuthFor(TFARecord p_record) {
		if (p_record.getTfaType() == TFARecord.TFAType.tfaEmail) {
			return emailAuth;
		} else if (p_record.getTfaType() == TFARecord.TFAType.tfaSms) {
			return smsAuth;
		} else if (p_record.getTfaType() == TFARecord.TFAType.tfaTotp) {
			return totpAuth;
		} else {
			return null;
		}
	}

	/**
	 * @return The pre-installed TOTP auther
	 */
	public TfaValidator getTotpAuth() {
		return totpAuth;
	}

	/**
	 * Loads the data from the specified XML file into the {@link #records} variable of this class.
	 * 
	 * @param p_file The file that has been XML-encoded
	 * @return The record count, or -2 if the file could not be read.
	 */
	@SuppressWarnings("unchecked")
	private int loadXmlRecords(File p_file) {
		try {
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(p_file));
			XMLDecoder d = new XMLDecoder(input);
			Object lm = d.readObject();
			if (lm instanceof Map) {
				records = (Map<String, TFARecord>) lm;
			}
			input.close();
			d.close();
			return records.size();

		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return -2;
		}
	}

	/**
	 * Saves all records. It deflates each record into a single line and writes them, unless XML storage is used.
	 * 
	 * @see TFARecord
	 */
	public void saveRecords() {
		if (xmlStorage) {
			saveXmlRecords();
			return;
		}

		// The saving is done line by line
		String lineSeparator = "\r\n";
		try {
			FileWriter fw = new FileWriter(getStorageFile());

			Iterator<TFARecord> iter = records.values().iterator();
			while (iter.hasNext()) {
				TFARecord m = (TFARecord) iter.next();
				String line = m.deflate() + lineSeparator;
				fw.write(line);
			}
			fw.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
		}
	}

	/**
	 * @param emailAuth the emailAuth to set
	 */
	public void setEmailAuth(TfaValidator emailAuth) {
		this.emailAuth = emailAuth;
	}

	/**
	 * Removes the record specified by the username.
	 * 
	 * @param p_userId
	 */
	public void removeRecord(String p_userId) {
		if (p_userId != null) {
			records.remove(p_userId);
		}
	}

	/**
	 * Saves the records as an XML-encoded map.
	 */
	private void saveXmlRecords() {
		try {
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(getStorageFile()));
			XMLEncoder e = new XMLEncoder(output, EMPTY, true, 0);
			e.writeObject(records);
			e.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
		}
	}

	/**
	 * Loads the contents of the storage file into the {@link #records} map.
	 * 
	 * @return The record count, -1 if the storage file doesn't exist, or -2 if the XML file could not be read.
	 */
	public int loadRecords() {
		records = new HashMap<String, TFARecord>();
		File f = getStorageFile();
		if (!f.exists()) {
			return -1;
		}

		if (xmlStorage) {
			return loadXmlRecords(f);
		}

		try {
			// The reading is done line by line. Each line has a single record
			// that needs to be inflated.
			FileReader fr = new FileReader(getStorageFile());
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}

				try {
					TFARecord m = new TFARecord(line);
					addRecord(m);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, unnamed.I.d("") + line);
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
		}

		return records.size();
	}

	/**
	 * Removes the records whose user id is rejected by the {@link UserIdFilter} set via {@link #setUserIdFilter(UserIdFilter)}.
	 */
	public void purgeRejectedRecords() {
		if (userIdFilter == null) {
			return;
		}

		List<String> al = new ArrayList<String>();
		Iterator<String> iter1 = records.keySet().iterator();
		while (iter1.hasNext()) {
			String userId = (String) iter1.next();
			if (userIdFilter.matches(userId) == false) {
				al.add(userId);
			}
		}

		Iterator<String> iter2 = al.iterator();
		while (iter2.hasNext()) {
			String userId = (String) iter2.next();
			records.remove(userId);
		}
	}

	public File getStorageFile() {
		if (xmlStorage) {
			File sf = new File(storageDirectory, unnamed.I.d(""));
			return sf;
		} else {
			File sf = new File(storageDirectory, unnamed.I.d(""));
			return sf;
		}
	}

	public void setTotpAuth(TfaValidator totpAuth) {
		this.totpAuth = totpAuth;
	}

	/**
	 * Validate the user entered verification code and return true/false. This is typically called during the login process.
	 * <p>
	 * This method redirects calls to {@link TfaValidator#validate(HttpServletRequest, String, String, String)} method.
	 * 
	 * @param p_request
	 * @param p_userId
	 * @param p_password
	 * @return True if validation is successful, otherwise false.
	 */
	public boolean verify(HttpServletRequest p_request, String p_userId, String p_password) {
		TFARecord record = getRecord(p_userId);
		TfaValidator auther = getAuthFor(record);
		if (auther == null) {
			LoggingFW.log(40000, this, unnamed.I.d("") + record.getTfaType());
			return false;
		}

		TfaValidator.TFAValidatorResults verificationResult = auther.validate(p_request, p_userId, record.getTfaData(), p_password);
		if (verificationResult != null) {
			if (verificationResult == TfaValidator.TFAValidatorResults.pass) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void setUserIdFilter(UserIdFilter p_userIdFilter) {
		this.userIdFilter = p_userIdFilter;
	}

	public void setStorageDirectory(File storageDirectory) {
		this.storageDirectory = storageDirectory;
	}
}
