package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.plugin.HookRegistry;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

// This class represents a "site".
//

public class ExSITE extends DaoSITE {

	// The account type (service level) of this site.
	private String accountType = null;

	// Indicates that this site is still being created.
	public final static String STATUS_BEING_CREATED = "";

	// Indicates that this site can be accessed by its site administrator.
	public final static String STATUS_ACTIVE = "";

	// Indicates that this site has been suspended and cannot
	// be accessed by the site administrator.
	public final static String STATUS_SUSPENDED = "";

	// Indicates that the site is a demo site.
	public final static String STATUS_DEMO = "";

	// Indicates if this site is the default site.
	private boolean defaultSite = false;

	public ExSITE() {
		super();
	}

	public ExSITE(Connection dbConn) {
		super(dbConn);
	}

	// Append to a string delimited fields of this object.
	//
	public String flattenRecord(String cdelim) {
		StringBuffer sb = new StringBuffer();
		String nullStr = unnamed.F.c("");
		sb.append(SITENAME == null ? nullStr : SITENAME).append(cdelim);
		sb.append(DIRNAME == null ? nullStr : DIRNAME).append(cdelim);
		sb.append(CREATEDON == null ? nullStr : CREATEDON.toString()).append(cdelim);
		sb.append(STATUS == null ? nullStr : STATUS).append(cdelim);
		sb.append(EXPDATE == null ? nullStr : EXPDATE.toString()).append(cdelim);
		sb.append(SITECATEGORY == null ? nullStr : SITECATEGORY).append(cdelim);
		return sb.toString();
	}

	public String inflate(String flattenedRecord, String cdelim) {

		TokenHolder values = new TokenHolder(flattenedRecord, cdelim, true);
		if (values.getTokenCount() < 6)
			return new StringBuilder(unnamed.F.c("")).append(flattenedRecord).toString();

		String nullStr = unnamed.F.c("");

		// Get the instance field values
		SITENAME = values.getTokenAt(0).equals(nullStr) ? null : values.getTokenAt(0);
		DIRNAME = values.getTokenAt(1).equals(nullStr) ? null : values.getTokenAt(1);
		CREATEDON = values.getTokenAt(2).equals(nullStr) ? null : new Timestamp(CommonUtil.parseDateToMillis(values.getTokenAt(2)));
		STATUS = values.getTokenAt(3).equals(nullStr) ? null : values.getTokenAt(3);
		EXPDATE = values.getTokenAt(4).equals(nullStr) ? null : new Timestamp(CommonUtil.parseDateToMillis(values.getTokenAt(4)));
		SITECATEGORY = values.getTokenAt(5).equals(nullStr) ? null : values.getTokenAt(5);

		return null;
	}

	@Override
	public boolean insert() {

		if (SITENAME == null) {

			LoggingFW.log(40000,
					this,
					unnamed.F.c(""),
					new Throwable());

			return false;
		}

		if (SITENAME.length() > 128) {

			LoggingFW.log(40000,
					this,
					unnamed.F.c(""),
					new Throwable());

			return false;
		}

		// Default the CREATEDON column to the current time
		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());

		if (STATUS == null)
			STATUS = STATUS_BEING_CREATED;

