/*
 * Adds text serialisation and a lookup by application, site and parameter name to the inherited
 * DAO for custom configuration rows. flattenRecord writes CID, APPNAME, SITENAME, PNAME and PVALUE
 * in that order, and inflate reads the same five positions back into the inherited fields.
 * fetchByPk runs one prepared query on the shared dbConn, copies the first matching row in through
 * fillFromResultSet and updates the valid and dirty flags.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExCUSTOMCONFIG extends DaoCUSTOMCONFIG {

	/**
	 * A null field is written as the value held in empty, so field positions stay aligned for
	 * inflate. A delimiter also follows the last field.
	 */
	public String flattenRecord (String delim) {
		StringBuffer sb = new StringBuffer ();
		String empty = unnamed.G.L("");
		sb.append (CID==null?empty:CID.toString()).append(delim);
		sb.append (APPNAME==null?empty:APPNAME).append(delim);
		sb.append (SITENAME==null?empty:SITENAME).append(delim);
		sb.append (PNAME==null?empty:PNAME).append(delim);
		sb.append (PVALUE==null?empty:PVALUE.toString()).append(delim);
		return sb.toString ();
	}
	public ExCUSTOMCONFIG(Connection dbConn) {
		super(dbConn);
	}
	/**
	 * Returns false without querying when readOnly is set or dbConn is null, and otherwise returns
	 * true only if a row matched. siteName goes into the SQL text, while appName and pName are
	 * bound to parameters 1 and 2. An SQLException is logged rather than thrown.
	 */
	public boolean fetchByPk (String appName, String siteName, String pName) {
		if (readOnly) {
			return false;
		}
		PreparedStatement rPrStm=null;
		ResultSet rRS=null;
		String sql = unnamed.G.L("")+TemplateRenderer.formatNonEmpty (siteName);
		boolean rv = false;
		if (dbConn == null)  {
			return rv;
		}
		try {
			rPrStm = dbConn.prepareStatement (sql);
			if (null==appName) {
				rPrStm.setNull (1, java.sql.Types.VARCHAR);
			} else {
				rPrStm.setString (1, appName);
			}
			if (null==pName) {
				rPrStm.setNull (2, java.sql.Types.VARCHAR);
			} else {
				rPrStm.setString (2, pName);
			}
			rRS = rPrStm.executeQuery ();
			if (rRS.next()) {
				fillFromResultSet(rRS);
				rv = true;
			}
		} catch (SQLException exc) {
			valid = false;
			dirty = false;
			LoggingFW.log (40000, this, exc.getMessage(), exc);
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
	/**
	 * Returns null once the fields are set. With fewer than five tokens it leaves every field
	 * untouched and returns a string built from rcd. A token equal to empty becomes null, and
	 * token 0 goes through new Integer, so a non-numeric id throws NumberFormatException.
	 */
	public String inflate (String rcd, String delim) {
		CommandLine cmd = new CommandLine (rcd, delim, true);
		if (cmd.getTokenCount()< 5) {
			return unnamed.G.L("")+rcd;
		}
		String empty = unnamed.G.L("");
		CID = cmd.getToken(0).equals (empty)?null :new Integer (cmd.getToken(0));
		APPNAME = cmd.getToken(1).equals (empty)?null :cmd.getToken(1);
		SITENAME = cmd.getToken(2).equals (empty)?null :cmd.getToken(2);
		PNAME = cmd.getToken(3).equals (empty)?null :cmd.getToken(3);
		PVALUE = cmd.getToken(4).equals (empty)?null :cmd.getToken(4);
		return null;
	}
	public ExCUSTOMCONFIG() {
		super();
	}
}
