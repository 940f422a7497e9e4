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
 * Singleton class that knows how to handle various types of two-factor authentication 
 *
 */
public class TfaManager {	


	private File baseDir = new File("") ;
	private RecordFilter filter ;
	
	/**
	 * In memory store for all user records
	 */
	private Map <String, TFARecord> records ;
	
	/**
	 * Tells whether records are saved as XML or in a text file.
	 */
	private boolean xmlStorage = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));   

	/**
	 * Class that knows how to send email with code to a user's email address.
	 */
	private TfaProvider emailProvider ;
	
	/**
	 * Class that knows how to send SMS with code to a user's cell phone.
	 */
	private TfaProvider smsProvider ;
	
	/**
	 * Class that knows how to generate a TOTP token
	 */
	private TfaProvider totpProvider ;

	
    public static final String EMPTY_VALUE = "";

	
	private static TfaManager instance = null ;
	

	/*====================================================================================
	 * 
	 * @return an instance of the EmailProvider
	 *==================================================================================== */
	public TfaProvider getEmailProvider() {
		return emailProvider;
	}
	
	

	/*====================================================================================
	 * 
	 * @return an instance of the SMSProvider
	 *==================================================================================== */
	public TfaProvider getSmsProvider() {
		return smsProvider;
	}

	
	/*====================================================================================
	 * 
	 * @return an instance of the TOTP provider
	 *==================================================================================== */
	public TfaProvider getTotpProvider() {
		return totpProvider;
	}
	
	/*====================================================================================
	 * Returns the single instance, creating it on first use
	 *==================================================================================== */
	public static TfaManager getInstance() {
		if (instance == null) instance = new TfaManager() ;
		return instance ;
	}


	/*====================================================================================
	 * Loads the records from the storage file
	 *==================================================================================== */
	private TfaManager() {
		loadRecords() ;
	}

	/*====================================================================================
	 * Configure this before trying to send codes or authenticating users 2FA
	 *==================================================================================== */
	public void setEmailProvider(TfaProvider tfaProvider) {
		emailProvider = tfaProvider;
	}


	/*====================================================================================
	 * 
	 * @param tfaProvider
	 *==================================================================================== */
	public void setTotpProvider(TfaProvider tfaProvider) {
		totpProvider = tfaProvider;
	}

	
	/*====================================================================================
	 * 
	 * @param emailProvider
	 * @param totpProvider
	 *==================================================================================== */
	public void setProviders(TfaProvider emailProvider, TfaProvider totpProvider) {
		this.emailProvider = emailProvider;
		this.totpProvider  = totpProvider ;
	}


	/*====================================================================================
	 * Returns the appropriate 2FA provider instance for the given record, depending on the 
	 * type of 2FA that was set up for the user.
	 *==================================================================================== */
	public TfaProvider getProviderFor(TFARecord record) {
		if (record.getTfaType() == TFARecord.TFAType.tfaEmail) return emailProvider ;
		if (record.getTfaType() == TFARecord.TFAType.tfaSms)   return smsProvider ;
		if (record.getTfaType() == TFARecord.TFAType.tfaTotp)  return totpProvider ;
		return null ;
	}


	public int loadRecords() {
		records = new HashMap<String, TFARecord>() ;

		File storageFile = getStorageFile() ;
		if (!storageFile.exists()) return -1 ;

		if (xmlStorage) return loadFromXml(storageFile) ; 
			
		try {
			FileReader   fr = new FileReader(getStorageFile()) ;
			LineNumberReader br = new LineNumberReader(fr) ;

			String s ;
			while ((s = br.readLine()) != null) {
				if (s.trim().isEmpty()) continue ;

				try {
					addRecord(new TFARecord(s)) ;
				}
				catch (InvalidInputException iie) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(s).toString()) ;
				}
			}
			br.close() ;
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString()) ;
		}

		return records.size() ;
	}



	public void setFilter(RecordFilter filter) {
		this.filter = filter;
	}


	/*====================================================================================
	 * Changes the location where the TFAmanager will look for the file that contains 
	 * users 2FA information.
	 * 
	 * @param baseDir
	 *==================================================================================== */
	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir ;
	}

	/*====================================================================================
	 * Returns the file from which 2FA user records will be loaded
	 *==================================================================================== */
	public File getStorageFile() {
		if (xmlStorage) return new File(baseDir, StringDecoder.xorDecode("")) ; 
		else            return new File(baseDir, StringDecoder.xorDecode("")) ;
	}
	
	
	public TFARecord getRecord(String s) {
		String tfaStorage =  System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		if (tfaStorage.equals(StringDecoder.xorDecode(""))) return (TFARecord)records.get(s) ;
		return null ;
	}


	/*====================================================================================
	 * Allows 2FA code (AKA token / PIN ) to be sent to a user
	 *==================================================================================== */
	public void sendCode(HttpServletRequest request, TFARecord tfaRecord) {
		TfaProvider tfaProvider = getProviderFor(tfaRecord) ;

		if (tfaProvider == null) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(tfaRecord.getTfaType()).toString()) ;
			return ;
		}

		tfaProvider.sendCode(request, tfaRecord.getUserId(), tfaRecord.getTfaData()) ; ;
	}
	
		
	/*====================================================================================
	 * Verifies the 2FA code (AKA token / PIN ) provided by a user
	 * Returns true if code was verified properly, false otherwise
	 *==================================================================================== */
	public boolean checkCode(HttpServletRequest request, String userId, String providedCode) {
		TFARecord tfaRecord = getRecord(userId) ;

		TfaProvider tfaProvider = getProviderFor(tfaRecord) ;
		if (tfaProvider == null) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(tfaRecord.getTfaType()).toString()) ;
			return false ;
		}

		TfaProvider.TFAValidatorResults result = tfaProvider.validate(request, userId, tfaRecord.getTfaData(), providedCode) ;
		if (result == null) return false ;

		return (result == TfaProvider.TFAValidatorResults.pass) ;
	}



	public void removeRecord(String userName) {
		if (userName != null) records.remove(userName) ;
	}


	private int loadFromXml(File storageFile2) {
		try {
			InputStream                input = new BufferedInputStream(new FileInputStream(storageFile2));
			XMLDecoder                 d     = new XMLDecoder(input);
			Object                     o     = d.readObject() ;

			if (o instanceof HashMap<?, ?>) records = (HashMap<String, TFARecord>) o;
			
			input.close();
			d.close();
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString()) ;
			return -2 ;
		}
		return records.size() ;
	}


	public void addRecord(TFARecord tfaRecord) {
		if (records == null) records = new HashMap<String, TFARecord>() ;
		records.put(tfaRecord.getUserId(), tfaRecord) ;
	}


	public void saveRecords() {
		if (xmlStorage) {
			saveAsXml() ;
			return ;
		}

		String EOL = "\r\n" ;
		try {
			Writer writer = new FileWriter(getStorageFile()) ;
			for (Iterator<TFARecord> i = records.values().iterator(); i.hasNext();) {
				TFARecord record = i.next();
				String line = new StringBuilder(String.valueOf(record.deflate())).append(EOL).toString();
				writer.write(line) ;
			}
			writer.close();
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString()) ;
		}
	}


	private void saveAsXml() {
		try {
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(getStorageFile()));
			XMLEncoder   e      = new XMLEncoder(output, "", true, 0);
			e.writeObject(records) ;
			e.close(); 
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString()) ;
		}
	}


	public void applyFilter() {
		if (filter == null) return ;

		List<String> forRemoval = new ArrayList<String>() ;

		for (Iterator<String> i = records.keySet().iterator(); i.hasNext();) {
			String username = (String)i.next();
			if (!filter.accept(username)) {
				forRemoval.add(username) ;
			}
		}
		for (Iterator<String> i = forRemoval.iterator(); i.hasNext();) {
			String username = i.next();
			records.remove(username) ;
		}
	}


	/*====================================================================================
	 * Configure this before trying to send codes or authenticating users 2FA
	 *==================================================================================== */
	public void setSmsProvider(TfaProvider smsProvider) {
		this.smsProvider = smsProvider ;
	}
}
