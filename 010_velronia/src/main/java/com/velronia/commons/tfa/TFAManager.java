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
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Two Factor Authentication Manager class.
 * 
 * Responsibilities:
 *  - Store seeds (aka 2FA authentication data) in a file
 *  - Maintain a list of all seeds (i.e. user to seed mappings in memory)
 *  - Prune stale seeds
 * - Send codes
 * - Validate codes
 *
 */
public class TFAManager
{
    /**
     * A constant to represent the empty string
     */
    public static final String EMPTY = "";
	
	
    /**
     * Singleton instance of this class
     */
    private static TFAManager instance = null;
    
    private boolean useXmlStorage;
    
    /**
     * Handler object for TOTP (Timed One Time Password)
     */
    private TFAHandler totpHandler;

    /**
     * Handler object for E-mail based 2FA
     */
    private TFAHandler emailHandler;

    /**
     * Handler object for SMS based 2FA
     */
    private TFAHandler smsHandler;

    /**
     * Maintains all the seed records in memory aka Map of 2FA records.
     */
    private Map<String, TFARecord> records;
    
    /**
     * Folder holding the 2FA storage file
     */
    private File storageFile = new File(StringDecoder.decode(""));
        
    /**
     * This is an optional filter that can be used in purging stale user IDs
     */
    private UserValidator userFilter;
    
    /**
     * Prevents instantiation
     */
    private TFAManager()
    {
        useXmlStorage = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
    	loadRecords();
    }
    
    
    /**
     * Singleton access
     * @return Singleton instance of this class
     */
    public static TFAManager getInstance()
    {
        if( instance == null )
        {
            instance = new TFAManager();
        }
        return instance;
    }
    
    
    /**
     * Adds one seed record to the in-memory map of records.
     * @param rec An instance of {@link TFARecord}. If it already record exists
     * for a user ID, it will be overwritten
     */
    public void addRecord( TFARecord rec )
    {
        if( records == null )
        {
            records = new HashMap<String, TFARecord>();
        }
        records.put( rec.getUserId(), rec );
    }
    
    
    /**
     * Removes the seed record of the given user ID from the in-memory map of records.
     * @param userId User ID; nothing is removed if null
     */
    public void removeRecord( String userId )
    {
        if( userId != null )
        {
            records.remove( userId );
        }
    }
    

