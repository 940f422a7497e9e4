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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The storage manager for the TFA records.
 */
public class TfaManager
{
	/**
	 * The {@code TfaValidator} object for TOTP (Time-Based One Time Password). 
	 * Note that it may be null, if the application did not intend to support 
	 * TOTP/Google Authenticator
	 */
	private TfaValidator totpProvider;
		
	/** 
	 * The key is the username 
	 */
	private Map<String, TFARecord> records;
	
	private File storageDir = new File(unnamed.I.C(""));
	
	private static TfaManager instance = null;
	public final static String EMPTY = "";
	
	/** 
	 * Decides which users keep their TFA records
	 */
	private UserFilter userFilter;
	
	private TfaValidator smsProvider;
	private TfaValidator emailProvider;

	/** When set, the 2FA records are stored in the XML format.
	 *
	 * @see #save
	 * @see #load
	 */
	private boolean xmlStorage = System.getProperty(unnamed.I.C(""), TfaManager.EMPTY).equals(unnamed.I.C("")); 
	
	public TfaValidator getTotpProvider()
	{
		return totpProvider;
	}
		
	/** Removes REJECTED user records from the {@code TfaManager.records} */
	public void removeRejectedRecords()
	{	
		if ( userFilter == null)
			return;
		
		List<String> rejectedUsers = new ArrayList<String>();
		
		// Find the users that do not match the given {@code UserFilter} 
		for ( String username : records.keySet())
		{
			if ( ! userFilter.accept(username))
				rejectedUsers.add(username);
		}
		
		// Now remove them
		for ( String rejectedUser : rejectedUsers)
			records.remove(rejectedUser);
	}
	
	/**
	 * Sends the initialization code to the user for the given record
	 * @param tfaRecord
	 */
	public void sendCode(HttpServletRequest request, TFARecord tfaRecord)
	{
		TfaValidator tfaValidator = providerFor(tfaRecord);
				
		if ( tfaValidator == null)
			LoggingFW.log(40000, this, 
					unnamed.I.C("") + tfaRecord.getTfaType());
		else
			tfaValidator.sendCode(request, tfaRecord.getUserId(), tfaRecord.getTfaData());
	}
	
	/**
	 * @param totpProvider the totpProvider to set
	 */
	public void setTotpProvider(TfaValidator totpProvider)
	{
		this.totpProvider = totpProvider;
	}
	
	/**
	 * Returns the number of records loaded, or -1 if the input file
	 * did not exist, or -2 is problems parsing the file.
	 */
	public int load()
	{
		records = new HashMap<String, TFARecord>();
		File file = this.getStorageFile();
		if (! file.exists())
			return -1;
		
		// Load from XML?
		if ( xmlStorage)
			return loadXml(file);
		
		try
		{
			// Load the lines from the file
		    FileReader inputReader = new FileReader(this.getStorageFile());
		    LineNumberReader reader = new LineNumberReader(inputReader);
		    String line;
		  
		    // 	Read each line in the file
			while ((line = reader.readLine()) != null)
			{		
				// Skip over empty line
				if ( line.trim().isEmpty())
					continue;
				
				try
				{
					this.addRecord(new TFARecord(line));
				}
				catch (InvalidInputException e)
				{
					LoggingFW.log(40000, this, unnamed.I.C("") + line);
				}
			}
			
			// Close the reader
			reader.close();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());			
		}
		
