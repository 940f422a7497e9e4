package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.manager.ListenerDispatcher;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

public class ExSITE extends DaoSITE {
	
	private boolean defaultSite = false;
	
	private String accountType = null;
	/* ******************************************************************************************
	 *                                  S  T  A  T  I  C                        M  E  M  B  E  R  S
	 * *****************************************************************************************/
	public static final String STATUS_DEMO 				= "";
	public static final String STATUS_BEING_CREATED 	= "";
	public static final String STATUS_ACTIVE			= "";
	public static final String STATUS_SUSPENDED 		= "";
	
	/* ******************************************************************************************
	 *                                       C  O  N  S  T  R  U  C  T  O  R  S
	 * *****************************************************************************************/
	public ExSITE() {
	}

	public ExSITE(Connection dbConn) {
		super( dbConn);
	}
	
	
	/* ******************************************************************************************
	 *                             P  U  B  L  I  C      M  E  T  H  O  D  S
	 * *****************************************************************************************/
	
 

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountType() {
		return accountType;
	}
	
	public String getExpDateString() {
		if( EXPDATE == null)
			return unnamed.I.d("");
		
		return FileUtils.formatDate( EXPDATE.getTime());   // formatDate( long time)
	}
	
	public long getExpDaysLeft() {
		
		if( EXPDATE == null)
			return -1;
			
		return FileUtils.daysBetween( new java.sql.Date( EXPDATE.getTime()));
	}
		
	public boolean isExpired() {
		
		// If EXPDATE is null then site never expires, so return false
		if( EXPDATE == null)
			return false;
			
		// Today as sql.date
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		
		return(  EXPDATE.before( today));
	}
	
	public void setDefaultSite( boolean isDefaultSite) {
		this.defaultSite = isDefaultSite;
	}
	
	public boolean isDefaultSite() {
		return defaultSite;
	}
	
	public String flattenRecord( String delim) {
		
		StringBuffer sb = new StringBuffer();
		String null_str = unnamed.I.d("");
		
		// Always put new fields at the end so that inflate and flatten will be consistent
		sb.append( SITENAME     == null 	? null_str : SITENAME	 ).append( delim);
		sb.append( DIRNAME 		== null 	? null_str : DIRNAME	 ).append( delim);
		sb.append( CREATEDON 	== null 	? null_str : CREATEDON.toString()).append( delim);
		sb.append( STATUS 		== null 	? null_str : STATUS		 ).append( delim);
		sb.append( EXPDATE		== null 	? null_str : EXPDATE.toString()).append( delim);
		sb.append( SITECATEGORY == null		? null_str : SITECATEGORY).append(	delim);
		
		return sb.toString();
	}


	public String inflate( String rec, String delim) {

		Tokenizer tok = new Tokenizer( rec, delim, true);
		String null_str = unnamed.I.d("");
		
		// Always put new fields at the end so that inflate and flatten will be consistent
		if( tok.size() >= 6) {
			SITENAME	= tok.getToken(0).equals( null_str	) ? null : tok.getToken(0);
			DIRNAME		= tok.getToken(1).equals( null_str	) ? null : tok.getToken(1);
			CREATEDON 	= tok.getToken(2).equals( null_str	) ? null : new Timestamp( FileUtils.parseTime( tok.getToken(2)));
			STATUS 		= tok.getToken(3).equals( null_str	) ? null : tok.getToken(3);
			EXPDATE 	= tok.getToken(4).equals( null_str	) ? null : new Timestamp( FileUtils.parseTime( tok.getToken(4)));
			SITECATEGORY = tok.getToken(5).equals( null_str	) ? null : tok.getToken(5);
		} else
			return unnamed.I.d("")+rec;
		
		return null;
	}
	