    /**
     * Sets up the filter to use in purging stale user IDs.
     * @param validator An implementation of {@link UserValidator}.
     *
     */
    public void setUserFilter( UserValidator validator )
    {
        this.userFilter = validator;
    }
    
    
    /**
     * Gets the seed record for the given user ID.
     * @param userId User ID
     * @return An instance of {@link TFARecord} if a seed was recorded for this user;
     * null if seed lookup is not enabled by the system property.
     */
    public TFARecord getRecord( String userId )
    {
        if( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) )
        {
            return records.get( userId );
        }
        else
        {
            return null;
        }
    }


    /**
     * Initializes the Two Factor Authentication manager
     * @param emailHandler Handler (i.e. Sender and Validator) of codes to be sent via email
     * @param totpHandler Handler (i.e. Sender and Validator) of TOTPs.
     */
    public void setEmailAndTotpHandlers( TFAHandler emailHandler, TFAHandler totpHandler )
    {
        this.emailHandler = emailHandler;
        this.totpHandler = totpHandler;
    }

    
    /**
     * Saves all TFA records (i.e. user ID plus TFA handler and seed data) to the TFA storage file. 
     */
    public void save()
    {
        if( useXmlStorage == true )
        {
            saveXml();
            return ;
        }
        
        String eols = "\r\n";
        
        Writer writer = null;
        try
        {
            writer = new FileWriter( getStorageFile() );
            for( TFARecord rec : records.values() )
            {
            	String seedString = rec.deflate() + eols;
                writer.write( seedString );
            }
            
            writer.close();
        }
        catch( IOException e )
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
        }
    }
    

    /**
     * Saves the seeds using Java's XML Encoder.
     */
    private void saveXml()
    {
        try
        {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( getStorageFile() ));
            XMLEncoder xenc = new XMLEncoder( bos, EMPTY, true, 0 );

            xenc.writeObject( records );
            xenc.close();
        }
        catch ( IOException e )
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
        }
        
    }
    
    
    /**
     * Validates the given Two Factor Authentication code for the given user ID. 
     * @param request Current HttpRequest in which this code is being validated
     * @param userId User ID
     * @param userCode User's code
     * @return true If the user has successfully presented the correct code;
     * false in all other cases.
     */
    public boolean validateCode( HttpServletRequest request, String userId, String userCode )
    {
        // 1. Get the TFA data type (email/sms/totp)
        TFARecord rec;
        if( ( rec = getRecord( userId ) ) == null )
        {
            return false;
        }
        
        // 2. Get the handler for this type
        TFAHandler handler;
        if( ( handler = handlerFor( rec ) ) == null )
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + rec.getTfaType() );
            return false;
        }
        
        TFAHandler.TFAValidatorResults vres;
        if(( vres = handler.validateCode( request, userId, rec.getTfaData(), userCode)) != null )
        {
            if( vres == TFAHandler.TFAValidatorResults.pass )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        
    }

    
    
    /**
     * Finds the right TFAHandler according to the type of TFARecord.
     * @param rec Instance of TFARecord
     * @return The handler object for the type of seed. It returns null in case
     * of unknown seed type. This can happen if a new seed type is defined in code
     * but a handler is not assigned for it.
     */
    public TFAHandler handlerFor( TFARecord rec )
    {
        if( rec.getTfaType() == TFARecord.TFAType.tfaEmail )
        {
            return emailHandler;
        }
        if( rec.getTfaType() == TFARecord.TFAType.tfaSms )
        {
            return smsHandler;
        }
        if( rec.getTfaType() == TFARecord.TFAType.tfaTotp )
        {
            return totpHandler;
        }
    
        return null;
    }
    
    
    
    /**
     * Sends a code according to the type of TFA for the user.
     * The request parameter must be specified separately because
     * there are handlers that don't need to know who the user is.
     * 
     * @param request Current HttpRequest in which this code is being sent
     * @param rec An instance of {@link TFARecord}
     */
    
    public void sendCode( HttpServletRequest request, TFARecord rec )
    {
        TFAHandler sender;
        if( ( sender = handlerFor( rec ) ) != null )
        {
            sender.sendCode( request, rec.getUserId(), rec.getTfaData() );
            return ;
        }

        LoggingFW.log(40000, this, StringDecoder.decode("") + rec.getTfaType() );
    }
    
    
    /**
     * Reads all TFARecords from the persistent data
     * @return Number of records read from persistent storage
     */
    public int loadRecords()
    {
        records = new HashMap<String, TFARecord>();
        File input;
        if( (input = getStorageFile() ).exists() == false )
        {
            return -1;
        }
        
        if( useXmlStorage == true )
        {
            return readXmlRecords( input );
        }
                    
        FileReader reader;
        try
        {
            reader = new FileReader( getStorageFile() );
            LineNumberReader inp = new LineNumberReader( reader );
            String line;
            while( ( line = inp.readLine() ) != null)
            {
                if( line.trim().isEmpty() == true )
                {
                    continue;
                }
                
                try
                {
                    addRecord( new TFARecord(line) );
                }
                catch( InvalidInputException e )
                {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + line );
                }
                
            }
            inp.close();
        }
        catch( IOException e )
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
        }

        return this.records.size();
    }
    
    
    private int readXmlRecords( File input )
    {
        BufferedInputStream bis;
        try
        {
            bis = new BufferedInputStream( new FileInputStream( input ));
            XMLDecoder xdec = new XMLDecoder( bis );

            Object obj = xdec.readObject();
            if( obj instanceof HashMap )
            {
                this.records = (HashMap<String, TFARecord>) obj;
            }
            
            bis.close();
            xdec.close();
        }
        catch (IOException e)
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
            return -2;
        }
     
        return this.records.size();
    }


    /**
     * @return the smsHandler
     */
    public TFAHandler getSmsHandler() {
        return smsHandler;
    }

    
    /**
     * @return the emailHandler
     */
    public TFAHandler getEmailHandler() {
        return emailHandler;
    }


    /**
     * @param smsHandler the smsHandler to set
     */
    public void setSmsHandler(TFAHandler smsHandler) {
        this.smsHandler = smsHandler;
    }
    
    
    /**
     * @param emailHandler the emailHandler to set
     */
    public void setEmailHandler(TFAHandler emailHandler) {
        this.emailHandler = emailHandler;
    }
    
    
    /**
     * Prunes all stale TFA records. In this process, all records whose user ID does not qualify
     * via {@link UserValidator#isUserValid(String)} are deleted from memory. Trailing update of the file
     * requires a call to {@link #save()}.
     * 
     * If no user validator filter instance is set up, this method simply returns
     * without making any changes.
     */
    public void pruneRecords()
    {
        // If the filter mechanism is not implemented, don't do anything
        if( userFilter == null )
        {
            return;
        }
        
        List<String> removee = new ArrayList<String>();
        for( String key : records.keySet() )
        {
            if( userFilter.isUserValid(key) == false )
            {
                removee.add( key );
            }
        }
        
        for( String user2pop : removee )
        {
            records.remove( user2pop );
        }
    }

    
    
    /**
     * @param totpHandler the totpHandler to set
     */
    public void setTotpHandler(TFAHandler totpHandler) {
        this.totpHandler = totpHandler;
    }


    /**
     * @return the totpHandler
     */
    public TFAHandler getTotpHandler() 
    {
        return totpHandler;
    }

    
    /**
     * @param storageFile the storage folder to set
     */
    public void setStorageFile(File storageFile) {
        this.storageFile = storageFile;
    }
    
    /**
     * @return the storage file inside the storage folder
     */
    public File getStorageFile()
    {
        if( useXmlStorage == true )
        {
            return new File( storageFile, StringDecoder.decode("") );
        }
        else
        {
            return new File( storageFile, StringDecoder.decode("") );
        }
    }


    
}
