package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class TrackRegistry {
    private List <TrackListener> listeners = new ArrayList <TrackListener>(10);
    private static final String TRACK_PREFIX        = "smTrack=";
    private static final String SEPARATOR           = "_";
    private static TrackRegistry instance           = null;
    private String domain                           = null;

    /**
     * Builds a track id of the form smTrack=msgID_sender-recipient.
     */
    public String createTrackId ( String msgID, String messageTo, String messageFrom ) {
        if ( msgID.indexOf('-')>=0 || msgID.indexOf('@')>=0)       // the id must not contain '-' or '@'
        {
        	LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable() );
        }
    	
        if ( messageTo == null || messageTo.trim().length() == 0 ) {
            return messageTo;
        }
        messageTo = appendDomain(messageTo);
        
        if ( messageFrom == null )
        	messageFrom="";
        
        //swap @ with ` so that it doesn't interfere
        messageFrom = messageFrom.replace('@', '`');
        return  TRACK_PREFIX + msgID + SEPARATOR + messageFrom + "-" + messageTo;
    }


    
    //----------------------------------------------------------------------------------------------------  
	/**
	 * Sets the domain that replaces the part after @ in tracked recipient addresses.
	 * @param domain the domain to use, or null to keep addresses unchanged
	 */
    public void setDomain (String domain ) {
    	this.domain = domain;
    }

    
    private TrackRegistry () {
    }
    

    public void addListener ( TrackListener l) {
    	listeners.add(l);
    	LoggingFW.log( 10000, this, StringDecoder.decode(""));
    }
    
    static public TrackRegistry getInstance (  ) {
    	if ( instance == null) {
    		instance = new TrackRegistry();
    	}
    	return instance;
    }
    
    
    /**
     * Takes the original email address <code>full</code>, and just adjusts the part after the @-symbol.
     * If a domain is not set up, then returns straightaway whatever is sent to it, i.e. <code>full</code>
     * 
     * @param full      - name@server.2
     */
    public String appendDomain ( String full ) {
    	try {
    		if (domain == null || domain.isEmpty() )
    			return full;
    		
	    	int n;
	    	if ((n = full.indexOf( '@')) == -1)
	    		return full;
	    	
	    	return full.substring(0,n+1) + domain;
    	}
    	catch ( Throwable e ) {
    		LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage() );
    		return full;
    	}
    }

    /**
     * @param smid      - track id of the form [TRACK_PREFIX]msgID[SEPARATOR]sender-recipient
     * @param raw       - raw contents of the email 
     * @param sender    - the envelope sender
     * @param subject   - the message subject
     * @return true if any listener handled the id
     */
    public boolean notifyListeners ( String smid, byte[] raw , String sender, String subject) {
    	
    	if ( smid == null || ! smid.toLowerCase().startsWith( TRACK_PREFIX.toLowerCase() ))
    		return false;
    	
    	int n = smid.indexOf( '-');
    	int e = smid.indexOf(SEPARATOR );
    	if ( n < TRACK_PREFIX.length() ) 
    		return false;
    	if ( e < TRACK_PREFIX.length() ) 
    		return false;
    		
    	String full = smid;
   	    smid = full.substring( TRACK_PREFIX.length(), e);
    	String recipient = full.substring (n+1);
   	    String tag = full.substring( e+1, n );
    	tag = tag.replace( '`','@');
    	boolean retVal=false;
    	
        for ( int i=0; i<listeners.size(); i++ ) {
        	try {
        		if (listeners.get(i).onTrack( smid, recipient, sender, tag,  subject ))
        			retVal = true;
        	}
        	catch ( Exception ex ) {
        		LoggingFW.log( 40000, this, ex.getMessage()); 
        	}
        }
        return retVal;
    }

    public boolean notifyRecipients( List<String> recipients , byte[] raw, String sender) {
    	if ( recipients == null || recipients.size() == 0)
    		return false;
    	
	 		RawMessage em=new RawMessage(raw);
			String header=em.getHeaderText();
	
		    String subject = RawMessage.getHeaderValue(header, "Subject");
		    
		    boolean retVal=false;
    
	    	for ( int i=0; i<recipients.size(); i++ ) {
	    		if (notifyListeners( recipients.get(i), raw, sender, subject) )
	    			retVal = true;
	    	}
	    	return retVal;
    }

	public String getDomain() {
		return domain;
	}

}
