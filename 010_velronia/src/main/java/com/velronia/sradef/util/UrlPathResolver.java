package com.velronia.sradef.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.db.ExMAPPING;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Resolves the path of an identifier from the database.<br><br>
 * 
 * The path is built from the parents of the item. The label for an element
 * is extracted from its subject column.
 */
public class UrlPathResolver {
	
	/**
	 * Builds the path of this object. For each parent object, up to
	 * ten levels, the parent's identifier and label are prepended.
	 * @param con
	 * @param sequence
	 * @return
	 * @throws SQLException
	 */
	private String buildPath( Connection con, int sequence ) throws SQLException {
		ExMAPPING exm = new ExMAPPING(con);
		String identifier = "";
		ExMAPPING parent;
		if( exm.fetchByPk(new Integer(sequence)) == true ) {
			parent = exm.fetchParent();
			if( parent == null ) {
				return identifier;
			}
		} else {
			return identifier;
		}
		for( int cnt=0; cnt<10; cnt++ ) {
			if( parent == null ) {
				return identifier;
			}
			identifier = StringDecoder.decode("") + parent.getShortNameUrl() + StringDecoder.decode("") + 
				extractLabel(parent.getSUBJECT()) + StringDecoder.decode("") + identifier;
			parent = parent.fetchParent();
			if( parent != null ) {
				identifier = StringDecoder.decode("") + identifier;
			}
		}
		
		return identifier;
	}
	
	/**
	 * Resolves the path for the given sequence number.
	 * @param sequence The sequence number of the construct whose path must be returned
	 * @return  The path or an empty string if the path could not be resolved.
	 */
	public String resolvePath( String sequence ) {
		
		if( FileUtil.isInteger(sequence) == false ) {
			return "";
		}
		
		Connection con = null;
		try {
			con = ConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		}
		
		try {
			return buildPath(con, Integer.parseInt(sequence));
		} catch( Exception e ) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		} finally {
			ConnectionPool.getSharedInstance().returnConnection(con);
		}
	}

	
	/**
	 * Extracts the value before the first hyphen in a subject string, leaving
	 * out the character right before the hyphen.<br><br>
	 * 
	 * In the case hyphen is not found in the string, the method 
	 * looks for a colon and does what it did in the case of hyphen.
	 * 
	 * In the case, colons are not used, the method tokenizes the string
	 * using spaces and then returns the first and the second value
	 * separated by a space.
	 * @param subject
	 * @return
	 */
	private String extractLabel( String subject ) {
		if( subject == null ) {
			return "";
		}
		int pos = subject.indexOf('-');
		if( pos == -1 ) {
			pos = subject.indexOf(':');
		}
		if( pos < 0 ) {
			CommandLine cl = new CommandLine(subject," ");
			if( cl.getTokenCount() > 1 ) {
				return cl.getToken(0) + " " + cl.getToken(1);
			}
			return subject.trim();
		}
		
		return subject.substring(0,pos-1).trim();
	}
	
}
