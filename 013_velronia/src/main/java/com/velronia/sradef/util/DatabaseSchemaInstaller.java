/*
 * Brings the database schema up to date, but only when StaticConfig reports dynamic pages. It
 * creates the SITE, MAPPING, CATEGORY, DOMAINS, SITEADMIN, ADMINPREF and CUSTOMCONFIG tables, two
 * unique indexes and the MAPCATEGORY view if they are absent, and adds columns that older tables
 * lack. Each helper borrows its own pooled connection, probes the catalog or the table itself,
 * runs the given DDL only when the object is missing, and reports whether it did. The order
 * matters: DOMAINS and SITEADMIN reference SITE, ADMINPREF references SITEADMIN, and the index and
 * view read MAPPING columns that are added earlier.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.d.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * If reference tables in the database do not exist, creates them. It also
 * updates existing table structure to include new columns.
 */
public final class DatabaseSchemaInstaller {

	/**
	 * Creates the reference tables, indexes and views and adds missing 
	 * columns when dynamic pages are enabled. Does nothing otherwise.
	 */
	public final void createSchema() throws VelroniaException {
		// When dynamic pages are off, nothing below runs and no connection is taken from the pool.
		if (StaticConfig.getInstance().isDynamicPages()) {
			DatabaseSchemaInstaller foo = this;
			// The capacity is only an initial size; the buffer grows as needed and is emptied with
			// setLength(0) before each later statement.
			StringBuffer sb = new StringBuffer(136);
			sb.append("create table SITE(").append("\r\n");
			sb.append("    SITENAME varchar(128),").append("\r\n");
			sb.append("    DIRNAME varchar(128),").append("\r\n");
			sb.append("    CREATEDON TIMESTAMP,").append("\r\n");
			sb.append("    STATUS char(1),").append("\r\n");
			sb.append("    primary key (SITENAME)").append("\r\n");
			sb.append(")");

			// This must run before the ALTER probes so they find a SITE table. On a fresh install
			// the table is created without EXPDATE and SITECATEGORY and gains both right after.
			createTableIfMissing("SITE", sb.toString());

			sb.setLength(0);
			sb.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");
			// The result is true only when the probe query failed and the ALTER then succeeded, so
			// each log line appears once, on the run that adds the column.
			boolean b = addColumnIfMissing("SITE", "EXPDATE", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"EXPDATE\" field to SITE table");


			sb.setLength(0);
			sb.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");
			b = addColumnIfMissing("SITE", "SITECATEGORY", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"SITECATEGORY\" field to SITE table");



			foo = this;
			sb = new StringBuffer(222);
			sb.append("create table MAPPING(").append("\r\n");
			sb.append("    ID int generated always as identity,").append("\r\n");
			sb.append("    CONTENTFILE varchar(100),").append("\r\n");
			sb.append("    SUBJECT varchar(255),").append("\r\n");
			sb.append("    DESCRIPTION varchar(1000),").append("\r\n");
			sb.append("    KEYWORD varchar(1000),").append("\r\n");
			sb.append("    CATID int,").append("\r\n");
			sb.append("    SHORTNAME VARCHAR(50),").append("\r\n");
			sb.append("    primary key (ID)").append("\r\n");
			sb.append(")");

			createTableIfMissing("MAPPING", sb.toString());
			b = this.createTableIfMissing("MAPPING", sb.toString());
			if (b)
				LoggingFW.log(20000, foo, "MAPPING table created successfully.");

			
			// ..........................	
			// Adding new columns
			// ..........................
			
			sb.setLength(0);
			// Adding SITENAME here upgrades older MAPPING tables too. It must come before
			// SHORTNAME_IDX and the MAPCATEGORY view, because both name this column.
			sb.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");
			b = addColumnIfMissing("MAPPING", "SITENAME", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"DOMAINNAME\" field to MAPPING table");


			sb.setLength(0);
			sb.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");
			b = addColumnIfMissing("MAPPING", "CREATEDON", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"CREATEDON\" field to MAPPING table");
			

			sb.setLength(0);
			sb.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");
			b = addColumnIfMissing("MAPPING", "LASTMODIFIED", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"LASTMODIFIED\" field to MAPPING table");


			sb.setLength(0);
			sb.append("ALTER TABLE MAPPING ADD PARENTID integer");
			b = addColumnIfMissing("MAPPING", "PARENTID", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"PARENTID\" field to MAPPING table");

			sb.setLength(0);
			sb.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");
			b = addColumnIfMissing("MAPPING", "ACCESSKEY", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"ACCESSKEY\" field to MAPPING table");


			sb.setLength(0);
			// The index is unique over the pair, so two sites may share a short name but one site
			// cannot use the same short name twice.
			sb.append("create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");
			// The first argument is the index name, which createIndexIfMissing upper-cases and
			// looks up among index conglomerates.
			createIndexIfMissing("SHORTNAME_IDX", sb.toString());

			
			foo = this;
			sb = new StringBuffer(62);
			sb.append("create table CATEGORY(").append("\r\n");
			sb.append("    CATID int generated always as identity,").append("\r\n");
			sb.append("    PARENTID int,").append("\r\n");
			sb.append("    DESCRIPTION varchar(200),").append("\r\n");
			sb.append("    PARENTTREE varchar(100),").append("\r\n");
			sb.append("    primary key (CATID)").append("\r\n");
			sb.append(")");
			this.createTableIfMissing("CATEGORY", sb.toString());

			// ..........................	
			// Adding new columns
			// ..........................

			sb.setLength(0);
			// Existing CATEGORY tables get SITENAME the same way as MAPPING; a fresh table is
			// created without it and receives it immediately.
			sb.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");
			b = addColumnIfMissing("CATEGORY", "SITENAME", sb.toString());
			if (b)
				LoggingFW.log(20000, foo,	"Added the \"DOMAINNAME\" field to CATEGORY table");



			foo = this;
			sb = new StringBuffer(182);
			sb.append("create table DOMAINS(").append("\r\n");
			sb.append("    DID int generated always as identity,").append("\r\n");
			// This foreign key needs SITE to exist, which the first step of this method ensures.
			sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),").append("\r\n");
			sb.append("    HOSTNAME varchar(255),").append("\r\n");
			sb.append("    CREATEDON TIMESTAMP,").append("\r\n");
			sb.append("    primary key (DID)").append("\r\n");
			sb.append(")");
			this.createTableIfMissing("DOMAINS", sb.toString());



			foo = this;
			sb = new StringBuffer(263);
			sb.append("create table SITEADMIN(").append("\r\n");
			sb.append("    SAID  int generated always as identity,").append("\r\n");
			sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),").append("\r\n");
			sb.append("    LOGIN varchar(128),").append("\r\n");
			sb.append("    PASSWORD varchar(32),").append("\r\n");
			sb.append("    ACCESSLEVEL int,").append("\r\n");
			sb.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,").append("\r\n");
			sb.append("    primary key (SAID)").append("\r\n");
			sb.append(")");
			this.createTableIfMissing("SITEADMIN", sb.toString());

			
			foo = this;
			sb = new StringBuffer(174);
			sb.append("create table ADMINPREF(").append("\r\n");
			sb.append("    PID int generated always as identity,").append("\r\n");
			// This column references SITEADMIN, so ADMINPREF has to be created after SITEADMIN.
			sb.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),").append("\r\n");
			sb.append("    PNAME varchar(32),").append("\r\n");
			sb.append("    PVALUE varchar(255)").append("\r\n");
			sb.append(")");
			this.createTableIfMissing("ADMINPREF", sb.toString());



			foo = this;
			sb = new StringBuffer(197);
			sb.append("create table CUSTOMCONFIG(").append("\r\n");
			sb.append("    CID int generated always as identity primary key,").append("\r\n");
			sb.append("    APPNAME varchar(32),").append("\r\n");
			sb.append("    SITENAME varchar(128),").append("\r\n");
			sb.append("    PNAME varchar(32),").append("\r\n");
			sb.append("    PVALUE varchar(8192)").append("\r\n");			
			sb.append(")");
			this.createTableIfMissing("CUSTOMCONFIG", sb.toString());

			// The lower-case idx_custConf is looked up as IDX_CUSTCONF. Once the index exists, a
			// repeated APPNAME, SITENAME, PNAME triple is rejected.
			this.createIndexIfMissing("IDX_CUSTCONF", "create unique index idx_custConf on CUSTOMCONFIG(APPNAME, SITENAME, PNAME)");


			foo = this;
	        sb = new StringBuffer(599);
	        sb.append("create view MAPCATEGORY").append("\r\n");
	        sb.append("as").append("\r\n");
	        sb.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,").append("\r\n");
	        // Through the LEFT JOIN, MAPPING rows with no matching category still appear. For them
	        // these CASE expressions yield PARENTID -1, an empty CATDESC and a CATTREE of 'root'.
	        // Otherwise CATTREE is the category's PARENTTREE, a dot, and CATID converted by CHAR.
	        sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1").append("\r\n");
	        sb.append("            ELSE CATEGORY.PARENTID").append("\r\n");
	        sb.append("        END AS PARENTID,").append("\r\n");
	        sb.append("\r\n");
	        sb.append("        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''").append("\r\n");
	        sb.append("            ELSE CATEGORY.DESCRIPTION").append("\r\n");
	        sb.append("        END AS CATDESC,").append("\r\n");
	        sb.append("\r\n");
	        sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN 'root'").append("\r\n");
	        sb.append("            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)").append("\r\n");
	        sb.append("        END AS CATTREE").append("\r\n");
	        sb.append("\r\n");
	        // Only this statement qualifies its tables with the SYSTEM schema; the other
	        // statements rely on the connection's default schema.
	        sb.append("from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");
	        // createTableIfMissing also matches TABLETYPE 'V', so it works for views. An existing
	        // MAPCATEGORY is left unchanged at this point.
	        createTableIfMissing("MAPCATEGORY", sb.toString());
            
            // ..................................................................
            // If the existing view lacks the SITENAME column, drop it and 
            // create it again.
            // ..................................................................
            b = this.addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY");
            // addColumnIfMissing is reused as a probe here. If selecting SITENAME from the view
            // fails, it runs the drop statement and returns true, and the view is rebuilt from the
            // buffer, which still holds the create view text. A view created just above already
            // has SITENAME, so it is not dropped.
            if (b) {
                createTableIfMissing("MAPCATEGORY", sb.toString());
            }
        }    
    }


	
	/**
	 * Probes with a query that selects the column but matches no rows (where 1 = 0). Any
	 * SQLException from that probe, not only one caused by a missing column, is treated as absence
	 * and triggers createStatement. Returns true only when that statement ran; a failure of the
	 * statement itself becomes a VelroniaException. The connection goes back to the pool in
	 * finally, on failure as well.
	 */
	private static boolean addColumnIfMissing(String tableName, String columnName, String createStatement)
	throws VelroniaException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			throw new VelroniaException("Could not connect to database", ex);
		};

		Statement stmt = null;
		boolean added = false;

		try {
			String s = "select " + columnName + " from " + tableName + " where 1 = 0";
			stmt = conn.createStatement();

			try {
				ResultSet rs = stmt.executeQuery(s);
				rs.close();
			} catch (SQLException ex) {
				// ..................
				// column is missing
				// ..................
				stmt.executeUpdate(createStatement);
				added  = true;				
			}
			stmt.close();
		} catch (SQLException ex) {
			throw new VelroniaException("Could not create new table. " + ex.getMessage(), ex);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return added;
	}
	
	
	/**
	 * Counts index conglomerates with the given name and runs createStatement only when the count
	 * is zero. Unlike the other helpers, an SQLException from the count or the DDL is logged and
	 * swallowed, so the method returns false instead of throwing. Only a failure of the first
	 * createStatement call escapes as a VelroniaException.
	 */
	private boolean createIndexIfMissing(String tableName, String createStatement)
	throws VelroniaException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			throw new VelroniaException("Could not connect to database", ex);
		};

		Statement stmt = null;
		boolean created = false;

		try {
			// Unquoted SQL identifiers are stored upper-cased in the catalog, which is why the
			// name is upper-cased before comparison.
			String s = "select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = 1 and CONGLOMERATENAME = '" + tableName.toUpperCase() + "'";
			
			stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(s);
				rs.next();
				int count = rs.getInt(1);
				rs.close();
				stmt.close();

				if (count == 0) {
					stmt = conn.createStatement();
					stmt.executeUpdate(createStatement);
					stmt.close();
					created = true;				
				}				
			} catch (SQLException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		} catch (SQLException ex) {
			throw new VelroniaException("Could not create new table. " + ex.getMessage(), ex);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return created;
	}
	
	
    /**
     * Looks the name up in SYS.SYSTABLES among tables (T) and views (V), and runs createStatement
     * only when no row comes back, returning true in that case. The name is compared exactly as
     * given, so callers pass it upper-case as the catalog stores it. Errors from the lookup or the
     * DDL are rethrown as VelroniaException, and the connection is released in finally.
     */
    private static boolean createTableIfMissing(String tableName, String createStatement)
	throws VelroniaException {
    	Connection conn = null;
    	try {
    		conn = ConnectionPool.getInstance().getConnection();
    	} catch (SQLException ex) {
            throw new VelroniaException("Could not connect to database", ex);
    	};
        
        Statement stmt = null;
        boolean tableCreated = false;
        
        try {
        	String s = "select tablename from SYS.SYSTABLES where tablename = '" + tableName + "' and TABLETYPE in ('T', 'V')";
            
        	stmt = conn.createStatement();
        	ResultSet rs = stmt.executeQuery(s);
        	
			if (! rs.next()) {
				rs.close();
				stmt.executeUpdate(createStatement);
                tableCreated = true;
			} else
				rs.close();
        	
        	stmt.close();
        } catch (SQLException ex) {
        	throw new VelroniaException("Could not create new table. " + ex.getMessage(), ex);
        } finally {
        	ConnectionPool.getInstance().releaseConnection(conn);
        }        
        return tableCreated;
    }   
    
    
}
