/*
 * Adds text serialisation, a lookup by site and host name, and an insert that stamps a creation
 * time to the inherited DAO for domain rows. flattenRecord writes DID, SITENAME, HOSTNAME and
 * CREATEDON in that order, and inflate reads the four positions back, converting CREATEDON through
 * FileUtil.parseDateToMillis. fetchBySiteNameAndHost fills the inherited fields from the first
 * matching row on the shared dbConn.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExDOMAINS extends DaoDOMAINS {

	public String flattenRecord (String delim) {
		StringBuffer sb = new StringBuffer ();
		String empty = unnamed.G.L("");
		sb.append (DID==null?empty:DID.toString()).append(delim);
		sb.append (SITENAME==null?empty:SITENAME).append(delim);
		sb.append (HOSTNAME==null?empty:HOSTNAME).append(delim);
		sb.append (CREATEDON==null?empty:CREATEDON.toString()).append(delim);
		return sb.toString ();
	}
	/**
	 * One of two SQL texts is chosen by whether siteName is non-null and non-empty. Only the first
	 * puts siteName into the text, and hostName is bound to parameter 1 either way. Without a
	 * query the method returns false when readOnly is set or dbConn is null.
	 */
	public boolean fetchBySiteNameAndHost (String siteName, String hostName) throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement rPrStm=null;
		ResultSet rRS=null;
		String sql = unnamed.G.L("");
		if (siteName != null && !siteName.isEmpty ()) {
			sql = sql+unnamed.G.L("")+siteName+"";
		} else {
			sql = sql+unnamed.G.L("");
		}
		boolean rv = false;
		if (dbConn == null)  {
			return rv;
		}
		try {
			rPrStm = dbConn.prepareStatement (sql);
			if (null==hostName) {
				rPrStm.setNull (1, java.sql.Types.VARCHAR);
			} else {
				rPrStm.setString (1, hostName);
			}
			rRS = rPrStm.executeQuery ();
			if (rRS.next()) {
				fillFromResultSet(rRS);
				rv = true;
			}
		} catch (SQLException exc) {
			valid = false;
			dirty = false;
			throw exc;
		} finally {
			try {
				if (rRS != null) {
					rRS.close ();
				}
				if (rPrStm !=null) {
					rPrStm.close();
				}
			} catch (SQLException exc1){}
		}
		valid = true;
		dirty = false;
		return rv;
	}
	public ExDOMAINS(Connection dbConn) {
		super(dbConn);
	}
	/**
	 * Returns null on success, or a string built from rcd when fewer than four tokens are found,
	 * in which case the fields keep their values.
	 */
	public Object inflate (String rcd, String delim) {
		CommandLine cmd = new CommandLine (rcd, delim);
		if (cmd.getTokenCount()< 4) {
			return unnamed.G.L("")+rcd;
		}
		String empty = unnamed.G.L("");
		DID = cmd.getToken(0).equals (empty)?null :new Integer (cmd.getToken(0));
		SITENAME = cmd.getToken(1).equals (empty)?null :cmd.getToken(1);
		HOSTNAME = cmd.getToken(2).equals (empty)?null :cmd.getToken(2);
		CREATEDON = cmd.getToken(3).equals (empty)?null :new Timestamp (FileUtil.parseDateToMillis(cmd.getToken(3)));
		return null;
	}
	/**
	 * CREATEDON gets the current time only when unset, so a value set by a caller or by inflate is
	 * kept. An SQLException from super.insert is logged and reported as false.
	 */
	@Override
	public boolean insert () {
		try {
			if (CREATEDON==null) {
				CREATEDON = new Timestamp (System.currentTimeMillis ());
			}
			return super.insert ();
		} catch (SQLException exc) {
			LoggingFW.log (40000, this, exc.getMessage(), exc);
			return false;
		}
	}
	public ExDOMAINS() {
		super();
	}
}
