/*
 * Extends the site record with operations that copy, serialize, clone and remove a whole site.
 * Copying takes two steps: copyCategories returns a map from old to new category ids, and
 * copyMappings takes that map to re-point each copied mapping, while copyJSPAndImages copies the
 * site directory on disk. flattenRecord and inflate turn the six record fields into one delimited
 * line and back, in the same field order. permanentlyDelete runs cascadeDelete on the database
 * rows before removing the site directory. Most methods log SQL and I/O errors and return a
 * fallback value instead of throwing.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.plugin.PluginRegistry;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import unnamed.StringDecoder;

public class ExSITE extends DaoSITE {

	/**
	 * Extra state beyond the record columns, only set and read through the accessors below.
	 */
	private boolean defaultSite = false;
	private String accountType = null;

	/**
	 * Status codes kept in STATUS; insert and cloneSite fall back to STATUS_DEMO, and
	 * getStatusString and getHtmlOptionsForStatus compare against these constants.
	 */
	public final static String STATUS_DEMO = "";
	public final static String STATUS_BEING_CREATED = "";
	public final static String STATUS_SUSPENDED = "";
	public final static String STATUS_ACTIVE = "";
	
	public ExSITE(Connection conn) {
		super(conn);
	}

	/**
	 * Copies the categories from 'this' existing site to the target site. The source hierarchy
	 * is maintained
	 * 
	 * @param siteToBePortedTo
	 * @return - A HashMap, with key being the category id from the source site
	 *		     and value being the new category id of the target site
	 */
	public HashMap<Integer, Integer> copyCategories(ExSITE siteToBePortedTo) {
		// Walks the source site's categories through a DomainTree cursor, inserting a copy of each
		// under the target site name and recording source id to new id in hm. A child can only be
		// re-parented if its parent was copied earlier in the walk, so the query must list parents
		// before children. Categories whose description already exists on the target are not
		// inserted and are left out of the returned map. On SQLException the partly filled map is
		// returned.
		DomainTree dt = new DomainTree(dbConn);
		HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>(23);
		try {
			String tn = PageIncludeProcessor.normalizeValue(SITENAME);
			int iCat = dt.count(tn + StringDecoder.decode(""));

			for (int i = 0; i < iCat; i++) {
				ExCATEGORY catSrc = dt.getCurrent();
				ExCATEGORY catTarget = new ExCATEGORY(dbConn);
				if (catTarget.fetchByCategoryName(catSrc.getDESCRIPTION(), siteToBePortedTo.getSITENAME())) {
					continue; // Do not add a duplicate category
				}

				// A PARENTID of -1 marks a root, whose tree is copied unchanged.
				if (catSrc.getPARENTID().intValue() == -1) {
					// Root category
					catTarget.setPARENTID(catSrc.getPARENTID()); // Always -1
					catTarget.setPARENTTREE(catSrc.getPARENTTREE());
				} else {
					// hm only holds categories already inserted in this walk, so a parent that was
					// not yet copied or was skipped as a duplicate is missing; the copy is then
					// logged and made a root.
					Integer iPid = hm.get(catSrc.getPARENTID());
					if (iPid == null) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + catSrc.getPARENTID() + StringDecoder.decode(""));
						catTarget.setPARENTID(new Integer(-1));
					} else {

						catTarget.setPARENTID(iPid);

						// Rebuilds the ancestor path by splitting the source tree on the decoded
						// separator and swapping each integer token for its new id from hm; for
						// example, tokens 3 and 7 with hm {3→40, 7→41} give a tree built from 40
						// then 41. Non-integer tokens are dropped, and ancestors missing from hm
						// are logged and left out.
						String tree = catSrc.getPARENTTREE();
						String sNewTree = "";
						TokenHolder ap = new TokenHolder(tree, StringDecoder.decode(""));
						for (int k = 0; k < ap.size(); k++) {
							if (FileUtil.isInteger(ap.get(k))) {
								Integer iNewPid = hm.get(new Integer(ap.get(k)));
								if (iNewPid == null) {
									LoggingFW.log(40000, this, StringDecoder.decode(""));
								} else {
									sNewTree += StringDecoder.decode("") + iNewPid.toString();
								}
							}
						}
						catTarget.setPARENTTREE(sNewTree);
					}
				}

				catTarget.setDESCRIPTION(catSrc.getDESCRIPTION());
				catTarget.setSITENAME(siteToBePortedTo.getSITENAME());
				// The map entry after insert pairs the source CATID with the CATID the target
				// record holds after insertion, which later children look up as their new parent.
				catTarget.insert();

				// Stuff in the HashMap with source ID as key and target ID as target
				hm.put(catSrc.getCATID(), catTarget.getCATID());

				dt.next();
			}
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage());
		}
		return hm;
	}

	public void setDefaultSite(boolean b) {
		defaultSite = b;
	}

	public void setAccountType(String AccountType) {
		this.accountType = AccountType;
	}

	public String getAccountType() {
		return accountType;
	}

	/**
	 * Returns the first allocated domain name
	 */
	public String getFirstDomainName() {
		// Returns the host name of the cursor's current row for this SITENAME, or an empty string
		// when nothing matches or the query fails.
		DomainCursor dq = new DomainCursor(dbConn);
		try {
			int iCount = dq.loadWhere(StringDecoder.decode("") + SITENAME + StringDecoder.decode(""));
			if (iCount <= 0)
				return "";

			ExDOMAINS dom = dq.getCurrent();
			return dom.getHOSTNAME();

		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			return "";
		}
	}

	/**
	 * Given a line, it'd unpack it into the object.
	 * 
	 * @param sLine
	 * @param delimiter
	 * @return null on success, otherwise an error message
	 */
	public String inflate(String sLine, String delimiter) {
		// Fewer than six tokens returns an error message ending with the whole line; tokens past
		// the sixth are ignored. Each field equal to the decoded null marker becomes null, and the
		// two timestamps are parsed as millisecond counts through FileUtil.toLong.
		TokenHolder ap = new TokenHolder(sLine, delimiter, true);
		if (ap.size() < 6)
			return StringDecoder.decode("") + sLine;

		//0=SITENAME|1=DIRNAME|2=CREATEDON|3=STATUS|4=EXPDATE|5=SITECATEGORY
		SITENAME = ap.get(0).equals(StringDecoder.decode("")) ? null : ap.get(0);
		DIRNAME = ap.get(1).equals(StringDecoder.decode("")) ? null : ap.get(1);
		CREATEDON = ap.get(2).equals(StringDecoder.decode("")) ? null : new Timestamp(FileUtil.toLong(ap.get(2)));
		STATUS = ap.get(3).equals(StringDecoder.decode("")) ? null : ap.get(3);
		EXPDATE = ap.get(4).equals(StringDecoder.decode("")) ? null : new Timestamp(FileUtil.toLong(ap.get(4)));
		SITECATEGORY = ap.get(5).equals(StringDecoder.decode("")) ? null : ap.get(5);

		return null; // Success

	}

	public ExSITE() {
		super();
	}

	public String getExpDateString() {
		if (EXPDATE == null)
			return StringDecoder.decode("");
		return FileUtil.formatDate(EXPDATE.getTime());
	}

	public boolean isDefaultSite() {
		return defaultSite;
	}

	public String getStatusString() {

		// Checks STATUS against the constants in demo, active, being created, suspended order and
		// returns the label of the first match; an unmatched value is logged with the site name
		// and a fallback label is returned. STATUS must not be null, since equals is called on it.
		if (STATUS.equals(ExSITE.STATUS_DEMO))
			return StringDecoder.decode("");
		else if (STATUS.equals(ExSITE.STATUS_ACTIVE))
			return StringDecoder.decode("");
		else if (STATUS.equals(ExSITE.STATUS_BEING_CREATED))
			return StringDecoder.decode("");
		else if (STATUS.equals(ExSITE.STATUS_SUSPENDED))
			return StringDecoder.decode("");

		LoggingFW.log(40000, this, StringDecoder.decode("") + SITENAME + StringDecoder.decode(""));
		return StringDecoder.decode("");
	}

	/**
	 * 
	 * 1. It deletes the site's records from the database 2. It then deletes the site directory
	 * 
	 * @param sb receives the error message, if any
	 */
	public boolean permanentlyDelete(StringBuffer sb) {

		// If cascadeDelete reports failure, the directory is left untouched and false is returned.
		// Otherwise the result is that of deleting SiteManager's root for SITENAME, with the path
		// appended to sb when that fails.
		if (!cascadeDelete()) {
			if (sb != null)
				sb.append(StringDecoder.decode(""));
			return false;
		}

		// Delete the actual content from the disk drive

		String sSiteDirectory = SiteManager.getInstance().getSiteRoot(SITENAME);
		boolean b = FileUtil.deleteDirectory(new File(sSiteDirectory));
		if (!b && sb != null)
			sb.append(StringDecoder.decode("") + sSiteDirectory);

		return b;
	}

	/**
	 * Creates a SITE row for the lower-cased new name, with DIRNAME equal to it, this site's
	 * category, demo status and an expiry 30 days ahead, then a SITEADMIN row with access level 6
	 * and the lower-cased login. The 30L makes the product long, because 30 × 24 × 60 × 60 × 1000
	 * = 2,592,000,000 would overflow int. No categories, mappings or files are copied here.
	 */
	public ExSITE cloneSite(String sNEW_SITENAME, String sLOGIN, String sDEFAULT_PASSWORD) throws SQLException {
		// Create new entry in SITE table
		sNEW_SITENAME = sNEW_SITENAME.toLowerCase();
		ExSITE ms = new ExSITE(dbConn);
		ms.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		ms.setDIRNAME(sNEW_SITENAME);
		ms.setEXPDATE(new Timestamp(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
		ms.setSITECATEGORY(this.SITECATEGORY);
		ms.setSITENAME(sNEW_SITENAME);
		ms.setSTATUS(STATUS_DEMO);
		ms.insert();

		// Insert a row for admin into site admin
		ExSITEADMIN sa = new ExSITEADMIN(dbConn);
		sa.setACCESSLEVEL(6);
		sa.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		sa.setLOGIN(sLOGIN.toLowerCase());
		sa.setPASSWORD(sDEFAULT_PASSWORD);
		sa.setSITENAME(sNEW_SITENAME);
		sa.insert();

		return ms;
	}

	/**
	 * Errors propagate to the caller here, unlike most methods in this class.
	 */
	public SiteAdminCursor getSiteAdmins() throws SQLException {
		SiteAdminCursor q = new SiteAdminCursor(dbConn);
		q.loadWhere(StringDecoder.decode("") + SITENAME + StringDecoder.decode(""));
		return q;
	}

	/**
	 * -1 signals that no expiry date is set; otherwise the count comes from FileUtil.daysUntil on
	 * EXPDATE.
	 */
	public long getExpDaysLeft() {
		if (EXPDATE == null)
			return -1;
		return FileUtil.daysUntil(new Date(EXPDATE.getTime()));
	}
	/**
	 * Content files are named by record id under each site's dynamic directory: the file for
	 * iSourceID is read whole and written under iTargetID in the target directory. On failure this
	 * is logged and the new mapping row stays without its file.
	 */
	private void copyDataFile(String sSourceSite, String sTargetSite, int iSourceID, int iTargetID) {
		PageIncludeProcessor pip = new PageIncludeProcessor();
		sSourceSite = pip.getDynamicDirectory(sSourceSite);
		sTargetSite = pip.getDynamicDirectory(sTargetSite);

		try {
			sSourceSite = FileUtil.readFile(sSourceSite + iSourceID + StringDecoder.decode(""));
			FileUtil.writeFile(new File(sTargetSite + iTargetID + StringDecoder.decode("")), sSourceSite);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * It translates the contents of this record into a delimited string. The string could be inflated when needed to construct an object
	 */
	public String flattenRecord(String sDelimiter) {
		//0=SITENAME|1=DIRNAME|2=CREATEDON|3=STATUS|4=EXPDATE|5=SITECATEGORY
		StringBuffer sb = new StringBuffer();
		// Writes the six fields in the order inflate reads them, replacing nulls with the decoded
		// marker that inflate maps back to null; the delimiter follows every field, including the
		// last.
		String sNull = StringDecoder.decode("");

		sb.append(SITENAME == null ? sNull : SITENAME).append(sDelimiter);
		sb.append(DIRNAME == null ? sNull : DIRNAME).append(sDelimiter);
		sb.append(CREATEDON == null ? sNull : CREATEDON.toString()).append(sDelimiter);
		sb.append(STATUS == null ? sNull : STATUS).append(sDelimiter);
		sb.append(EXPDATE == null ? sNull : EXPDATE.toString()).append(sDelimiter);
		sb.append(SITECATEGORY == null ? sNull : SITECATEGORY).append(sDelimiter);

		return sb.toString();
	}

	public void copyMappings(ExSITE siteToBePortedTo, HashMap<Integer, Integer> hmCategories) {
		// key is the ID of the current site, value is the ID of the target site
		// This mapping is for the parent ID
		HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>(31);

		// hmCategories should be the map copyCategories returned for the same target; a mapping
		// whose category is not positive or is missing from it is copied with CATID -1. Parent ids
		// go through hm, which only holds mappings already copied in this loop, so parents must
		// come earlier in the query result, or the copy gets parent 0 and a log entry. Each copy
		// gets fresh creation and modification times and its content file copied by id.
		QueryResultList qrlMappings = new QueryResultList(dbConn);
		String tn = PageIncludeProcessor.normalizeValue(SITENAME);

		try {
			int iCount = qrlMappings.loadQuery(tn + StringDecoder.decode(""));
			for (int i = 0; i < iCount; i++) {
				ExMAPPING mCur = qrlMappings.getCurrent();
				ExMAPPING mNew = new ExMAPPING(dbConn);

				int iCatID = -1;
				if (mCur.getCATID().intValue() > 0 && hmCategories.get(mCur.getCATID()) != null)
					iCatID = hmCategories.get(mCur.getCATID()).intValue();

				int iPID = 0;
				if (mCur.getPARENTID().intValue() > 0) {
					Integer iNewPID = hm.get(mCur.getPARENTID());
					if (iNewPID == null)
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					else
						iPID = iNewPID.intValue();
				}

				mNew.setACCESSKEY(mCur.getACCESSKEY());
				mNew.setCATID(new Integer(iCatID));
				mNew.setCREATEDON(new Timestamp(System.currentTimeMillis()));
				mNew.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				mNew.setSHORTNAME(mCur.getSHORTNAME());
				mNew.setSUBJECT(mCur.getSUBJECT());
				mNew.setPARENTID(new Integer(iPID));
				mNew.setSITENAME(siteToBePortedTo.getSITENAME());
				mNew.insert();

				// Copy the content file
				copyDataFile(SITENAME, siteToBePortedTo.getSITENAME(), mCur.getID(), mNew.getID());

				// Add the entry to our HashMap for mapping future pid's
				hm.put(mCur.getID(), mNew.getID());

				qrlMappings.moveToNext();
			}
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
		}
	}

	/**
	 * Runs a single-row count query for the normalized site name on the conn parameter rather than
	 * dbConn, returning the first column, or -1 after logging on SQLException.
	 */
	public int getPageCount(Connection conn) {
		String tn = PageIncludeProcessor.normalizeValue(SITENAME);
		String sSQL = StringDecoder.decode("") + tn;
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sSQL);
			rs.next(); // Only one record will be returned
			int iCount = rs.getInt(1);
			rs.close();
			st.close();
			return iCount;
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage());
			return -1;
		}
	}
	/**
	 * Determines if a site is in expired state. It returns true if there is a defined expiration date and the current time is past the expiration date
	 */
	public boolean isExpired() {
		if (EXPDATE == null)
			return false;
		// before is strict, so an expiry equal to the current instant does not yet count as
		// expired.
		return EXPDATE.before(new Date(System.currentTimeMillis()));
	}

	public void setReadOnly() {
		// Clears dbConn and sets the inherited readOnly flag; after this, methods here that build
		// cursors or statements from dbConn receive a null connection.
		dbConn = null;
		readOnly = true;
	}

	/**
	 * Returns the site admin email. The assumption here is there is only 1 admin
	 */
	public String getSiteAdminEmail() {
		// The LOGIN of the cursor's current admin is what is returned as the email; an empty
		// string comes back when there are no admins or the query fails.
		try {
			SiteAdminCursor alu = getSiteAdmins();
			int iAdminCount = alu.count();
			if (iAdminCount <= 0)
				return "";
			ExSITEADMIN sa = alu.current();
			return sa.getLOGIN();
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sqle.getMessage(), sqle);
			return "";
		}

	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by SITENAME alone, and the other site's name must not be null, since equals
		// is called on it.
		if (obj instanceof ExSITE)
			return ((ExSITE) obj).getSITENAME().equals(SITENAME);
		else
			return false;
	}

	public String getHtmlOptionsForStatus() {
		// When STATUS is set, it and its label come first, followed by all four status constants
		// in demo, being created, suspended, active order.
		String sOptions = STATUS == null ? StringDecoder.decode("") : StringDecoder.decode("") + STATUS + StringDecoder.decode("") + getStatusString() + StringDecoder.decode("");
		sOptions += StringDecoder.decode("") + ExSITE.STATUS_DEMO + StringDecoder.decode("") + StringDecoder.decode("") + ExSITE.STATUS_BEING_CREATED + StringDecoder.decode("") + StringDecoder.decode("") + ExSITE.STATUS_SUSPENDED + StringDecoder.decode("") + StringDecoder.decode("") + ExSITE.STATUS_ACTIVE + StringDecoder.decode("");
		return sOptions;
	}
	
	/**
	 * Copies the jsps and related artifacts from 'this' site to target site
	 * 
	 * @param targetSite
	 */
	public void copyJSPAndImages (ExSITE targetSite) {
		// Copies this site's whole root directory into the target site's root, passing null and
		// true through to FileUtil.copyDirectory; an IOException is logged.
		String sSourceDir = SiteManager.getInstance().getSiteRoot(SITENAME);
		String sTargetDir = SiteManager.getInstance().getSiteRoot(targetSite.getSITENAME());
		try {
			FileUtil.copyDirectory (new File(sSourceDir), new File(sTargetDir), null, true);
		} catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
		}
	}
	
	@Override
	public boolean insert() {
		// Rejects a null SITENAME or one longer than 128 characters, logging a new Throwable to
		// capture the call stack, then defaults CREATEDON to now and STATUS to demo before the
		// parent insert.
		if (SITENAME == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
			return false;
		} else if (SITENAME.length() > 128) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
			return false;
		}

		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());

		if (STATUS == null)
			STATUS = STATUS_DEMO;

		try {
			return super.insert();
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			return false;
		}
	}
	
	public boolean cascadeDelete(){
		try{
			
			// Notifies plugins through fireCreate with true before the deletes and false after, on
			// the same connection. Six statements remove rows keyed by SITENAME, each created and
			// closed in turn, and delete() then removes the SITE row itself. On SQLException the
			// remaining steps are skipped and the error is logged.
			PluginRegistry.getInstance().fireCreate(SITENAME, true, dbConn, null);
			
			// Certain tables require directly by SITE NAME
			Statement st = dbConn.createStatement();
			String sSQL = StringDecoder.decode("") + SITENAME + "";
			st.executeUpdate(sSQL);			st.close(); st = null;

			st = dbConn.createStatement();
			sSQL = StringDecoder.decode("") + SITENAME + "";
			st.executeUpdate(sSQL);			st.close(); st = null;

			st = dbConn.createStatement();
			sSQL = StringDecoder.decode("") + SITENAME + StringDecoder.decode("");
			st.executeUpdate(sSQL);			st.close(); st = null;

			st = dbConn.createStatement();
			sSQL = StringDecoder.decode("") + SITENAME + "";
			st.executeUpdate(sSQL);			st.close(); st = null;

			st = dbConn.createStatement();
			sSQL = StringDecoder.decode("") + SITENAME + "";
			st.executeUpdate(sSQL);			st.close(); st = null;

			st = dbConn.createStatement();
			sSQL = StringDecoder.decode("") + SITENAME + "";
			st.executeUpdate(sSQL);			st.close(); st = null;
			
			// Delete SITE
			delete();
			PluginRegistry.getInstance().fireCreate(SITENAME, false, dbConn, null);
			
		}catch (SQLException sqle){
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
		}
		return true;
	}

}
