/*
 * Adds default timestamps, link building, text serialisation and lookups of related rows to the
 * inherited DAO for article mapping rows. getLASTMODIFIED and getCREATEDON substitute a computed
 * time for a null field without storing it. insert and post instead store the current time into
 * null fields before delegating. The link methods read a boolean from AppConfig on every call and
 * either use SHORTNAME alone or prefix the StaticConfig controller path. fetchByShortName,
 * fetchParent and getAssociatedCategory all read through the shared dbConn, and flattenRecord and
 * inflate share one twelve-field order.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExMAPPING extends DaoMAPPING implements Comparable<ExMAPPING> {

	/**
	 * In case LASTMODIFIED has not been set, returns a date 100 days in the past
	 * @return Timestamp
	 */
	@Override
	public java.sql.Timestamp getLASTMODIFIED () {
		// The default is not stored, so each call recomputes it from the clock. The offset is
		// 100*24*3600*1000 = 8,640,000,000 ms, which exceeds the int range, hence the long
		// literals.
		if (LASTMODIFIED == null) {
			// 100 days back (100* 24*3600*1000 ms)
			return new Timestamp (System.currentTimeMillis()-(100L*24L*3600L*1000L));
		}
		return LASTMODIFIED;
	}
	/**
	 * Returns the last modified date formatted as a string
	 * @return String
	 */
	public String getLASTMODIFIEDString () {
		// Reading through getLASTMODIFIED means a null field formats as the 100-days-back default
		// rather than throwing.
		return FileUtil.formatDateTime(getLASTMODIFIED ().getTime());
	}
	@Override
	public boolean insert () {
		// Both stamps are set before super.insert so the stored row carries them. A value already
		// set is kept, and an SQLException is logged and returned as false.
		if (CREATEDON == null) {
			CREATEDON = new Timestamp(System.currentTimeMillis());
		}
		if (LASTMODIFIED == null) {
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		}
		try {
			return super.insert ();
		} catch (SQLException exc) {
			LoggingFW.log (40000, this, exc.getMessage(), exc);
			return false;
		}
	}
	public String getShortNameUrl () {
		// If the flag is true, the result is SHORTNAME with text appended. Otherwise it is the
		// controller path, a separator and SHORTNAME.
		boolean useCustomUrl = AppConfig.getInstance().getBooleanValue  (unnamed.G.L("")); 
		if (useCustomUrl) {
			return getSHORTNAME()+unnamed.G.L("");
		}
		return StaticConfig.getInstance().getControllerPath()+unnamed.G.L("")+getSHORTNAME();
	}
	public String getTrimmedSubject () {
		if (SUBJECT == null) return "";
		// The length test uses the trimmed subject, but the cut uses the original. An 80-character
		// subject gives its first 64 characters plus appended text.
		if (SUBJECT.trim().length()<=64) return SUBJECT;
		return SUBJECT.substring(0,64)+unnamed.G.L(""); 
	}
	/**
	 * In case the creationDate has not been set, use current date
	 * @return Timestamp
	 */
	@Override
	public java.sql.Timestamp getCREATEDON () {
		// Until the field is set, each call returns a fresh current time.
		if (CREATEDON == null) {
			return new Timestamp (System.currentTimeMillis());
		}
		return CREATEDON;
	}
	public ExMAPPING() {
		super();
	}
	/**
	 * Joins fixed texts with SHORTNAME, extra and linkText in that order. The AppConfig flag
	 * decides whether the controller path comes first.
	 */
	public String getAnchorString (String linkText, String extra) {
		StringBuffer sb = new StringBuffer (512);
		boolean useCustomUrl = AppConfig.getInstance().getBooleanValue  (unnamed.G.L("")); 
		if (useCustomUrl) {
			sb.append (unnamed.G.L("")).append(getSHORTNAME()).append(unnamed.G.L(""))
			.append(extra).append(unnamed.G.L("")).append(linkText).append(unnamed.G.L(""));
		} else {
			sb.append (unnamed.G.L(""))
			.append (StaticConfig.getInstance().getControllerPath()).append(unnamed.G.L("")).append(getSHORTNAME()).append("")
			.append(extra).append(unnamed.G.L("")).append(linkText)
			.append(unnamed.G.L(""));
		}
		return sb.toString();
	}
	public String inflate (String rcd, String delim) {
		CommandLine cmd = new CommandLine (rcd, delim, true);
		// With fewer than twelve tokens no field changes and a string built from rcd is returned.
		// A null return means success.
		if (cmd.getTokenCount()< 12) {
			return unnamed.G.L("")+rcd;
		}
		String empty = unnamed.G.L("");
		ID = cmd.getToken(0).equals (empty)?null :new Integer (cmd.getToken(0));
		CONTENTFILE = cmd.getToken(1).equals (empty)?null :cmd.getToken(1);
		SUBJECT = cmd.getToken(2).equals (empty)?null :cmd.getToken(2);
		DESCRIPTION = cmd.getToken(3).equals (empty)?null :cmd.getToken(3);
		KEYWORD = cmd.getToken(4).equals (empty)?null :cmd.getToken(4);
		// An empty CATID becomes -1 rather than null. Likewise an empty PARENTID becomes 0, which
		// fetchParent reads as having no parent.
		CATID = cmd.getToken(5).equals (empty)?new Integer(-1) :new Integer (cmd.getToken(5));
		SHORTNAME = cmd.getToken(6).equals (empty)?null :cmd.getToken(6);
		SITENAME = cmd.getToken(7).equals (empty)?null :cmd.getToken(7);
		CREATEDON = cmd.getToken(8).equals (empty)?null :new Timestamp (FileUtil.parseDateTime(cmd.getToken(8)));
		LASTMODIFIED = cmd.getToken(9).equals (empty)?null :new Timestamp (FileUtil.parseDateTime(cmd.getToken(9)));
		PARENTID = cmd.getToken(10).equals (empty)?new Integer(0) :new Integer (cmd.getToken(10));
		ACCESSKEY = cmd.getToken(11).equals (empty)?null :cmd.getToken(11);
		return null;
	}
	public ExMAPPING(Connection dbConn) {
		super(dbConn);
	}
	@Override
	public boolean post () throws SQLException {
		if (CREATEDON == null) {
			CREATEDON = new Timestamp(System.currentTimeMillis());
		}
		if (LASTMODIFIED == null) {
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		}
		return super.post ();
	}
	/**
	 * <p>
	 * Fetches the article identified by 'shortName' (compared in lower case),
	 * restricted to the website identified by 'site' when one is given.
	 * </p>
	 *
	 * @param shortName String
	 * @param site String
	 * @return boolean
	 */
	public boolean fetchByShortName (String shortName, String site) throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement rPrStm=null;
		ResultSet rRS=null;
		boolean rv = false;
		if (dbConn == null)  {
			return rv;
		}
		// Parameter 2 is bound only in the branch whose SQL text is chosen for a non-empty site,
		// so the bound values match the placeholders of the chosen text.
		StringBuffer sql = new StringBuffer (512);
		sql.append (unnamed.G.L("")); 
		sql.append (unnamed.G.L("")); 
		sql.append (unnamed.G.L("")); 
		if (site != null && site.length()>0) {
			sql.append (unnamed.G.L(""));	
		} else {
			sql.append (unnamed.G.L(""));	
		}
		String sql1 = sql.toString ();
		try {
			rPrStm = dbConn.prepareStatement (sql1);
			if (null==shortName) {
				rPrStm.setNull (1, java.sql.Types.VARCHAR);
			} else {
				// Lowercased to match setSHORTNAME, which stores short names in lower case.
				rPrStm.setString (1, shortName.toLowerCase ());
			}
			if (site != null && site.length()>0) {
				rPrStm.setString (2, site);	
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
	public ExMAPPING fetchParent () {
		// A null or 0 parent id means no parent. The result is also null when no row matches or
		// the query fails, and the failure is logged.
		if (PARENTID == null || PARENTID.intValue()==0) {
			return null;
		}
		ExMAPPING rMAP = new ExMAPPING (dbConn);
		try {
			if (!rMAP.fetchByPk(PARENTID)) {
				return null;
			}
			return rMAP;
		} catch (SQLException exc1) {
			LoggingFW.log (40000, this, exc1.getMessage(), exc1);
			return null;
		}
	}
	@Override
	public int compareTo (ExMAPPING other) {
		// The order is descending by SHORTNAME because other is compared against this. For this
		// "a" and other "b", "b".compareTo("a") is positive, so "a" sorts after "b". A null
		// SHORTNAME on this compares equal to anything.
		if (this.SHORTNAME==null) return 0;
		return other.SHORTNAME.compareTo (this.SHORTNAME);
	}
	public String getAnchorString () {
		// SHORTNAME appears twice in the result, once in the target part and once in the displayed
		// part.
		boolean useCustomUrl = AppConfig.getInstance().getBooleanValue  (unnamed.G.L("")); 
		if (useCustomUrl) {
			return unnamed.G.L("")+getSHORTNAME()+unnamed.G.L("")+getSHORTNAME()+unnamed.G.L(""); 
		}
		return unnamed.G.L("")+StaticConfig.getInstance().getControllerPath()+unnamed.G.L("")+getSHORTNAME()+unnamed.G.L("")+getSHORTNAME()+unnamed.G.L("");
	}
	@Override
	public void setSHORTNAME (String shortName) {
		// Keeps stored short names lowercase so fetchByShortName, which lowercases its argument,
		// can find them.
		super.setSHORTNAME (shortName==null?null:shortName.toLowerCase ());
	}
	/**
	 * Fields are written in the order inflate reads them, with a null field written as empty.
	 * Timestamps are written with Timestamp.toString.
	 */
	public String flattenRecord (String delim) {
		StringBuffer sb = new StringBuffer ();
		String empty = unnamed.G.L("");
		sb.append (ID==null?empty:ID.toString()).append(delim);
		sb.append (CONTENTFILE==null?empty:CONTENTFILE).append(delim);
		sb.append (SUBJECT==null?empty:SUBJECT).append(delim);
		sb.append (DESCRIPTION==null?empty:DESCRIPTION).append(delim);
		sb.append (KEYWORD==null?empty:KEYWORD.toString()).append(delim);
		sb.append (CATID==null?empty:CATID.toString()).append(delim);
		sb.append (SHORTNAME==null?empty:SHORTNAME).append(delim);
		sb.append (SITENAME==null?empty:SITENAME).append(delim);
		sb.append (CREATEDON==null?empty:CREATEDON.toString()).append(delim);
		sb.append (LASTMODIFIED==null?empty:LASTMODIFIED.toString()).append(delim);
		sb.append (PARENTID==null?empty:PARENTID.toString()).append(delim);
		sb.append (ACCESSKEY==null?empty:ACCESSKEY).append(delim);
		return sb.toString ();
	}
	/**
	 *This method returns the category that this article is associated with
	 * @return com.velronia.sradef.db.ExCATEGORY
	 */
	public ExCATEGORY getAssociatedCategory () {
		// The new DAO shares dbConn. CATID may be -1 after inflate, and the method returns null
		// when no category matches or when an SQLException is logged.
		ExCATEGORY rCAT = new ExCATEGORY (dbConn);
		try {
			if (!rCAT.fetchByPk(CATID)) {
				return null;
			}
			return rCAT;
		} catch (SQLException exc1) {
			LoggingFW.log (40000, this, exc1.getMessage(), exc1);
			return null;
		}
	}
}
