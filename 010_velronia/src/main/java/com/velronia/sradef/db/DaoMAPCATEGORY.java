package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * MAPCATEGORY data access object
 */

public class DaoMAPCATEGORY extends VOMAPCATEGORY {
	

    /** 
	 Fills the object from a JDBC result set
<BR /><BR /><BR />
 	@param rs java.sql.ResultSet The result set to be used to fill the object
	@throws java.sql.SQLException 
     */
    public void fillFromResultSet(ResultSet rs) 
        throws SQLException 
    {
		   ID = new Integer(rs.getInt(StringDecoder.decode(""))); 
		org_ID  = ID;
		   SUBJECT = rs.getString(StringDecoder.decode("")); 
		   CATID = new Integer(rs.getInt(StringDecoder.decode(""))); 
		   SHORTNAME = rs.getString(StringDecoder.decode("")); 
		   PARENTID = new Integer(rs.getInt(StringDecoder.decode(""))); 
		   CATDESC = rs.getString(StringDecoder.decode("")); 
		   CATTREE = rs.getString(StringDecoder.decode("")); 
    }

    /**
     Delete the object from the database.  
     */

    public boolean delete() 
        throws java.sql.SQLException 
    {
        boolean success = false;
        PreparedStatement pstmt = null;

        if(readOnly)
            return success;

        if(dbConn == null)
            return false; 
        if(deleteSQLString == null)
            deleteSQLString = getDeleteString();

        try {
            pstmt = dbConn.prepareStatement(deleteSQLString);
            if ( ID == null ) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt(1,ID.intValue());
			};
            pstmt.executeUpdate();

            success = true;
            pstmt.close();
            valid = false;
        } catch(SQLException e) {
			throw e;
		} finally {
            try {
				if(pstmt != null) pstmt.close();
            } catch (SQLException e) {
            }
        }
        return success;
    }

    /**
     Returns a SQL string for selecting the object from the database.
     */

    protected String getSelectString() 
    {
        StringBuffer sqlStatement = new StringBuffer(512);

		sqlStatement.append(StringDecoder.decode(""));
		sqlStatement.append(StringDecoder.decode(""));
		sqlStatement.append(StringDecoder.decode(""));
       return sqlStatement.toString();
    }

    /**
 	  Adds the object to the database
<BR /><BR /><BR />
 	@throws java.sql.SQLException
     */

    public boolean insert() 
        throws java.sql.SQLException 
    {
        boolean success = false;
        PreparedStatement pstmt = null;

        if(readOnly)
            return success;
            
        if(dbConn == null)
            return false; 
            
     	try {
        //	run the insert and the ID lookup in one transaction
		    dbConn.setAutoCommit(false);
			if(insertSQLString == null)
            	insertSQLString = getInsertString();

            pstmt = dbConn.prepareStatement(insertSQLString);
            
          if ( SUBJECT == null) {
			pstmt.setNull( 1, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(1,SUBJECT);
        };
      if ( CATID == null) {
		    	pstmt.setNull( 2, java.sql.Types.INTEGER );
        } else {
			pstmt.setInt(2,CATID.intValue());
        };
      if ( SHORTNAME == null) {
			pstmt.setNull( 3, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(3,SHORTNAME);
        };
      if ( PARENTID == null) {
		    	pstmt.setNull( 4, java.sql.Types.INTEGER );
        } else {
			pstmt.setInt(4,PARENTID.intValue());
        };
      if ( CATDESC == null) {
			pstmt.setNull( 5, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(5,CATDESC);
        };
      if ( CATTREE == null) {
			pstmt.setNull( 6, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(6,CATTREE);
        }
     		pstmt.executeUpdate();

			 success = true;
        	pstmt.close();            
			valid = true;
            dirty = false; 
            
            Statement stmt;
            String identqry;
            ResultSet rs;

            //  read back the ID of the inserted row
            identqry = StringDecoder.decode("");  
            stmt = dbConn.createStatement();
            rs = stmt.executeQuery(identqry);
            if(rs.next()) 
                ID = new Integer(rs.getInt(1)); 
            rs.close();
            stmt.close();
            org_ID = ID;    

		    dbConn.commit();
		    dbConn.setAutoCommit(true);
        } catch(SQLException e) {
            dbConn.rollback();
		    dbConn.setAutoCommit(true);
			throw e;
		} finally {
            try {
				if(pstmt != null) pstmt.close();
            } catch (SQLException e) {
            }
        }
        return success;
    }


    /**
     Retrieves the object based on its primary key.
     * <br /><br /><br />
     * 
     * @param java.lang.Integer pk
     */

    public boolean fetchByPk(  java.lang.Integer pk ) 
        throws java.sql.SQLException 
    {
        PreparedStatement pstmt = null;
        ResultSet   rs = null;
        boolean success = false;


        if(readOnly)
			return success;		
        if(dbConn == null)
			return false; 

   		if(selectSQLString == null)
       	   	selectSQLString = getSelectString();
	  try {
			pstmt = dbConn.prepareStatement( selectSQLString );
			if ( pk == null) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt(1,pk.intValue());
			};

			rs = pstmt.executeQuery();
			if(rs.next()) {
				this.fillFromResultSet(rs);

				success = true;
			}
        } catch(SQLException e) {
			valid = false;
            dirty=false; 
			throw e;
		} finally {
            try {
				if(rs != null) rs.close();
				if(pstmt != null) pstmt.close();
            } catch (SQLException e) {
            }
        }
		valid = true;
        dirty=false;
        return success;
    }

    /**
   Updates an object in the database.
<BR /><BR /><BR />
   @throws java.sql.SQLException
     */

    public boolean post() 
        throws java.sql.SQLException 
    {
        boolean success = false;
        PreparedStatement pstmt = null;

        if(readOnly)
            return success;
        if(dbConn == null)
            return false; 

        if(updateSQLString == null)
            updateSQLString = getUpdateString();
        try {

            pstmt = dbConn.prepareStatement( updateSQLString);

            if ( SUBJECT == null) {
			pstmt.setNull( 1, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(1,SUBJECT);
        };
      if ( CATID == null) {
		    	pstmt.setNull( 2, java.sql.Types.INTEGER );
        } else {
			pstmt.setInt(2,CATID.intValue());
        };
      if ( SHORTNAME == null) {
			pstmt.setNull( 3, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(3,SHORTNAME);
        };
      if ( PARENTID == null) {
		    	pstmt.setNull( 4, java.sql.Types.INTEGER );
        } else {
			pstmt.setInt(4,PARENTID.intValue());
        };
      if ( CATDESC == null) {
			pstmt.setNull( 5, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(5,CATDESC);
        };
      if ( CATTREE == null) {
			pstmt.setNull( 6, java.sql.Types.VARCHAR );
        } else {
			pstmt.setString(6,CATTREE);
        };
			if ( ID == null) {
   		    	pstmt.setNull( 7, java.sql.Types.INTEGER );
            } else {
    			pstmt.setInt(7,org_ID.intValue());
			};
            pstmt.executeUpdate();
   			pstmt.close();            
		} finally {
            try {
				if(pstmt != null) pstmt.close();
            } catch (SQLException e) {
            }
        }
        org_ID = ID;    
        valid = true;
        dirty=false;
        success = true;
        return success;
    }

    /**
    Returns a SQL string for inserting the object into a database.
    */

    protected String getInsertString() 
    {
        StringBuffer sqlStatement  = new StringBuffer(512);

		sqlStatement.append(StringDecoder.decode(""));

		sqlStatement.append(StringDecoder.decode(""));

		sqlStatement.append(StringDecoder.decode(""));
		return sqlStatement.toString();
    }

    /**
     Default Constructor.  This version of the object will be read only.
     
     */

    public DaoMAPCATEGORY() 
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;    
        dirty = false;
        valid = false;
    }

 	/**
     Constructor that supplies a SQL connection.
     */

    public DaoMAPCATEGORY(Connection dbConnection) 
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = dbConnection;
        readOnly = false;    
        dirty = false;
        valid = false;
    }

    /**
     Returns a SQL string for deleting the object from the database.
     */

    protected String getDeleteString() 
    {
        StringBuffer sqlStatement  = new StringBuffer(512);

		sqlStatement.append(StringDecoder.decode(""));
		sqlStatement.append(StringDecoder.decode(""));
       return sqlStatement.toString();
    }

    /**
Returns true if the object has been changed since the last time it was loaded or saved.

    * <br /><br /><br />
    * 

    */
    @Override
    public boolean isDirty() 
    {
        return dirty;
    }

    /**
Returns true if the object is valid. For a non-read only
object without a constructor or fill from result set
the object will be invalid.

    * <br /><br /><br />
    * 

    */
    public boolean isValid()
    {
        return valid;
    }

    /**
Inserts the object with supplied fields
     * <br /><br /><br />
     * 
     * @param java.lang.String subject
     * @param java.lang.Integer catid
     * @param java.lang.String shortname
     * @param java.lang.Integer parentid
     * @param java.lang.String catdesc
     * @param java.lang.String cattree
     */

    public boolean insert( 
        java.lang.String subject ,
        java.lang.Integer catid ,
        java.lang.String shortname ,
        java.lang.Integer parentid ,
        java.lang.String catdesc ,
        java.lang.String cattree )
        throws java.sql.SQLException 

    {

		
		//  fill parameters
        this.SUBJECT = subject;
		this.CATID = catid;
		this.SHORTNAME = shortname;
		this.PARENTID = parentid;
		this.CATDESC = catdesc;
		this.CATTREE = cattree;
 
          // insert fields
        return this.insert();
    }

    /**
     Returns a SQL string for updating the object in the database.
     */

    protected String getUpdateString() 
    {
        StringBuffer sqlStatement  = new StringBuffer(512);

		sqlStatement.append(StringDecoder.decode(""));

		sqlStatement.append(StringDecoder.decode(""));

		sqlStatement.append(StringDecoder.decode(""));
       return sqlStatement.toString();
    }

    protected boolean valid;
 	protected String selectSQLString = null;
    protected String insertSQLString;
    protected String updateSQLString;
    protected String deleteSQLString;
    protected boolean readOnly;
    protected Connection dbConn;
}