		// Now ready to call the super class
		try {
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	// Clone the site information to create a new site.
	//
	public ExSITE cloneSite(String newSiteName, String newAdminLogin, String newAdminPassword) throws SQLException {

		newSiteName = newSiteName.toLowerCase();

		// Create the new site. It expires 30 days from now.

		ExSITE newSite = new ExSITE(dbConn);
		newSite.setCREATEDON(new Timestamp(System.currentTimeMillis())); // Points to "now"
		newSite.setDIRNAME(newSiteName);
		newSite.setEXPDATE(new Timestamp(System.currentTimeMillis() + 2592000000L));
		newSite.setSITECATEGORY(SITECATEGORY);
		newSite.setSITENAME(newSiteName);
		newSite.setSTATUS(ExSITE.STATUS_BEING_CREATED);
		newSite.insert();

		// Create the site administrator of the new site

		ExSITEADMIN adminRec = new ExSITEADMIN(dbConn);
		adminRec.setACCESSLEVEL(6);
		adminRec.setCREATEDON(new Timestamp(System.currentTimeMillis())); // Points to "now"
		adminRec.setLOGIN(newAdminLogin.toLowerCase());
		adminRec.setPASSWORD(newAdminPassword);
		adminRec.setSITENAME(newSiteName);
		adminRec.insert();

		return newSite;
	}

	// Copy all categories from this site to a newly created site. This method returns a map from the
	// category IDs of this site to the category IDs of the newly created site.
	//
	public HashMap<Integer, Integer> copyCategories(ExSITE newSite) {

		ExCATEGORY catRec = null;
		TreeStringBuilder catList = new TreeStringBuilder(dbConn);

		HashMap<Integer, Integer> returnVal = new HashMap<Integer, Integer>(23);

		try {
			// Get the category list of this site

			String normalizedSiteName = PageRenderer.normalizeOrEmpty(SITENAME);
			int recCount = catList.loadCategories(new StringBuilder(String.valueOf(normalizedSiteName)).append(unnamed.F.c("")).toString());
			Integer parentCATID = null;
			ExCATEGORY parentCat = null;
			String newParentTree = null;

			for (int ii = 0; ii < recCount; ii++) {
				catRec = catList.current();

				// Create a new category in the new site. Update the newly created category using
				// the values to be found in the category in the current site.

				parentCat = new ExCATEGORY(dbConn);
				if (parentCat.fetchByCategoryName(catRec.getDESCRIPTION(), newSite.getSITENAME()))
					continue;

				if (catRec.getPARENTID().intValue() == -1) { // Category at root level
					parentCat.setPARENTID(catRec.getPARENTID());
					parentCat.setPARENTTREE(catRec.getPARENTTREE());

				} else {

					// Try to find an id of the new parent category
					parentCATID = returnVal.get(catRec.getPARENTID());
					if (parentCATID == null) {

						// Problem is...We have not yet created the parent in the new site.
						LoggingFW.log(40000,
								this,
								new StringBuilder(unnamed.F.c("")).append(catRec.getPARENTID()).append(unnamed.F.c("")).toString());
						parentCat.setPARENTID(new Integer(-1));

					} else {

						parentCat.setPARENTID(parentCATID);

						// Since it was created, its tree information has to be updated.
						String parentTree = catRec.getPARENTTREE();

						newParentTree = "";
						TokenHolder at = new TokenHolder(parentTree, unnamed.F.c(""));

						for (int jj = 0; jj < at.getTokenCount(); jj++) {
							if (CommonUtil.isNumeric(at.getTokenAt(jj))) {
								Integer newTreeID = returnVal.get(new Integer(at.getTokenAt(jj)));
								if (newTreeID == null)
									LoggingFW.log(40000, this, unnamed.F.c(""));
								else
									newParentTree = new StringBuilder(String.valueOf(newParentTree)).append(unnamed.F.c("")).append(newTreeID.toString()).toString();
							}
						}
						parentCat.setPARENTTREE(newParentTree);
					}
				}

				parentCat.setDESCRIPTION(catRec.getDESCRIPTION());
				parentCat.setSITENAME(newSite.getSITENAME());
				parentCat.insert();

				// Save the mapping of IDs of categories from the cloned site to the ID of the new site.
				returnVal.put(catRec.getCATID(), parentCat.getCATID());
				catList.moveNext();
			}

			return returnVal;

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return returnVal;
		}
	}

	// Copy the data file of one page to another.
	//
	private void copyDataFile(String currentSiteName, String newSiteName, int fromPageID, int toPageID) {

		PageRenderer parser = new PageRenderer();
		String currDir = parser.ensureDynamicDir(currentSiteName);
		String newDir = parser.ensureDynamicDir(newSiteName);

		try {
			String currFile = CommonUtil.readFile(new File(new StringBuilder(String.valueOf(currDir)).append(fromPageID).append(unnamed.F.c("")).toString()));
			File newFile = new File(new StringBuilder(String.valueOf(newDir)).append(toPageID).append(unnamed.F.c("")).toString());
			CommonUtil.writeFile(newFile, currFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return;
	}

	// Copy all mappings from this site to the newly created site, using the given map from the
	// category IDs of this site to the category IDs of the newly created site.
	//
	public void copyMappings(ExSITE newSite, HashMap<Integer, Integer> categoryIDList) {
		ExMAPPING mappingRec = null;
		HashMap<Integer, Integer> mappingList = new HashMap<Integer, Integer>(31);
		ExMAPPING newMappingRec = null;
		StringQueryList recList = new StringQueryList(dbConn);

		String normalizedSiteName = PageRenderer.normalizeOrEmpty(SITENAME);
		try {
			int recCount = recList.select(new StringBuilder(String.valueOf(normalizedSiteName))
					.append(unnamed.F.c("")).toString());

			int catID = -1;
			int parentID = 0;
			for (int ii = 0; ii < recCount; ii++) {
				mappingRec = recList.current();

				// Create a new mapping in the new site.

				newMappingRec = new ExMAPPING(dbConn);

				catID = -1;
				if (mappingRec.getCATID().intValue() <= 0 || categoryIDList.get(mappingRec.getCATID()) == null) {
				} else
					catID = categoryIDList.get(mappingRec.getCATID()).intValue();

				parentID = 0;
				if (mappingRec.getPARENTID().intValue() <= 0) {
				} else {

					Integer parentMappingID = mappingList.get(mappingRec.getPARENTID());
					if (parentMappingID == null) {
						// Problem is...We have not yet created the parent in the new site.
						LoggingFW.log(40000,
								this,
								unnamed.F.c(""));
					} else
						parentID = parentMappingID.intValue();
				}

				newMappingRec.setACCESSKEY(mappingRec.getACCESSKEY());
				newMappingRec.setCATID(new Integer(catID));
				newMappingRec.setCREATEDON(new Timestamp(System.currentTimeMillis()));
				newMappingRec.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				newMappingRec.setSHORTNAME(mappingRec.getSHORTNAME());
				newMappingRec.setSUBJECT(mappingRec.getSUBJECT());
				newMappingRec.setPARENTID(new Integer(parentID));
				newMappingRec.setSITENAME(newSite.getSITENAME());
				newMappingRec.insert();

				copyDataFile(SITENAME, newSite.getSITENAME(), mappingRec.getID(), newMappingRec.getID());

				// Save the mapping of IDs of pages from the cloned site to the ID of the new site.
				mappingList.put(mappingRec.getID(), newMappingRec.getID());

				recList.next();
			}

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return;
	}

	// Copy JSP and all images from this site to a newly created site.
	//
	public void copyJSPAndImages(ExSITE newSite) {

		String currSite = SiteTemplates.getInstance().getSitePath(SITENAME);
		String newSiteHome = SiteTemplates.getInstance().getSitePath(newSite.getSITENAME());

		try {
			CommonUtil.copyFilesRecursive(new File(currSite), new File(newSiteHome), null, true);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// Return the site administator's e-mail address, which is the same as login name.
	//
	public String getSiteAdminEmail() {

		try {
			SiteAdminList sl = getSiteAdmins();
			if (sl.count() <= 0)
				return "";

			// Yes, use the first entry of the site administrator
			ExSITEADMIN siteAdminRec = sl.getCurrent();
			return siteAdminRec.getLOGIN();

		} catch (SQLException sqle) {
			LoggingFW.log(40000,
					this,
					new StringBuilder(unnamed.F.c("")).append(sqle.getMessage()).toString(),
					sqle);
			return "";
		}
	}

	// Return a readable string for the status
	//
	public String getStatusString() {
		if (STATUS.equals(STATUS_ACTIVE))
			return unnamed.F.c("");
		else if (STATUS.equals(STATUS_BEING_CREATED))
			return unnamed.F.c("");
		else if (STATUS.equals(STATUS_SUSPENDED))
			return unnamed.F.c("");
		else if (STATUS.equals(STATUS_DEMO))
			return unnamed.F.c("");

		LoggingFW.log(40000,
				this,
				new StringBuilder(unnamed.F.c(""))
				.append(SITENAME)
				.append(unnamed.F.c(""))
				.toString());

		return unnamed.F.c("");
	}

	// Return all site administrators of this site as a list
	//
	public SiteAdminList getSiteAdmins() throws SQLException {

		SiteAdminList returnVal = new SiteAdminList(dbConn);
		returnVal.loadWhere(new StringBuilder(unnamed.F.c("")).append(SITENAME).append(unnamed.F.c("")).toString());
		return returnVal;
	}

	// Return the number of pages
	//
	public int getPageCount(Connection dbConn) {

		StringBuilder sql = new StringBuilder(unnamed.F.c(""));
		sql.append(PageRenderer.normalizeOrEmpty(SITENAME));

		try {
			Statement stmt = dbConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql.toString());
			rs.next();
			int returnVal = rs.getInt(1);
			rs.close();
			stmt.close();

			return returnVal;

		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage());
			return -1;
		}
	}

	// Return the expiration date as a string.
	//
	public String getExpDateString() {
		if (EXPDATE == null)
			return unnamed.F.c("");

		return CommonUtil.formatDate(EXPDATE.getTime());
	}

	// Return the number of days remaining until this site expires. -1 is returned if no expiration date is set.
	//
	public long getExpDaysLeft() {
		if (EXPDATE == null)
			return -1;

		Date end = new Date(EXPDATE.getTime());
		return CommonUtil.daysBetween(new java.util.Date(), end);
	}

	// Return true if the expiration date is set and points to a time before now.
	//
	public boolean isExpired() {
		if (EXPDATE == null)
			return false;

		return EXPDATE.before(new java.sql.Date(System.currentTimeMillis()));
	}

	// Return host name of the first domain found in the database, or an empty string if there is none.
	//
	public String getFirstDomainName() {
		DefaultDomainList hostList = new DefaultDomainList(dbConn);
		try {
			int count = hostList.load(new StringBuilder(unnamed.F.c("")).append(SITENAME).append(unnamed.F.c("")).toString());
			if (count <= 0)
				return "";

			return hostList.current().getHOSTNAME();

		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			return "";
		}
	}

	// Return a select option control to set status of this site
	//
	public String getHtmlOptionsForStatus() {
		String returnStr;
		if (STATUS == null)
			returnStr = unnamed.F.c("");
		else
			returnStr = new StringBuilder(unnamed.F.c("")).append(STATUS).append(unnamed.F.c("")).append(getStatusString()).append(unnamed.F.c("")).toString();

		return new StringBuilder(String.valueOf(returnStr)).append(unnamed.F.c(""))
				.append(STATUS_BEING_CREATED)
				.append(unnamed.F.c(""))
				.append(unnamed.F.c(""))
				.append(STATUS_DEMO)
				.append(unnamed.F.c(""))
				.append(unnamed.F.c(""))
				.append(STATUS_ACTIVE)
				.append(unnamed.F.c(""))
				.append(unnamed.F.c(""))
				.append(STATUS_SUSPENDED)
				.append(unnamed.F.c(""))
				.toString();
	}

	// Return true if this is the default site.
	//
	public boolean isDefaultSite() {
		return defaultSite;
	}

	// Mark this site as the default site or not.
	//
	public void setDefaultSite(boolean newValue) {
		defaultSite = newValue;
	}

	// Set this object as read-only.
	//
	public void setReadOnly() {
		dbConn = null;
		readOnly = true;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ExSITE)
			return ((ExSITE) o).getSITENAME().equals(SITENAME);

		return false;
	}

	// Set account type of this site
	//
	public void setAccountType(String newValue) {
		accountType = newValue;
	}

	// Get account type of this site
	//
	public String getAccountType() {
		return accountType;
	}

	// Remove site from database table and remove its entry from all related tables.
	// Always returns true; SQL errors are logged.

	public boolean cascadeDelete() {

		try {

			HookRegistry.getInstance().notifyAfter(SITENAME, true, dbConn, null);

			StringBuilder whereClause;

			Statement stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append("");
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append("");
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append(unnamed.F.c(""));
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append("");
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append("");
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			stmt = dbConn.createStatement();
			whereClause = new StringBuilder(unnamed.F.c("")).append(SITENAME).append("");
			stmt.executeUpdate(whereClause.toString());
			stmt.close();

			// Finally delete the site record itself.

			delete();

			HookRegistry.getInstance().notifyAfter(SITENAME, false, dbConn, null);

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

	// Remove site from database and remove all files of the site from the file system.
	//
	public boolean permanentlyDelete(StringBuffer cStatus) {

		if (!cascadeDelete()) {
			if (cStatus != null)
				cStatus.append(unnamed.F.c(""));
			return false;
		}

		boolean returnVal = true;
		String siteDir = SiteTemplates.getInstance().getSitePath(SITENAME);

		File dir = new File(siteDir);
		returnVal = CommonUtil.deleteRecursively(dir);

		if (!returnVal && cStatus != null)
			cStatus.append(new StringBuilder(unnamed.F.c("")).append(siteDir).toString());

		return returnVal;
	}

}// End: Class ExSITE