	public String getStatusString() {
		if ( STATUS.equals( STATUS_DEMO))
			return unnamed.I.d("");
		else if ( STATUS.equals( STATUS_ACTIVE))
			return unnamed.I.d("");
		else if ( STATUS.equals( STATUS_BEING_CREATED))
			return unnamed.I.d("");
		else if ( STATUS.equals( STATUS_SUSPENDED))
			return unnamed.I.d("");
		else {
			LoggingFW.log( 40000, this, unnamed.I.d("")+SITENAME+unnamed.I.d(""));
			return unnamed.I.d("");
		}
	}
	
	
	public String getHtmlOptionsForStatus() {
		
		String inner_status;
		
		if ( STATUS == null)
			inner_status = unnamed.I.d("");
		else
			inner_status = unnamed.I.d("")+STATUS+unnamed.I.d("")+getStatusString()+unnamed.I.d("");
		
		inner_status += unnamed.I.d("")+STATUS_BEING_CREATED+unnamed.I.d("")
				+ unnamed.I.d("")+STATUS_DEMO+unnamed.I.d("")
				+ unnamed.I.d("")+STATUS_ACTIVE+unnamed.I.d("")
				+ unnamed.I.d("")+STATUS_SUSPENDED+unnamed.I.d("");
		
		return inner_status;
	}
	
	/**
	 * Cascade delete whole site and all the underlying subject pages.
	 */
	public boolean cascadeDelete() {
		
		try {
			// Notify listeners
			ListenerDispatcher.getInstance().notifySiteDelete( SITENAME, true, dbConn, null);
			
			// Force cascading deletion of dependent rows first, in case ON CASCADE DELETE is disabled
			String siteName = PageHelper.escapeName( SITENAME);
			Statement st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+"");
			st.close();
			
			st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+"");
			st.close();
			
