package com.velronia.xeams.db;

import unnamed.StringDecoder;
import com.velronia.commons.exception.InvalidInputException;
import unnamed.StringDecoder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.gateway.GatewayIpList;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/***************************************************************************************************
 * This class handles scoring an IP address based on user profile
 ***************************************************************************************************/
public class HoneypotScorer extends RecordCursor {
	
	public static final int baseScore=Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));

	public HoneypotScorer(Connection connection) {
		super(connection);
	}
	
	/***********************************************************************************
 	 * Increases the honey pot score of the passed in IP address by the base score when
 	 * the query built from the profile and e-mails finds any rows. Returns the new
 	 * score, or 0 when nothing is scored. 
 	 ***********************************************************************************/
	public int addHoneypotScore(List<String> emails, int profileId, String ipAddress) {
		
		try {
			
			// Do not score certain IP addresses
			if(GatewayIpList.getInstance().containsAddress(ipAddress)){

				return 0;
			}
		} 
		catch (InvalidInputException e) {

			return 0;
		}
    	
		// What good is this exercise if emails are not passed in?
        if(emails==null || emails.size()==0) {
        	
        	return 0;
        }
        
        
        // Validate ip address. What good is a profile id if we did not
        // get an IP address to score?
        if(ipAddress==null || ipAddress.trim().length()==0) {
        		
           return 0;		
        }
        
        int score=0;
        
        StringBuffer buffer=new StringBuffer(1024);
        buffer.append(StringDecoder.decode("")).append(profileId).append(StringDecoder.decode(""));
        
        for(int i=0;i<emails.size();i++) {
        	
			if(i==0) {
				
    			buffer.append("").append(emails.get(i)).append("");
        	}
			else {
				
				buffer.append(StringDecoder.decode("")).append(emails.get(i)).append("");
			}
        	
        }

        buffer.append("");
        
        try {
        	
        	int count=query(buffer.toString());
        	
        	if(count<=0) return score;
        	
			ExHONEYPOTIP m=new ExHONEYPOTIP(connection);
			
			if(m.fetchByIP(ipAddress)) {
				
				// Previous entry exists, get score for that and increase it
				score=m.getSCORE().intValue()+baseScore;
				m.setSCORE(new Integer(score));
				m.setLASTUPDATED(new Timestamp(System.currentTimeMillis()));
				
				m.post();
				
				return score;
			}
			
			// Starting score will be the base score
			score=baseScore;
			
			// Set up a new row (instead of updating the score)
			m.setIPADDRESS(ipAddress);
			m.setSCORE(new Integer(score));
			m.setLASTUPDATED(new Timestamp(System.currentTimeMillis()));
			m.setPROFILEID(new Integer(profileId));
			m.insertWithoutFetch();
			
			return score;
        }
        catch (SQLException e) {
        	
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
        
        return score;        
	}

}
