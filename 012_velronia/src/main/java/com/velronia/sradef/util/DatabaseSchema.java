/*
 * Brings the database schema to the layout the application expects each time createTables runs,
 * creating only what is absent, apart from one view that is dropped and rebuilt when it lacks a
 * column. createTables builds a fixed sequence of DDL text in one reused buffer and passes each
 * statement to one of three helpers. Each helper checks whether the table or view, column or index
 * is present and runs the statement only when it is not. Each helper borrows its own connection
 * from the shared ConnectionPool and releases it before returning, so no connection is held across
 * steps. Order matters: referenced tables come before tables with foreign keys, and columns come
 * before the index and view that use them.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Creates the schema on the fly and determines if any new artifacts should be added to
 * the existing schema. </p>
 */
public final class DatabaseSchema {

    /**
     * Create SITE table and potentially any other prerequisite tables
     * @throws VelroniaException unexpected error is encountered.
     */
    public final void createTables() throws VelroniaException {
        // Nothing is created or altered unless dynamic pages are enabled in StaticConfig.
        if (StaticConfig.getInstance().isDynamicPages()) {
            // One buffer holds every statement in turn; each later statement starts with
            // setLength(0), without which the new text would be appended to the previous
            // statement.
            StringBuffer sb = new StringBuffer(136);
            sb.append("create table SITE(\r\n");
            sb.append("    SITENAME varchar(128),\r\n");
            sb.append("    DIRNAME varchar(128),\r\n");
            sb.append("    CREATEDON TIMESTAMP,\r\n");
            sb.append("    STATUS char(1),\r\n");
            sb.append("    primary key (SITENAME)\r\n");
            sb.append(")");
            createTableIfMissing("SITE", sb.toString());

            // On a fresh database the CREATE above lacks EXPDATE, so the probe fails and the
            // column is added. On an older database the CREATE is skipped and only the missing
            // columns are added. Either way the table ends with the same columns.
            sb.setLength(0);
            sb.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");
            if  (addColumnIfMissing("SITE", "EXPDATE", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"EXPDATE\" field to SITE table");
            }
            
            sb.setLength(0);
            sb.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");
            if  (addColumnIfMissing("SITE", "SITECATEGORY", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"SITECATEGORY\" field to SITE table");
            }
                
        
            sb.setLength(0);
            sb.append("create table MAPPING(\r\n");
            sb.append("    ID int generated always as identity,\r\n");
            sb.append("    CONTENTFILE varchar(100),\r\n");
            sb.append("    SUBJECT varchar(255),\r\n");
            sb.append("    DESCRIPTION varchar(1000),\r\n");
            sb.append("    KEYWORD varchar(1000),\r\n");
            sb.append("    CATID int,\r\n");
            sb.append("    SHORTNAME VARCHAR(50),\r\n");
            sb.append("    primary key (ID)\r\n");
            sb.append(")");
            createTableIfMissing("MAPPING", sb.toString());
            if  (createTableIfMissing("MAPPING", sb.toString())) {
                LoggingFW.log(20000, this, "MAPPING table created successfully.");
            }
            
            sb.setLength(0);
            // SITENAME must be added before SHORTNAME_IDX and the MAPCATEGORY view, because both
            // refer to MAPPING.SITENAME.
            sb.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");
            if  (addColumnIfMissing("MAPPING", "SITENAME", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"DOMAINNAME\" field to MAPPING table");
            }
            
            sb.setLength(0);
            sb.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");
            if  (addColumnIfMissing("MAPPING", "CREATEDON", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"CREATEDON\" field to MAPPING table");
            }

            sb.setLength(0);
            sb.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");
            if  (addColumnIfMissing("MAPPING", "LASTMODIFIED", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"LASTMODIFIED\" field to MAPPING table");
            }

            
            sb.setLength(0);
            sb.append("ALTER TABLE MAPPING ADD PARENTID integer");
            if  (addColumnIfMissing("MAPPING", "PARENTID", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"PARENTID\" field to MAPPING table");
            }
            
            sb.setLength(0);
            sb.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");
            if  (addColumnIfMissing("MAPPING", "ACCESSKEY", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"ACCESSKEY\" field to MAPPING table");
            }

            
            sb.setLength(0);
            // Being unique on the pair, the same SHORTNAME may appear under different SITENAME
            // values but only once within one site.
            sb.append("create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");
            createIndexIfMissing("SHORTNAME_IDX", sb.toString());
            
            
            sb.setLength(0);
            sb.append("create table CATEGORY(\r\n");
            sb.append("    CATID int generated always as identity,\r\n");
            sb.append("    PARENTID int,\r\n");
            sb.append("    DESCRIPTION varchar(200),\r\n");
            sb.append("    PARENTTREE varchar(100),\r\n");
            sb.append("    primary key (CATID)\r\n");
            sb.append(")");
            createTableIfMissing("CATEGORY", sb.toString());

            sb.setLength(0);
            sb.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");
            if  (addColumnIfMissing("CATEGORY", "SITENAME", sb.toString())) {
                LoggingFW.log(20000, this, "Added the \"DOMAINNAME\" field to CATEGORY table");
            }            
            
            sb.setLength(0);
            // DOMAINS, like SITEADMIN below, references SITE(SITENAME), so SITE has to exist
            // before either is created.
            sb.append("create table DOMAINS(\r\n");
            sb.append("    DID int generated always as identity,\r\n");
            sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
            sb.append("    HOSTNAME varchar(255),\r\n");
            sb.append("    CREATEDON TIMESTAMP,\r\n");
            sb.append("    primary key (DID)\r\n");
            sb.append(")");
            createTableIfMissing("DOMAINS", sb.toString());

            sb.setLength(0);
            sb.append("create table SITEADMIN(\r\n");
            sb.append("    SAID  int generated always as identity,\r\n");
            sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
            sb.append("    LOGIN varchar(128),\r\n");
            sb.append("    PASSWORD varchar(32),\r\n");
	    sb.append("    ACCESSLEVEL int,\r\n");
            sb.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,\r\n");
            sb.append("    primary key (SAID)\r\n");
            sb.append(")");
            createTableIfMissing("SITEADMIN", sb.toString());

            sb.setLength(0);
            // ADMINPREF references SITEADMIN(SAID), so it is created after SITEADMIN.
            sb.append("create table ADMINPREF(\r\n");
            sb.append("    PID int generated always as identity,\r\n");
            sb.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),\r\n");
            sb.append("    PNAME varchar(32),\r\n");
            sb.append("    PVALUE varchar(255)\r\n");
            sb.append(")");
            createTableIfMissing("ADMINPREF", sb.toString());
	    
	    sb.setLength(0);
            sb.append("create table CUSTOMCONFIG(\r\n");
            sb.append("    CID int generated always as identity primary key,\r\n");
            sb.append("    APPNAME varchar(32),\r\n");
            sb.append("    SITENAME varchar(128),\r\n");
            sb.append("    PNAME varchar(32),\r\n");
	    sb.append("    PVALUE varchar(8192)\r\n");
            sb.append(")");
            createTableIfMissing("CUSTOMCONFIG", sb.toString());
	    // The index name is written unquoted in the statement, so the database stores it in upper
	    // case. The helper upper-cases the name before its lookup, so "IDX_CUSTCONF" matches on
	    // later runs. The unique key allows one value per APPNAME, SITENAME and PNAME.
	    createIndexIfMissing("IDX_CUSTCONF", "create unique index idx_custConf on CUSTOMCONFIG(APPNAME, SITENAME, PNAME)");


	    sb.setLength(0);
	    // The view selects from MAPPING and CATEGORY, including MAPPING.SITENAME, so it must come
	    // after those tables and that column.
	    sb.append("create view MAPCATEGORY\r\n");
	    sb.append("as\r\n");
	    sb.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,\r\n");
	    // Because of the LEFT JOIN, a mapping row without a matching category has null CATEGORY
	    // columns. Such rows, and categories with a null PARENTID, get PARENTID -1, an empty
	    // CATDESC and CATTREE 'root'. Otherwise CATTREE is the category's PARENTTREE followed by a
	    // dot and its CATID as text.
	    sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1\r\n");
	    sb.append("            ELSE CATEGORY.PARENTID\r\n");
	    sb.append("        END AS PARENTID,\r\n");
	    sb.append("\r\n");
	    sb.append("        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''\r\n");
	    sb.append("            ELSE CATEGORY.DESCRIPTION\r\n");
	    sb.append("        END AS CATDESC,\r\n");
	    sb.append("\r\n");
	    sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN 'root'\r\n");
	    sb.append("            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)\r\n");
	    sb.append("        END AS CATTREE\r\n");
	    sb.append("\r\n");
	    sb.append("from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");
            createTableIfMissing("MAPCATEGORY", sb.toString());
            // An older view without the SITENAME column is dropped and created again
            if  (addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY")) {
	    	// The rebuild uses the same view text still held in the buffer, which includes
	    	// SITENAME, so on later runs the probe succeeds and the view is left alone.
	    	createTableIfMissing("MAPCATEGORY", sb.toString());
	    }
        }
    }

    /**
     * Probes the column with a query that returns no rows. Any SQLException from the probe is
     * taken to mean the column is missing, and the given statement runs. That statement may be any
     * DDL; the view drop relies on this. Returns true only when it ran. If it fails, the error is
     * rethrown as VelroniaException. The connection goes back to the pool in every case.
     */
    private static boolean addColumnIfMissing(String tableName, String columnName, String alterTableStatement) throws VelroniaException {
        Connection aConnToDerby = null;
        boolean blnAlteredTable = false;
        try {
            aConnToDerby = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException("Could not connect to database", e);
        }
        try {
            StringBuilder aSB = new StringBuilder();
            // For example, this builds "select EXPDATE from SITE where 1 = 0". The query can
            // return no rows and only tests whether the column name resolves.
            aSB.append("select ").append(columnName).append(" from ").append(tableName).append(" where 1 = 0");

            Statement aStatement = aConnToDerby.createStatement();

            try {
                // The result is not read; only whether this call throws matters, so the set is
                // closed at once.
                ResultSet resultSet = aStatement.executeQuery(aSB.toString());
                resultSet.close();
            } catch (SQLException sqle) {
                 // column does not exist, create one
                aStatement.executeUpdate(alterTableStatement);
                blnAlteredTable = true;
            }
            aStatement.close();
        } catch (SQLException sqle) {
            throw new VelroniaException("Could not create new table. " + sqle.getMessage(), sqle);
        } finally {
            ConnectionPool.getInstance().releaseConnection(aConnToDerby);
        }
        return blnAlteredTable;
    }

    /**
     * Looks up the index by name in the system catalog and creates it when no match is found.
     * Returns true only when the create statement ran.
     */
    private boolean createIndexIfMissing(String indexName, String createIndexStatement) throws VelroniaException {
        Connection aConnToDerby = null;
        boolean blnResult = false;
        try {
            aConnToDerby = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException("Could not connect to database", e);
        }
        try {
            StringBuilder aSB = new StringBuilder();
            // The name is compared after upper-casing. For example, "idx_custConf" is looked up as
            // 'IDX_CUSTCONF'.
            aSB.append("select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = true")
                .append(" and CONGLOMERATENAME = '").append(indexName.toUpperCase()).append("'");

            Statement aStatement = aConnToDerby.createStatement();
            try {
                ResultSet resultSet = aStatement.executeQuery(aSB.toString());
                // A count(*) query always yields exactly one row, so next() is called once without
                // checking its result.
                resultSet.next();
                int count = resultSet.getInt(1);
                resultSet.close();
                aStatement.close();

                // A count of zero means no index of that name exists anywhere in the catalog; any
                // nonzero count skips creation.
                if (count == 0) {
                    // Index does not exist; create one
                    Statement stmt = aConnToDerby.createStatement();
                    stmt.executeUpdate(createIndexStatement);
                    stmt.close();
                    blnResult = true;
                }
            } catch (SQLException e) {
                // Failures of the lookup or the create are logged at level 40000 and not rethrown,
                // so the method returns false and createTables goes on with its next step.
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        } catch (SQLException sqle) {
            // Only a failure to create the first Statement reaches this handler and stops
            // createTables.
            throw new VelroniaException("Could not create new table. " + sqle.getMessage(), sqle);
        } finally {
            ConnectionPool.getInstance().releaseConnection(aConnToDerby);
        }
        return blnResult;
    }


    /**
     * Creates the table or view when the catalog has no entry with this exact name. Returns true
     * only when the statement ran, and wraps any SQL failure in VelroniaException.
     */
    private static boolean createTableIfMissing(String tableName, String createTableStatement) throws VelroniaException {
        Connection aConnToDerby = null;
        boolean blnResult = false;
        try {
            aConnToDerby = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new VelroniaException("Could not connect to database", e);
        }
        try {
            // The name is compared exactly, so callers pass it in upper case, as unquoted names
            // are stored. TABLETYPE 'T' and 'V' admit both tables and views, which lets the
            // MAPCATEGORY view use this method.
            String tableQuery =  "select tablename from SYS.SYSTABLES where tablename = '" + tableName + "' and TABLETYPE in ('T', 'V')";
            Statement aStatement = aConnToDerby.createStatement();
            ResultSet resultSet = aStatement.executeQuery(tableQuery);
            // No row means neither a table nor a view has this name, so the statement runs. If the
            // name belongs to another kind of object, it is not matched here and creation is
            // attempted.
            if (!resultSet.next()) {
                // Table does not exist; create one
                resultSet.close();
                aStatement.executeUpdate(createTableStatement);
                blnResult = true;
            } else
                resultSet.close();
            aStatement.close();
        } catch (SQLException sqle) {
            throw new VelroniaException("Could not create new table. " + sqle.getMessage(), sqle);
        } finally {
            ConnectionPool.getInstance().releaseConnection(aConnToDerby);
        }
        return blnResult;
    }

}
