package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenList;
import com.velronia.sradef.deploy.SiteEvents;
import com.velronia.sradef.util.SiteDirectory;
import com.velronia.sradef.util.SitePaths;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * A SITE record with helper operations for cloning, copying and deleting sites.
 */
public class ExSITE extends DaoSITE {
	
	public static final String STATUS_DEMO = "";
	
	/** Indicates the account type. */
	private String accountType = null;
	
	public static final String STATUS_BEING_CREATED = "";
	public static final String STATUS_ACTIVE = "";
	public static final String STATUS_SUSPENDED = "";

	/** Indicates that the current SITENAME is matches the default SITENAME */
	private boolean defaultSite = false;
	
	/**
	 * Create a clone of this site.
	 * @param newSiteName new site name
	 * @param newAdmin administrator user email ID
	 * @param newAdminPass administrator user password
	 * @return the newly created site
	 * @throws SQLException if a database operation fails
	 */
	public ExSITE cloneSite(String newSiteName, String newAdmin, String newAdminPass) throws SQLException
	{
		newSiteName = newSiteName.toLowerCase();
		
		ExSITE siteNew = new ExSITE(this.dbConn);
		siteNew.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		siteNew.setDIRNAME(newSiteName);
		siteNew.setEXPDATE(new Timestamp(System.currentTimeMillis()+ (1000L*60L*60L*24L*30L)));
		siteNew.setSITECATEGORY(this.SITECATEGORY);
		siteNew.setSITENAME(newSiteName);
		
		// The site will not active until it is activated by the user
		siteNew.setSTATUS(STATUS_BEING_CREATED);
		
		siteNew.insert();

		ExSITEADMIN siteAdmin = new ExSITEADMIN(this.dbConn);
		siteAdmin.setACCESSLEVEL(6);
		siteAdmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		siteAdmin.setLOGIN(newAdmin.toLowerCase());  //<=== Convert to LOWER CASE
		siteAdmin.setPASSWORD(newAdminPass);
		siteAdmin.setSITENAME(newSiteName);
		siteAdmin.insert();

		return siteNew ;
	}

	/**
	 * Remove all database information associated with this site.
	 * @return always true; database errors are logged.
	 */
	public boolean cascadeDelete()
	{
		try {

			SiteEvents.getInstance().fireSiteAdded(SITENAME, true, this.dbConn, null);
			
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append("").toString());
			stmt.close();

			stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append("").toString());
			stmt.close();
			
			stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append(StringDecoder.decode("")).toString());
			stmt.close();

			stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append("").toString());
			stmt.close();

			stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append("").toString());
			stmt.close();
			
			stmt = dbConn.createStatement();
			stmt.executeUpdate(new StringBuilder(StringDecoder.decode("")).append(SITENAME).append("").toString());
			stmt.close();

			delete();
			
			SiteEvents.getInstance().fireSiteAdded(SITENAME, false, this.dbConn, null);
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this,e.getMessage(),e);
		}
		
		return true;
	}

	/**
	 * Get the HTML of options, one for each status option
	 * @return - Snippet of HTML that can be put into an option list tag.
	 */
	public String getHtmlOptionsForStatus()
	{
		String t = "";
		
		if (STATUS == null) t += StringDecoder.decode("");
		else t += new StringBuilder(StringDecoder.decode("")).append(STATUS).append(StringDecoder.decode("")).append(getStatusString()).append(StringDecoder.decode("")).toString();
		
		t += StringDecoder.decode("") + "" + StringDecoder.decode("");
		t += StringDecoder.decode("") + "" + StringDecoder.decode("");
		t += StringDecoder.decode("") + "" + StringDecoder.decode("");
		t += StringDecoder.decode("") + "" + StringDecoder.decode("");
		
		return t;
	}

	/**
	 * Copy all the mappings from this site to the speicified new site.
	 * @param siteNew a new and emtpy site where the mappings needs to be copied to
	 * @param fromToCat mapping of the category of the old site mapped to the category of the new site
	 */
	public void copyMappings(ExSITE siteNew, HashMap<Integer, Integer> fromToCat)
	{
		final HashMap<Integer, Integer> parentHash = new HashMap<Integer, Integer>(31);
		final MappingCursor mcursor = new MappingCursor(this.dbConn);
		final String subdir = SitePaths.siteSubdir(this.SITENAME);

		try {
			final int count = mcursor.countRows(new StringBuilder(String.valueOf(subdir)).append(StringDecoder.decode("")).toString());
			for (int i = 0; i < count; i++) {
				ExMAPPING src = mcursor.next();
				ExMAPPING dst = new ExMAPPING(this.dbConn);

				int catID = -1;
				if (src.getCATID().intValue() > 0) {
					if (fromToCat.get(src.getCATID()) != null)
						catID = fromToCat.get(src.getCATID()).intValue();
				}

				int parentID = 0;
				if (src.getPARENTID().intValue() > 0) {
					Integer temp = (Integer) parentHash.get(src.getPARENTID());
					if (temp != null)
						parentID = temp.intValue();
					else
						LoggingFW.log(40000, this,
								StringDecoder.decode(""));
				}

				dst.setACCESSKEY(src.getACCESSKEY());
				dst.setCATID(new Integer(catID));
				dst.setCREATEDON(new Timestamp(System.currentTimeMillis()));
				dst.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				dst.setSHORTNAME(src.getSHORTNAME());
				dst.setSUBJECT(src.getSUBJECT());
				dst.setPARENTID(new Integer(parentID));
				dst.setSITENAME(siteNew.getSITENAME());
				dst.insert();

				copyDataFile(this.SITENAME, siteNew.getSITENAME(), src.getID(), dst.getID());
				parentHash.put(src.getID(), dst.getID());
				
				mcursor.advance();
			}

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 *
	 * @return the number of days before this SITE expires.
	 */
	public long getExpDaysLeft()
	{
		if (this.EXPDATE == null) return -1;
		return CommonUtil.daysUntil(new Date(this.EXPDATE.getTime()));
	}

	/**
	 * Creates a site bound to the given connection.
	 * @param conn database connection
	 */
	public ExSITE(Connection conn) {
		super(conn);
	}

	/**
	 *
	 * @return true if the site expiry date is before the current date.
	 */
	public boolean isExpired() {
		if (this.EXPDATE == null)
			return false;
		return this.EXPDATE.before(new Date(System.currentTimeMillis()));
	}

	/**
	 * Copy categories from this site to the specifed new site
	 * @param siteNew new site which has no categories and to which the categories needs to be copied to
	 * @return the mapping of old catagory IDs to the new catgory IDs
	 */
	public HashMap<Integer, Integer> copyCategories(ExSITE siteNew)
	{
		final TreeTextExporter cursor = new TreeTextExporter(this.dbConn);
		final HashMap<Integer, Integer> parentHash = new HashMap<Integer, Integer>(23);

		try {
			final String subdir = SitePaths.siteSubdir(this.SITENAME);
			final int count = cursor.countRows(new StringBuilder(String.valueOf(subdir)).append(StringDecoder.decode("")).toString());
			for (int i = 0; i < count; i++) {
				ExCATEGORY src = cursor.next();
				ExCATEGORY dst = new ExCATEGORY(this.dbConn);

				// If category already exist, don't copy
				if (dst.fetchByCategoryName(src.getDESCRIPTION(), siteNew
						.getSITENAME()) == true) {
					continue;
				}

				if (src.getPARENTID().intValue() == -1) {
					dst.setPARENTID(src.getPARENTID());
					dst.setPARENTTREE(src.getPARENTTREE());
				} else {
					Integer parentROOTtempID = (Integer) parentHash.get(src
							.getPARENTID());
					if (parentROOTtempID != null) {
						dst.setPARENTID(parentROOTtempID);

						String oldTree = src.getPARENTTREE();
						String newTree = "";
						TokenList ptree = new TokenList(oldTree,StringDecoder.decode(""));

						int j = 0;
						while (j < ptree.size()) {
							if (CommonUtil.isNumber(ptree.get(j))) {
								Integer temp = (Integer) parentHash
										.get(new Integer(ptree.get(j)));
								if (temp == null)
									LoggingFW.log(40000, this,StringDecoder.decode(""));
								else
									newTree += new StringBuilder(
											StringDecoder.decode("")).append(temp.toString())
											.toString();
							}
							j++;
						}
						dst.setPARENTTREE(newTree);

					} else {

						// If parent cat can't be found, assign it to the ROOT
						LoggingFW
								.log(
										40000,
										this,
										new StringBuilder(
												StringDecoder.decode(""))
												.append(
														src.getPARENTID()).append(
														StringDecoder.decode(""))
												.toString());
						dst.setPARENTID(new Integer(-1));
					}
				}

				dst.setDESCRIPTION(src.getDESCRIPTION());
				dst.setSITENAME(siteNew.getSITENAME());
				dst.insert();

				parentHash.put(src.getCATID(), dst.getCATID());

				cursor.moveNext();

			}

		} catch (SQLException e) {
			LoggingFW.log(40000, this,e.getMessage());
			return parentHash;
		}

		return parentHash;
	}

	/**
	 * Fills the fields of this site from a delimited string. Since the field
	 * delimiter may be different than the default, it needs to be supplied.
	 * 
	 * @return null on success, otherwise an error message when there are too few fields.
	 */
	public String inflate(String s, String fieldDelimiter) {
		TokenList o = new TokenList(s, fieldDelimiter, true /* preserve empty string values */);
		if (o.size() < 6)
			return new StringBuilder(StringDecoder.decode("")).append(s).toString();
		String nullValue = StringDecoder.decode("");
		this.SITENAME = (o.get(0).equals(nullValue) ? null : o.get(0));
		this.DIRNAME = (o.get(1).equals(nullValue) ? null : o.get(1));
		this.CREATEDON = (o.get(2).equals(nullValue) ? null : new Timestamp(CommonUtil
				.parseTimeMillis(o.get(2))));
		this.STATUS = (o.get(3).equals(nullValue) ? null : o.get(3));
		this.EXPDATE = (o.get(4).equals(nullValue) ? null : new Timestamp(CommonUtil
				.parseTimeMillis(o.get(4))));
		this.SITECATEGORY = (o.get(5).equals(nullValue) ? null : o.get(5));
		return null;
	}

	/**
	 * Returns the first DOMAIN NAME allowed for this SITE. It only returns the
	 * first item, not all. 
	 * 
	 * @return the host name, or an empty string if there is none
	 */
	public String getFirstDomainName() {
		DomainCursor dcursor = new DomainCursor(this.dbConn);

		try {
			int count = dcursor.countRows(new StringBuilder(StringDecoder.decode(""))
					.append(SITENAME).append(StringDecoder.decode("")).toString());
			if (count <= 0)
				return "";
			return dcursor.current().getHOSTNAME();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,e.getMessage(),e);
		}

		return "";
	}

	public ExSITE() {
	}

	/**
	 * To specify if this SITE is the default SITE.
	 * @param defaultSite whether this SITE is the default SITE.
	 */
	public void setDefaultSite(boolean defaultSite) {
		this.defaultSite = defaultSite;
	}

	/**
	 * Permanently delete the SITE. All rows in the database associated with this site
	 * are deleted, followed by the directory of the site.
	 * @param logMessage receives error messages, may be null
	 * @return true if the site directory was deleted
	 */
	public boolean permanentlyDelete(StringBuffer logMessage)
	{
		if (cascadeDelete() == false)
		{
			if (logMessage != null) logMessage.append(StringDecoder.decode(""));
			return false;
		}
		String baseSiteDir = SiteDirectory.getInstance().getSiteDir(SITENAME);
		File siteDir = new File(baseSiteDir);
		
		boolean deleted = CommonUtil.deleteFile(siteDir);
		if (deleted == false && logMessage != null)
			logMessage.append(new StringBuilder(StringDecoder.decode("")).append(baseSiteDir).toString());

		return deleted;
	}
	
	/**
	 * @return the account type.
	 */
	public String getAccountType() {
		return accountType;
	}

	/**
	 * Get the description of the status. Not all SITEs may have the same property.
	 * This may include description in a different locale (language).
	 * 
	 * @return a descriptive string for the STATUS property.
	 */
	public String getStatusString()
	{
		if (this.STATUS.equals(ExSITE.STATUS_ACTIVE)) return StringDecoder.decode("");
		if (this.STATUS.equals(ExSITE.STATUS_BEING_CREATED)) return StringDecoder.decode("");
		if (this.STATUS.equals(ExSITE.STATUS_DEMO)) return StringDecoder.decode("");
		if (this.STATUS.equals(ExSITE.STATUS_SUSPENDED) )return StringDecoder.decode("");
		
		LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
		.append(SITENAME).append(StringDecoder.decode("")).toString());
		return StringDecoder.decode("");
	}

	/**
	 * Insert the current site into the database. It is user's responsibility to
	 * ensure that no site already exist with the same name. However, a SITE
	 * NAME cannot be NULL or longer than 128 characters, otherwise the insert fails.
	 */
	@Override
	public boolean insert() {
		if (SITENAME == null) {
			LoggingFW
					.log(
							40000,
							this,
							StringDecoder.decode(""),
							new Throwable());
			return false;
		}

		if (this.SITENAME.length() > 128){
			LoggingFW.log(40000, this,StringDecoder.decode(""),new Throwable());
			return false;
		}
		
		if (this.CREATEDON == null)
			this.CREATEDON = new Timestamp(System.currentTimeMillis());
		if (this.STATUS == null) this.STATUS = ExSITE.STATUS_ACTIVE;
		try {
			return super.insert();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Override the classes "equals" method and implementiong our own equality
	 * logic.
	 * 
	 * @return true - if the site names are equal. This is case-sensitive logic.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ExSITE)
			return ((ExSITE) o).getSITENAME().equals(SITENAME);
		return false;
	}

	/**
	 * Compute the number of pages associated with this SITE
	 * 
	 * @param conn
	 */
	public int getPageCount(Connection conn) {

		String subdir = SitePaths.siteSubdir(this.SITENAME);

		String sqlString = new StringBuilder(
				StringDecoder.decode("")).append(subdir).toString();

		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlString);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();

			return count;
		} catch (SQLException exc) {
			LoggingFW.log(40000, this, exc.getMessage());
		}

		return -1;
	}

	public String getExpDateString() {
		if (this.EXPDATE == null)
			return StringDecoder.decode("");
		return CommonUtil.formatDate(this.EXPDATE.getTime());
	}

	/**
	 * Copy the page to a different SITE.
	 * 
	 * @param srcSITENAME
	 * @param dstSITENAME
	 * @param srcPageId
	 * @param dstPageId
	 */
	private void copyDataFile(String srcSITENAME, String dstSITENAME,
			int srcPageId, int dstPageId) {
		SitePaths windowPath = new SitePaths();
		srcSITENAME = windowPath.getDynamicDir(srcSITENAME);
		dstSITENAME = windowPath.getDynamicDir(dstSITENAME);

		try {
			String srcFileName = new StringBuilder(String.valueOf(srcSITENAME)).append(
					srcPageId).append(StringDecoder.decode("")).toString();
			String content = CommonUtil.readText(srcFileName);
			File dstFile = new File(new StringBuilder(String.valueOf(dstSITENAME)).append(
					dstPageId).append(StringDecoder.decode("")).toString());
			CommonUtil.writeText(dstFile, content);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * Copy image files and the JSP templates associated with this site.
	 * 
	 * @param siteNew
	 *            , the new SITE where these jsps needs to be copied.
	 */
	public void copyJSPAndImages(ExSITE siteNew) {
		String srcSITENAME = SiteDirectory.getInstance().getSiteDir(this.SITENAME);
		String dstSITENAME = SiteDirectory.getInstance().getSiteDir(siteNew.getSITENAME());

		try {
			CommonUtil.copyDirectory(new File(srcSITENAME),
					new File(dstSITENAME), null, true /* RECURSION */);

		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * @return a SiteAdminList for this SITE.
	 * @throws SQLException
	 */
	public SiteAdminList getSiteAdmins() throws SQLException {
		SiteAdminList sadmList = new SiteAdminList(this.dbConn);
		sadmList.loadWhere(new StringBuilder(StringDecoder
				.decode("")).append(SITENAME).append(
				StringDecoder.decode("")).toString());
		return sadmList;
	}

	/**
	 * Flattens this record into a string, controlling what fields to send and
	 * what delimiter to use.
	 */
	public String flattenRecord(String fieldDelimiter) {
		StringBuffer sb = new StringBuffer();
		String nullValue = StringDecoder.decode("");
		sb.append(SITENAME == null ? nullValue : SITENAME).append(
				fieldDelimiter);
		sb.append(DIRNAME == null ? nullValue : DIRNAME).append(fieldDelimiter);
		sb.append(CREATEDON == null ? nullValue : CREATEDON.toString()).append(
				fieldDelimiter);
		sb.append(STATUS == null ? nullValue : STATUS).append(fieldDelimiter);
		sb.append(EXPDATE == null ? nullValue : EXPDATE.toString()).append(
				fieldDelimiter);
		sb.append(SITECATEGORY == null ? nullValue : SITECATEGORY).append(
				fieldDelimiter);
		return sb.toString();
	}

	/**
	 * Prevent updates to this object by setting the underlying Connection to null.
	 */
	public void setReadOnly() {
		this.dbConn = null;
		this.readOnly = true;
	}

	/**
	 * Set the account type.
	 * @param accountType
	 */
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * @return true, if the current SITE is the default SITE.
	 */
	public boolean isDefaultSite() {
		return defaultSite;
	}

	/**
	 * @return the EMAIL ID (login) of the administrator for this SITE.
	 */
	public String getSiteAdminEmail() {
		try {
			SiteAdminList siteAdmins = getSiteAdmins();
			if (siteAdmins.getCount() <= 0)
				return "";
			return siteAdmins.getCurrent().getLOGIN();
		} catch (SQLException se) {
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode(""))
			.append(se.getMessage()).toString(),se);
		}
		return "";
	}
	

}