			st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+unnamed.I.d(""));
			st.close();
			
			st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+"");
			st.close();
			
			st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+"");
			st.close();

			st = dbConn.createStatement();
			st.executeUpdate( unnamed.I.d("")+siteName+"");
			st.close();
			
			// Then delete the SITE itself
			this.delete();
			
			// Notify listeners
			ListenerDispatcher.getInstance().notifySiteDelete( SITENAME, false, dbConn, null);
		} catch( SQLException e) {
			LoggingFW.log(  40000, this, e.getMessage(), e);
		}

		return true;
	}
	
	
	@Override
	public boolean insert() {
		
		if( SITENAME == null) {
			LoggingFW.log(  40000, this, unnamed.I.d(""), new Throwable());
			return false;
		}
		
		if( SITENAME.length() > 128) {
			LoggingFW.log(  40000, this, unnamed.I.d(""), new Throwable());
			return false;
		}
		
		if( CREATEDON == null) {
			CREATEDON = new Timestamp( System.currentTimeMillis());
		}
		
		if( STATUS == null) {
			STATUS = STATUS_BEING_CREATED;
		}
		
		try {
			return super.insert();
		} catch( SQLException e) {
			LoggingFW.log(  40000, this, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Creates a new site with the given name, copying this site's category,
	 * and a site admin user for it.
	 */
	public ExSITE cloneSite( String urlKey, String adminEmail, String adminPass) throws SQLException {

		urlKey = urlKey.toLowerCase();

		ExSITE site2 = new ExSITE( this.dbConn);
		ExSITE site1 = site2;
		site1.setCREATEDON(new Timestamp(System.currentTimeMillis()));

		// Default the directory name to the name of the new site
		site1.setDIRNAME( urlKey);
		site1.setEXPDATE(new Timestamp(System.currentTimeMillis()+30*86400000L));
		site1.setSITECATEGORY(SITECATEGORY);
		// Make the site's name equal urlKey
		site1.setSITENAME( urlKey);
		// By default the site becomes a demo site
		site1.setSTATUS( STATUS_DEMO);
		// Store the new site version
		site1.insert();

		// Create a new site admin user for this site
		ExSITEADMIN siteadmin = new ExSITEADMIN( dbConn);
		siteadmin.setACCESSLEVEL(6);
		siteadmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		siteadmin.setLOGIN(adminEmail.toLowerCase());
		siteadmin.setPASSWORD(adminPass);
		siteadmin.setSITENAME( urlKey);
		siteadmin.insert();

		return site2;
	}

	/**
	 * Copies the categories of this site into the given site and returns a map
	 * from the old category ids to the new ones.
	 */
	public HashMap<Integer,Integer> copyCategories( ExSITE newSite) {
		
		CATEGORY categories = new CATEGORY( dbConn);
		HashMap<Integer,Integer> sourceKeys = new HashMap<Integer,Integer>( 23);
		
		try {

			String newSiteName = PageHelper.escapeName(SITENAME );
			
			int size = categories.countWhere( newSiteName+unnamed.I.d(""));
			
			for( int n = 0; n < size; n++) {

				ExCATEGORY lvlTwo = categories.getCurrent();
				ExCATEGORY newLvlTwo = new ExCATEGORY( dbConn);
				if( newLvlTwo.fetchByCategoryName( lvlTwo.getDESCRIPTION(), newSite.getSITENAME())) {
				
					continue; // Skip this category because it already exists
				}
				
				if( lvlTwo.getPARENTID().intValue() == -1) {
					
					newLvlTwo.setPARENTID( lvlTwo.getPARENTID());
					newLvlTwo.setPARENTTREE( lvlTwo.getPARENTTREE());
					
				} else {

					// Check if it has a parent. If so, see if the parent had been verified
					Integer oldParentId = (Integer) sourceKeys.get( lvlTwo.getPARENTID());
					if ( oldParentId == null) {
						LoggingFW.log( 40000, this, unnamed.I.d("")+lvlTwo.getPARENTID()+unnamed.I.d(""));
						newLvlTwo.setPARENTID( new Integer( -1));
					} else {
						
						newLvlTwo.setPARENTID( oldParentId);
						
						// The tree is a delimited list of category ids
						String parenttree = lvlTwo.getPARENTTREE();
						String newparenttree = "";
						Tokenizer tok = new Tokenizer( parenttree, unnamed.I.d(""));
						for( int i = 0; i < tok.size(); i++) {
							
							// Make sure that is pure number - just a safety check
							if( FileUtils.isNumeric( tok.getToken(i))) {
								Integer newNumber = (Integer) sourceKeys.get( new Integer( tok.getToken(i)));
								
								if( newNumber == null)
									LoggingFW.log( 40000, this, unnamed.I.d(""));
								else
									newparenttree += unnamed.I.d("")+newNumber.toString();
							}
						}
						newLvlTwo.setPARENTTREE( newparenttree);
					}
				}
				
				newLvlTwo.setDESCRIPTION( lvlTwo.getDESCRIPTION());
				newLvlTwo.setSITENAME( newSite.getSITENAME());
				newLvlTwo.insert();
				
				sourceKeys.put( lvlTwo.getCATID(), newLvlTwo.getCATID());
				
				// Fetch the next record
				categories.moveToNext();
			}
			
		} catch( SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			return sourceKeys;
		}
		
		return sourceKeys;
	}
	
	public void copyMappings( ExSITE newSite, HashMap<Integer,Integer> sourceKeys) {
		
		HashMap<Integer,Integer> fileKeys = new HashMap<Integer,Integer>( 31);
		MAPPING p = new MAPPING( dbConn);
		String siteName = PageHelper.escapeName(SITENAME );
		
		try {

			int size = p.count( siteName+unnamed.I.d(""));
			for( int i = 0; i < size; i++) {
				// Fetch the page that belongs to the old site
				ExMAPPING fromPage = p.getCurrent();
				
				// Create a new page for this site (replication)
				ExMAPPING toPage = new ExMAPPING( dbConn);
				
				// Map the old category id to the new one, if there is one
				int catid = -1;
				if( fromPage.getCATID().intValue() > 0) {
					if( sourceKeys.get( fromPage.getCATID()) != null)
						catid = sourceKeys.get( fromPage.getCATID()).intValue();
				}
				
				// The parent id must come from the clone
				int parentid = 0;
				if( fromPage.getPARENTID().intValue() > 0) {
					Integer newId = (Integer) fileKeys.get( fromPage.getPARENTID());
					if( newId == null)
						LoggingFW.log( 40000, this, unnamed.I.d(""));
					else
						parentid = newId.intValue();
				}
				
				toPage.setACCESSKEY(fromPage.getACCESSKEY());
				toPage.setCATID(new Integer(catid));
				
				toPage.setCREATEDON(new Timestamp(System.currentTimeMillis()));
				toPage.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				toPage.setSHORTNAME(fromPage.getSHORTNAME());
				toPage.setSUBJECT(fromPage.getSUBJECT());
				toPage.setPARENTID(new Integer(parentid));
				toPage.setSITENAME( newSite.getSITENAME());
				toPage.insert();
				
				// Copy the content from the file system
				copyDataFile( SITENAME, newSite.getSITENAME(), fromPage.getID(), toPage.getID());
				
				fileKeys.put( fromPage.getID(), toPage.getID());
				
				p.moveToNext();
			}

		} catch( SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
	
	public void copyJSPAndImages( ExSITE newSite) {
		String source = SiteManager.getInstance().getHtdocsPath( SITENAME);
		String dest = SiteManager.getInstance().getHtdocsPath( newSite.getSITENAME());
		try {
			FileUtils.copyDir( new File( source), new File( dest), null, true);
		} catch( IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
	
	private void copyDataFile( String source, String dest, int fileIdFrom, int fileIdTo) {

		// Find the source file
		PageHelper h = new PageHelper();
		source = h.toDirName(source);
		dest = h.toDirName(dest);

		String text;
		try {
			text = FileUtils.resolvePath(source + fileIdFrom + unnamed.I.d(""));
			File destFile = new File(dest + fileIdTo + unnamed.I.d(""));
			FileUtils.writeText(destFile, text);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}


	
	public String getFirstDomainName() {
		
		DOMAIN d = new DOMAIN( dbConn);
		try {
			String whereClause = unnamed.I.d("")+PageHelper.escapeName( SITENAME)+unnamed.I.d("");
			int size = d.count( whereClause);
			if( size > 0) {
				return d.getCurrent().getHOSTNAME();
			}
		} catch( SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return "";
		}
		return "";
	}
	
	/**
	 * Returns true if deleted, false otherwise.<p>
	 * Removes everything: the site's records in the database and its folder on disk.
	 * To collect the error messages pass in a string buffer, otherwise null.
	 * 
	 * @param errors buffer receiving error messages, may be null
	 * @return true if the site was deleted
	 */
	public boolean permanentlyDelete( StringBuffer errors) {
		if( ! cascadeDelete()) {
			if( errors != null)
				errors.append( unnamed.I.d(""));
			return false;
		}
		
		// Delete the folder on the disk
		String source = SiteManager.getInstance().getHtdocsPath( SITENAME );
		boolean isDeleted = FileUtils.deleteRecursive( new File( source));
		if( ! isDeleted)
			if( errors != null)
				errors.append( unnamed.I.d("")+source);

		return isDeleted;
	}
	
	public int getPageCount( Connection dbConn) {
		String siteName = PageHelper.escapeName(SITENAME );
		String sql = unnamed.I.d("")+siteName;
		try {

			Statement st = dbConn.createStatement();
			ResultSet rs = st.executeQuery( sql);
			rs.next();
			int size = rs.getInt(1);
			rs.close();
			st.close();
			return size;
		} catch( SQLException e) {
			LoggingFW.log(  40000, this, e.getMessage());
			return -1;
		}
	}
	
	public SITEADMIN getSiteAdmins( ) throws SQLException {
		SITEADMIN siteAdmins = new SITEADMIN( this.dbConn);
		siteAdmins.loadWhere( unnamed.I.d("")+PageHelper.escapeName( SITENAME)+unnamed.I.d(""));
		return siteAdmins;
	}
	
	public String getSiteAdminEmail() {

		String result = "";
		try {
			SITEADMIN admins = getSiteAdmins( );
			if ( admins.count() > 0)
				result = admins.getCurrent().getLOGIN();

		} catch( SQLException e) {
			LoggingFW.log(  40000, this, unnamed.I.d("")+e.getMessage(), e);
		}
		
		return result;
	}
	
	
	/**
	 * Detaches this record from its database connection and marks it read-only.
	 */
	public void setReadOnly() {
		dbConn = null;
		readOnly = true;
	}
	
	@Override
	public boolean equals( Object obj) {
		if( obj instanceof ExSITE) {
			ExSITE objAux = (ExSITE)obj;
			return objAux.getSITENAME().equals( SITENAME);
		}
		return false;
	} 
}
