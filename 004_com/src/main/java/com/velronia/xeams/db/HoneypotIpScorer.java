package com.velronia.xeams.db;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.util.IpAddressChecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Scores a given IP based on the Honeypot list 
 * 
 */
 
public class HoneypotIpScorer extends QueryBase {

	public static final int honeypotScoreIncrement= Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));
	
	public HoneypotIpScorer(Connection cn) {
		super(cn);
	}

	
	/**
	 * scoreHoneypotIp checks the parameter 'ip' against the honeypot addresses, raises its
	 * honeypot score by the configured increment when the check matches, and returns the 
	 * resulting score. 
	 * 
	 * @param honeypotAddressList the configured honeypot addresses
	 * @param processingLcid the id used in the query and stored as the profile id
	 * @param ip (string) the ip address
	 * @return (int) the resulting score, or 0 when the ip was not scored
	 */
	public int scoreHoneypotIp(List<String> honeypotAddressList, int processingLcid, String ip) {
		// Exempt addresses are never scored
		try {
			if (IpAddressChecker.getInstance()
				.isExemptAddress(ip))
				return 0;
		} catch (InvalidInputException iie) {
			return 0;
		}
		
		// Do we have any value set up for us to work with?
		if (honeypotAddressList == null || honeypotAddressList.size() == 0)
			return 0;
		if (ip == null || ip.trim().length() == 0)
			return 0;

		int score = 0;
		
		// Build the query over all the honeypot addresses
		StringBuffer buf = new StringBuffer(1024);
		buf.append(StringDecoder.decode("")).append(processingLcid).append(StringDecoder.decode(""));
		for (int i = 0; i < honeypotAddressList.size(); i++) {
			if (i == 0)
				buf.append("").append(honeypotAddressList.get(i)).append("");
			else
				buf.append(StringDecoder.decode("")).append(honeypotAddressList.get(i)).append("");
		}
		buf.append("");
		

		ExHONEYPOTIP obj = null;
		try {
			if (executeCount(buf.toString()) <= 0) 
				return score;

			// Yes this is honeypot, score it accordingly
			obj = new ExHONEYPOTIP(this.dbConnection);
			if (
				obj.fetchByIP(ip)
			) {
				score = obj.getSCORE().intValue() + honeypotScoreIncrement;
				obj.setSCORE(new Integer(score));
				obj.setLASTUPDATED(new java.sql.Timestamp(System.currentTimeMillis()));
				obj.post();
			} else  {
				score = honeypotScoreIncrement;
				obj.setIPADDRESS(ip);
				obj.setSCORE(new Integer(score));
				obj.setLASTUPDATED(new java.sql.Timestamp(System.currentTimeMillis()));
				obj.setPROFILEID(new Integer(processingLcid));
				obj.insertWithoutFetch();
			}
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
		}
		return score;

	}
}