		return this.records.size();
	}
	
	/**
	 * @return the emailProvider
	 */
	public TfaValidator getEmailProvider()
	{
		return emailProvider;
	}

	/**
	 * @param smsProvider the smsProvider to set
	 */
	public void setSmsProvider(TfaValidator smsProvider)
	{
		this.smsProvider = smsProvider;
	}

	public void setEmailAndTotpProviders(TfaValidator emailProvider, TfaValidator totpProvider)
	{
		this.emailProvider = emailProvider;
		this.totpProvider = totpProvider;
	}
	
	/**
	 * @param emailProvider the emailProvider to set
	 */
	public void setEmailProvider(TfaValidator emailProvider)
	{
		this.emailProvider = emailProvider;
	}

	public static TfaManager getInstance()
	{
		if ( instance == null)
		{
			instance = new TfaManager();			
		}
		
		return instance;
	}
	
	/**
	 * Returns the record for the given user, does not take into account 
	 * filter
	 * @param username
	 */
	public TFARecord getRecord(String username) 
	{
		if ( System.getProperty(unnamed.I.C(""), unnamed.I.C("")).equals(unnamed.I.C("")))
			return records.get(username);
		
		return null;
	}

	private TfaManager()
	{
		load();
	}
	
	/**
	 * Persists the TFA record map using XML encoder. No errors, but will provide
	 * the exception message in the log.
	 */
	private void saveXml()
	{
		try
		{
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(this.getStorageFile()));
	        XMLEncoder encoder = new XMLEncoder(os, "", true, 0);
	        encoder.writeObject(this.records);
	        encoder.close();			
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}	
	}
	
	public boolean validateCode(HttpServletRequest request, String username, String code)
	{
		TFARecord tfaRecord = this.getRecord(username);
		TfaValidator tfaValidator = providerFor(tfaRecord);
		
		if ( tfaValidator == null)
			LoggingFW.log(40000, this, 
					unnamed.I.C("") + tfaRecord.getTfaType());
		else
		{
			TfaValidator.TFAValidatorResults results = tfaValidator.validate(request, username, tfaRecord.getTfaData(), code);
			if ( results != null)
			{
				if ( results == TfaValidator.TFAValidatorResults.pass)
					return true;
				
				return false;
			}
			// a null result counts as a failure
		}

		return false;
	}
	
	/**
	 * Loads the TFA record map using XML decoder. Returns -2 on errors, and
	 * provides the exception message in the log.
	 */
	private int loadXml(File file)
	{
		try
		{
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			 XMLDecoder decoder = new XMLDecoder(is);

			 // Read the records back into the map
			 Object obj = decoder.readObject();
			 if (obj instanceof HashMap<?, ?>)
				 records = (HashMap<String, TFARecord>) obj;
			 
			 is.close();
			 decoder.close();
			 return records.size();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			return -2;
		}			
	}
	
	public void addRecord(TFARecord tfaRecord)
	{
		if ( records == null)
			records = new HashMap<String, TFARecord>();
		
		records.put(tfaRecord.getUserId(), tfaRecord);
	}
	
	/**
	 * Saves the list of the current records onto the disk 
	 */
	public void save()
	{
		if (xmlStorage)
		{
			saveXml();
			return;
		}
		
		// Persist now
		String lineFeed = "\r\n";  
		try
		{
			FileWriter writer = new FileWriter(this.getStorageFile());
			for ( TFARecord tfaRecord : records.values())
				writer.write(tfaRecord.deflate() + lineFeed);
			writer.close();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
	}
	
	/**
	 * @param userFilter the userFilter to set
	 */
	public void setUserFilter(UserFilter userFilter)
	{
		this.userFilter = userFilter;
	}

	/**
	 * @return the storage file
	 */
	public File getStorageFile()
	{
		if (xmlStorage)
			return new File(storageDir, unnamed.I.C(""));
		else
			return new File(storageDir, unnamed.I.C(""));			
	}

	/**
	 * For the given user, will remove the TFA records.
	 * @param username
	 */
	public void removeRecord(String username)
	{
		if ( username != null)
			this.records.remove(username);
	}

	/** Returns the {@code TfaValidator} object that is responsible for 
	 * validating the given {@code TfaRecord}. Returns NULL when there
	 * is no validator available
	 * 
	 * @param tfaRecord
	 */
	public TfaValidator providerFor(TFARecord tfaRecord)
	{
		if ( tfaRecord.getTfaType() == TFARecord.TFAType.tfaEmail)
			return emailProvider;
		if ( tfaRecord.getTfaType() == TFARecord.TFAType.tfaSms)
			return smsProvider;
		if ( tfaRecord.getTfaType() == TFARecord.TFAType.tfaTotp)
			return totpProvider;
		
		return null;
	}

	/**
	 * @param storageDir the storageDir to set
	 */
	public void setStorageDir(File storageDir)
	{
		this.storageDir = storageDir;
	}
	
	/**
	 * @return the smsProvider
	 */
	public TfaValidator getSmsProvider()
	{
		return smsProvider;
	}
	
}
