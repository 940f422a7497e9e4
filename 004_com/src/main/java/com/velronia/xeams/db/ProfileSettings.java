/*
 * Holds the settings of one filtering profile in nullable wrapper fields and moves them between
 * those fields and a database row through JDBC prepared statements. loadFromResultSet copies a row
 * into the fields, either from load or from a ResultSet the caller supplies. insert and update
 * bind the fields to positional parameters in a fixed order, updateFromValues assigns every field
 * and then calls update, and delete binds only profileId. The SQL text for each operation is built
 * on first use and cached on the instance. Setters raise the modified flag, while a successful
 * load, insert or update clears it and sets persisted; a detached instance, or one without a
 * connection, returns false from load, insert, update and delete before any SQL runs.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

// Settings of a filtering profile, kept in the database through a JDBC connection
public class ProfileSettings
{
	// int
	protected Integer deletionThreshold, bayesianAutoShrinkOccurrenceCount, bayesianAutoShrinkWordCount, 
					  profileId, profileVersion, bayesianScore, bayesianStatus, maxEmailSizeAction, 
					  whiteBlackListScore, bypassThreshold, ownerId, savedProfileId, accountId, 
					  accountType, bayesianInterestedWord, userBuddyEnemyScore,bayesianLearningCurve,
					  bayesianGraduationCurve, bayesianMaxRepeat, bayesianMaxStringLength, 
					  bayesianMinStringLength, profileGroupId, ruleGroupId, spfErrorScore, 
					  spfFailScore, spfNeutralScore, spfNoneScore, spfPassScore, spfSoftfailScore,
					  spfTrustedPassScore, spfUnknownScore;

	// Timestamp
	protected Timestamp createdAt, updatedAt;
  
	// double
	protected Double maxEmailSize;

	// String
	protected String bypassAuthenticatedUsers, bayesianAutoShrinkEnabled, bypassSenderFilterIfMatchesReceipient,
					  autoLearnSender, userBuddyEnemyListEnabled, spfEnabled;
	

	// [A] PROTECTED VARIABLES
	protected String      selectSql, insertSql, updateSql, deleteSql;
	/**
	 * connection is the only connection the database methods use; this class never opens or closes
	 * it, so its lifetime belongs to the caller.
	 */
	protected Connection  connection, spareConnection; // spareConnection is actually not used for now....
	/**
	 * modified is raised by every setter and cleared by clearModified, load, insert and update;
	 * persisted turns true after load, insert or update and false after delete or a failed load;
	 * detached is fixed by which constructor was used.
	 */
	protected boolean     modified, persisted,
                          detached;  // true means this is NOT associated with a Database and cannot do database operations

	// [B] CONSTRUCTORS
	public ProfileSettings ()
	{
		// With no connection the instance can only carry values; selectSql and updateSql keep
		// Java's default null here, which is what the lazy builders test before building.
		this.insertSql     = null;
		this.deleteSql     = null;
		this.spareConnection = null;
		this.connection    = null; // Database Connection
		this.detached	   = true;
		this.modified      = false;  // no values yet
		this.persisted     = false;  // not yet persisted in the DB
	}

	/**
	 * Attached instance: the given connection is stored as is and used for every later statement.
	 */
	public ProfileSettings (Connection connection)
	{
		this.insertSql     = null;
		this.deleteSql     = null;
		this.spareConnection = null;
		// A null argument still yields an attached instance, but each database method then returns
		// false through its own null-connection check.
		this.connection = connection;
		this.detached	   = false;
		this.modified      = false;  // no values yet
		this.persisted     = false;  // not yet persisted in the DB
	}

	// [C] PRIVATE METHODS FOR BUILDING SQL

	private String buildSelectSql ()
	{
		// The select text is assembled from decoded fragments; load binds only parameter 1, the
		// key, so the finished statement has to take that key as its first placeholder. The 512 is
		// just the buffer's starting capacity, and the buffer grows as needed.
		StringBuffer select = new StringBuffer(512);
		select.append (StringDecoder.decode(""));
		select.append (StringDecoder.decode(""));
		select.append (StringDecoder.decode(""));

		return select.toString ();
	} //end buildSelectSql

	private String buildUpdateSql ()
	{
		// update binds 39 parameters in field order, profileId first and spfUnknownScore last, so
		// the placeholders in this text have to follow that same order.
		StringBuffer update = new StringBuffer(512);
		update.append (StringDecoder.decode(""));
		update.append (StringDecoder.decode(""));
		update.append (StringDecoder.decode(""));

		return update.toString ();
	}
	
	private String buildInsertSql()
	{
		// insert binds 40 parameters: the 39 used by update in the same order, then savedProfileId
		// as the fortieth.
		StringBuffer insert = new StringBuffer(512);
		insert.append (StringDecoder.decode(""));
		insert.append (StringDecoder.decode(""));
		insert.append (StringDecoder.decode(""));

		return insert.toString ();
	}
	
	private String buildDeleteSql()
	{
		// delete binds a single parameter, profileId, at index 1.
		StringBuffer delete = new StringBuffer(512);
		delete.append (StringDecoder.decode(""));
		delete.append (StringDecoder.decode(""));
		
		return delete.toString();
	}

	// Basic Methods


	
	public boolean isPersisted ()
	{
		// True after a completed load, insert or update, even when load found no row, and false
		// again after delete.
		return this.persisted;		
	}

	public boolean isModified ()
	{
		// Reports whether a setter has run since the last successful load, insert, update or
		// clearModified.
		return this.modified;		
	}

	public void clearModified ()
	{
		// Drops the pending-change flag without writing anything, so values set earlier no longer
		// show as unsaved.
		this.modified = false;
	}

	public void loadFromResultSet (ResultSet rs) throws SQLException
	{
		// Reads the row the cursor already points at, so the caller must have called next first,
		// as load does. getInt returns 0 for SQL NULL, so the integer fields never become null
		// here, while getString and getTimestamp do yield null; for example a NULL
		// deletionThreshold column loads as 0. The modified and persisted flags are left alone.
		profileId          = new Integer (rs.getInt (StringDecoder.decode("")));
		// savedProfileId records the id the row was read under, so it keeps that value even if
		// setProfileId later changes profileId; insert binds it as its last parameter.
		savedProfileId		 = profileId;
		createdAt			 = rs.getTimestamp (StringDecoder.decode(""));
		updatedAt			 = rs.getTimestamp (StringDecoder.decode(""));
		ownerId			 = new Integer (rs.getInt (StringDecoder.decode("")));
		ruleGroupId		 = new Integer (rs.getInt (StringDecoder.decode("")));
		profileGroupId		 = new Integer (rs.getInt (StringDecoder.decode("")));
		accountId		 = new Integer (rs.getInt (StringDecoder.decode("")));
		accountType		 = new Integer (rs.getInt (StringDecoder.decode("")));
		// From here on the columns are read by literal labels; any label missing from the result
		// set makes the getter throw SQLException, and fields assigned before that point keep
		// their new values.
		profileVersion	 = new Integer (rs.getInt ("profileVersion"));
		bypassAuthenticatedUsers = rs.getString ("bypassAuthenticatedUsers");
		bypassSenderFilterIfMatchesReceipient = rs.getString ("bypassSenderFilterIfMatchesReceipient");
		deletionThreshold	 = new Integer (rs.getInt("deletionThreshold"));
		userBuddyEnemyScore = new Integer (rs.getInt("userBuddyEnemyScore"));
		userBuddyEnemyListEnabled = rs.getString ("userBuddyEnemyListEnabled");
		bayesianAutoShrinkEnabled = rs.getString ("bayesianAutoShrinkEnabled");
		bayesianAutoShrinkOccurrenceCount = new Integer (rs.getInt ("bayesianAutoShrinkOccurrenceCount"));
		bayesianAutoShrinkWordCount = new Integer (rs.getInt ("bayesianAutoShrinkWordCount"));
		bayesianInterestedWord	 = new Integer (rs.getInt ("bayesianInterestedWord"));
		bayesianLearningCurve	 = new Integer (rs.getInt ("bayesianLearningCurve"));
		bayesianGraduationCurve = new Integer (rs.getInt ("bayesianGraduationCurve"));
		bayesianMaxRepeat		 = new Integer (rs.getInt ("bayesianMaxRepeat"));
		bayesianMaxStringLength = new Integer (rs.getInt ("bayesianMaxStringLength"));
		bayesianMinStringLength = new Integer (rs.getInt ("bayesianMinStringLength"));
		bayesianScore		 = new Integer (rs.getInt ("bayesianScore"));
		bayesianStatus		 = new Integer (rs.getInt ("bayesianStatus"));
		// getDouble likewise turns SQL NULL into 0.0, so maxEmailSize is never null after a load.
		maxEmailSize		 = new Double  (rs.getDouble ("maxEmailSize"));
		maxEmailSizeAction	 = new Integer (rs.getInt ("maxEmailSizeAction"));
		whiteBlackListScore	 = new Integer (rs.getInt ("whiteBlackListScore"));
		autoLearnSender		 = rs.getString ("autoLearnSender");		
		bypassThreshold		 = new Integer (rs.getInt ("bypassThreashold"));
		spfEnabled			 = rs.getString ("spfEnabled");		
		spfErrorScore		 = new Integer (rs.getInt ("spfErrorScore"));
		spfFailScore		 = new Integer (rs.getInt ("spfFailScore"));
		spfNeutralScore		 = new Integer (rs.getInt ("spfNeutralScore"));
		spfNoneScore		 = new Integer (rs.getInt ("spfNoneScore"));
		spfPassScore		 = new Integer (rs.getInt ("spfPassScore"));
		spfSoftfailScore	 = new Integer (rs.getInt ("spfSoftfailScore"));
		spfTrustedPassScore	 = new Integer (rs.getInt ("spfTrustedPassScore"));
		spfUnknownScore		 = new Integer (rs.getInt ("spfUnknownScore"));
	} //end loadFromResultSet


  // [D] INSERT, LOAD, UPDATE and DELETE
  
  public boolean load (Integer key) throws SQLException
  {
 		// Detached instances and ones without a connection return false before any SQL runs, which
 		// is the same result as a key that was not found.
 		if (this.detached) return false; // this association cannot do database operations
    
    boolean itExists = false;
    
    if (this.connection == null) return false;
      
	  // The built text is cached on the instance and reused by every later load.
	  if (this.selectSql == null) this.selectSql = buildSelectSql (); // save for future use
    
    PreparedStatement  stmt = null;
    ResultSet          resultSet = null;
    
    // A new statement is prepared on every call and closed in the finally block; a null key is
    // bound as SQL NULL of type INTEGER.
    try
    {
      // create stmt
      stmt = this.connection.prepareStatement (this.selectSql); 
  
      // set query parameters
      if (key == null) stmt.setNull (1, Types.INTEGER);
      else stmt.setInt (1, key.intValue ());
      
      // execute query
      resultSet = stmt.executeQuery ();
      // Only the first returned row is copied into the fields; any further rows are ignored.
      if (resultSet.next()) 
      {
        loadFromResultSet (resultSet);
        itExists = true;                // key was found    
      } //end if
    }
    catch (SQLException e)
    {
      // On failure both flags are cleared before rethrowing, but fields already copied by a partly
      // run loadFromResultSet keep their new values.
      this.persisted = false;                  
			this.modified  = false;           
      throw e;
    }
    finally 
    {
      // Close errors are swallowed so that they neither hide an exception from the query nor turn
      // a completed load into a failure.
      try 
     	{
     		if (resultSet != null) resultSet.close ();
				if (stmt != null)  stmt.close ();
     	}
     	catch (SQLException e) 		{}
    } //end try ... finally
    
    // it exists: key was found or it doesn't exist: key is not found
    this.persisted = true;
		this.modified  = false;           
    // persisted is set true even when no row matched, so only the return value tells the cases
    // apart. For example, load(42) with no such row returns false, leaves every field unchanged
    // and still makes isPersisted report true.
    return itExists;
  } // end of load method

  /**
   * Writes all fields as a new row and returns true once executeUpdate finishes without an
   * exception; the affected-row count is not checked.
   */
  public boolean insert () throws SQLException
  {
	  	
  		// No statement is prepared when the instance is detached or has no connection.
  		if (this.detached) return false; // this association cannot do database operations
    
     	if (this.connection == null) return false;	  		

  		// The insert text is built once and kept for later calls on this instance.
  		if (insertSql == null) insertSql = buildInsertSql ();
      
   		PreparedStatement  stmt = null;
   		
   		try
   		{
      
   			// Parameters 1 to 39 follow the field order shared with update, and parameter 40 is
   			// savedProfileId; adding a field means changing the SQL text and both binding lists
   			// together.
   			stmt = this.connection.prepareStatement (insertSql);
        
        // Each field is nullable: null is sent as SQL NULL with a matching type code, so the
        // column receives NULL rather than 0 or an empty value.
        if (profileId == null) stmt.setNull (1, Types.INTEGER);
        else stmt.setInt (1, profileId.intValue ());		
        		
		
        if (createdAt == null)  stmt.setNull (2, Types.TIMESTAMP);
        else stmt.setTimestamp (2, createdAt); // automatically converts java.sql.Timestamp to SQL format
		
        if (updatedAt == null)  stmt.setNull (3, Types.TIMESTAMP);
        else stmt.setTimestamp (3, updatedAt); // automatically converts java.sql.Timestamp to SQL format
		
        if (ownerId == null)  stmt.setNull (4, Types.INTEGER);
        else stmt.setInt (4, ownerId.intValue ());		
        
        if (ruleGroupId == null)  stmt.setNull (5, Types.INTEGER);
        else stmt.setInt (5, ruleGroupId.intValue ());		
		
        if (profileGroupId == null) stmt.setNull (6, Types.INTEGER);
        else stmt.setInt (6, profileGroupId.intValue ());		
		
        if (accountId == null) stmt.setNull (7, Types.INTEGER);
        else stmt.setInt (7, accountId.intValue ());		
		
        if (accountType == null) stmt.setNull (8, Types.INTEGER);
        else stmt.setInt (8, accountType.intValue ());		

        if (profileVersion == null) stmt.setNull (9, Types.INTEGER);
        else stmt.setInt (9, profileVersion.intValue ());
        
        // The string flags are bound as CHAR, and a null string becomes a CHAR-typed NULL.
        if (bypassAuthenticatedUsers == null) stmt.setNull (10, Types.CHAR);
        else stmt.setString (10, bypassAuthenticatedUsers);
        
        if (bypassSenderFilterIfMatchesReceipient == null) stmt.setNull (11, Types.CHAR);
        else stmt.setString (11, bypassSenderFilterIfMatchesReceipient);
        
        if (deletionThreshold == null) stmt.setNull (12, Types.INTEGER);
        else stmt.setInt (12, deletionThreshold.intValue ());
            
        if (userBuddyEnemyScore == null) stmt.setNull (13, Types.INTEGER);
        else stmt.setInt (13, userBuddyEnemyScore.intValue ());
        
        if (userBuddyEnemyListEnabled == null) stmt.setNull (14, Types.CHAR);
        else stmt.setString (14, userBuddyEnemyListEnabled);
        
        if (bayesianAutoShrinkEnabled == null) stmt.setNull (15, Types.CHAR);
        else stmt.setString (15, bayesianAutoShrinkEnabled);
        
        if (bayesianAutoShrinkOccurrenceCount == null) stmt.setNull (16, Types.INTEGER);
        else stmt.setInt (16, bayesianAutoShrinkOccurrenceCount.intValue ());
        
        if (bayesianAutoShrinkWordCount == null) stmt.setNull (17, Types.INTEGER);
        else stmt.setInt (17, bayesianAutoShrinkWordCount.intValue ());
        
        if (bayesianInterestedWord == null) stmt.setNull (18, Types.INTEGER);
        else stmt.setInt (18, bayesianInterestedWord.intValue ());
        
        if (bayesianLearningCurve == null) stmt.setNull (19, Types.INTEGER);
        else stmt.setInt (19, bayesianLearningCurve.intValue ());
        
        if (bayesianGraduationCurve == null) stmt.setNull (20, Types.INTEGER);
        else stmt.setInt (20, bayesianGraduationCurve.intValue ());
        
        if (bayesianMaxRepeat == null) stmt.setNull (21, Types.INTEGER);
        else stmt.setInt (21, bayesianMaxRepeat.intValue ());
        
        if (bayesianMaxStringLength == null) stmt.setNull (22, Types.INTEGER);
        else stmt.setInt (22, bayesianMaxStringLength.intValue ());
        
        if (bayesianMinStringLength == null) stmt.setNull (23, Types.INTEGER);
        else stmt.setInt (23, bayesianMinStringLength.intValue ());
        
        if (bayesianScore == null) stmt.setNull (24, Types.INTEGER);
        else stmt.setInt (24, bayesianScore.intValue ());
        
        if (bayesianStatus == null) stmt.setNull (25, Types.INTEGER);
        else stmt.setInt (25, bayesianStatus.intValue ());
         
        // maxEmailSize is the only floating-point parameter and is bound as DOUBLE.
        if (maxEmailSize == null) stmt.setNull (26, Types.DOUBLE);
        else stmt.setDouble (26, maxEmailSize.doubleValue ());
        
        if (maxEmailSizeAction == null) stmt.setNull (27, Types.INTEGER);
        else stmt.setInt (27, maxEmailSizeAction.intValue ());
        
        if (whiteBlackListScore == null) stmt.setNull (28, Types.INTEGER);
        else stmt.setInt (28, whiteBlackListScore.intValue ());
        
        if (autoLearnSender == null) stmt.setNull (29, Types.CHAR);
        else stmt.setString (29, autoLearnSender);
        
        if (bypassThreshold == null) stmt.setNull (30, Types.INTEGER);
        else stmt.setInt (30, bypassThreshold.intValue ());
        
        if (spfEnabled == null) stmt.setNull (31, Types.CHAR);
        else stmt.setString (31, spfEnabled);
        
        if (spfErrorScore == null) stmt.setNull (32, Types.INTEGER);
        else stmt.setInt (32, spfErrorScore.intValue ());
        
        if (spfFailScore == null) stmt.setNull (33, Types.INTEGER);
        else stmt.setInt (33, spfFailScore.intValue ());
        
        if (spfNeutralScore == null) stmt.setNull (34, Types.INTEGER);
        else stmt.setInt (34, spfNeutralScore.intValue ());
        
        if (spfNoneScore == null) stmt.setNull (35, Types.INTEGER);
        else stmt.setInt (35, spfNoneScore.intValue ());
        
        if (spfPassScore == null) stmt.setNull (36, Types.INTEGER);
        else stmt.setInt (36, spfPassScore.intValue ());
        
        if (spfSoftfailScore == null) stmt.setNull (37, Types.INTEGER);
        else stmt.setInt (37, spfSoftfailScore.intValue ());
        
        if (spfTrustedPassScore == null) stmt.setNull (38, Types.INTEGER);
        else stmt.setInt (38, spfTrustedPassScore.intValue ());
        
        if (spfUnknownScore == null) stmt.setNull (39, Types.INTEGER);
        else stmt.setInt (39, spfUnknownScore.intValue ());
		
        // savedProfileId
        if (savedProfileId == null) stmt.setNull (40, Types.INTEGER);
        else stmt.setInt (40, savedProfileId.intValue ());

        // 40 fields
		      
			stmt.executeUpdate ();
	    

			// close the statement
			stmt.close ();
			// After success savedProfileId follows the current key. For example, if profileId was
			// changed from 7 to 9, this insert binds 9 first and 7 as parameter 40, and afterwards
			// savedProfileId is 9.
			savedProfileId = profileId;
            // The row now matches the fields, so the object is marked persisted with no pending
            // changes.
            this.persisted = true;
            this.modified  = false;
   		}
			catch (SQLException e)
			{
				// Unlike load, a failed insert rethrows without touching persisted or modified.
				throw e;
			}
   	finally
   	{
				// The statement may already have been closed in the try block; JDBC defines a
				// second close as having no effect, and any error from it is swallowed.
				try
      	{
 					if (stmt != null) stmt.close ();
     	 	}
     	 	catch (SQLException e) 
     	 	{}
   	} //end try ... finally 
   	
    // Reached only when no exception escaped, so true means the statement ran, not that a given
    // number of rows changed.
    return true; // no insert errors happened
  } // end of insert method
	
  /**
   * Writes the 39 fields through the cached update text, binding the same parameters 1 to 39 as
   * insert but not savedProfileId.
   */
  public boolean update () throws SQLException
  {
 		// As with load and insert, a detached instance returns false with no database access.
 		if (this.detached) return false; // this association cannot do database operations
    
     	if (this.connection == null) return false;	  		

   		// The update text is built on the first call and reused after that.
   		if (updateSql == null) updateSql = buildUpdateSql ();
   		
   		PreparedStatement  stmt = null;
   		
   		try
   		{
      
   			// A new statement is prepared for each update and closed in both the try block and the
   			// finally block.
   			stmt = this.connection.prepareStatement (updateSql);
        
        // Parameter 1 is profileId, in the same position as in insert; the order of every
        // following binding has to match the placeholders in the update text.
        if (profileId == null) stmt.setNull (1, Types.INTEGER);
        else stmt.setInt (1, profileId.intValue ());		
        		
        if (createdAt == null)  stmt.setNull (2, Types.TIMESTAMP);
        else stmt.setTimestamp (2, createdAt); // automatically converts java.sql.Timestamp to SQL format
		
        if (updatedAt == null)  stmt.setNull (3, Types.TIMESTAMP);
        else stmt.setTimestamp (3, updatedAt); // automatically converts java.sql.Timestamp to SQL format
		
        if (ownerId == null)  stmt.setNull (4, Types.INTEGER);
        else stmt.setInt (4, ownerId.intValue ());		
        
        if (ruleGroupId == null)  stmt.setNull (5, Types.INTEGER);
        else stmt.setInt (5, ruleGroupId.intValue ());		
		
        if (profileGroupId == null) stmt.setNull (6, Types.INTEGER);
        else stmt.setInt (6, profileGroupId.intValue ());		
		
        if (accountId == null) stmt.setNull (7, Types.INTEGER);
        else stmt.setInt (7, accountId.intValue ());		
		
        if (accountType == null) stmt.setNull (8, Types.INTEGER);
        else stmt.setInt (8, accountType.intValue ());		

        if (profileVersion == null) stmt.setNull (9, Types.INTEGER);
        else stmt.setInt (9, profileVersion.intValue ());
        
        if (bypassAuthenticatedUsers == null) stmt.setNull (10, Types.CHAR);
        else stmt.setString (10, bypassAuthenticatedUsers);
        
        if (bypassSenderFilterIfMatchesReceipient == null) stmt.setNull (11, Types.CHAR);
        else stmt.setString (11, bypassSenderFilterIfMatchesReceipient);
        
        if (deletionThreshold == null) stmt.setNull (12, Types.INTEGER);
        else stmt.setInt (12, deletionThreshold.intValue ());
            
        if (userBuddyEnemyScore == null) stmt.setNull (13, Types.INTEGER);
        else stmt.setInt (13, userBuddyEnemyScore.intValue ());
        
        if (userBuddyEnemyListEnabled == null) stmt.setNull (14, Types.CHAR);
        else stmt.setString (14, userBuddyEnemyListEnabled);
        
        if (bayesianAutoShrinkEnabled == null) stmt.setNull (15, Types.CHAR);
        else stmt.setString (15, bayesianAutoShrinkEnabled);
        
        if (bayesianAutoShrinkOccurrenceCount == null) stmt.setNull (16, Types.INTEGER);
        else stmt.setInt (16, bayesianAutoShrinkOccurrenceCount.intValue ());
        
        if (bayesianAutoShrinkWordCount == null) stmt.setNull (17, Types.INTEGER);
        else stmt.setInt (17, bayesianAutoShrinkWordCount.intValue ());
        
        if (bayesianInterestedWord == null) stmt.setNull (18, Types.INTEGER);
        else stmt.setInt (18, bayesianInterestedWord.intValue ());
        
        if (bayesianLearningCurve == null) stmt.setNull (19, Types.INTEGER);
        else stmt.setInt (19, bayesianLearningCurve.intValue ());
        
        if (bayesianGraduationCurve == null) stmt.setNull (20, Types.INTEGER);
        else stmt.setInt (20, bayesianGraduationCurve.intValue ());
        
        if (bayesianMaxRepeat == null) stmt.setNull (21, Types.INTEGER);
        else stmt.setInt (21, bayesianMaxRepeat.intValue ());
        
        if (bayesianMaxStringLength == null) stmt.setNull (22, Types.INTEGER);
        else stmt.setInt (22, bayesianMaxStringLength.intValue ());
        
        if (bayesianMinStringLength == null) stmt.setNull (23, Types.INTEGER);
        else stmt.setInt (23, bayesianMinStringLength.intValue ());
        
        if (bayesianScore == null) stmt.setNull (24, Types.INTEGER);
        else stmt.setInt (24, bayesianScore.intValue ());
        
        if (bayesianStatus == null) stmt.setNull (25, Types.INTEGER);
        else stmt.setInt (25, bayesianStatus.intValue ());
         
        if (maxEmailSize == null) stmt.setNull (26, Types.DOUBLE);
        else stmt.setDouble (26, maxEmailSize.doubleValue ());
        
        if (maxEmailSizeAction == null) stmt.setNull (27, Types.INTEGER);
        else stmt.setInt (27, maxEmailSizeAction.intValue ());
        
        if (whiteBlackListScore == null) stmt.setNull (28, Types.INTEGER);
        else stmt.setInt (28, whiteBlackListScore.intValue ());
        
        if (autoLearnSender == null) stmt.setNull (29, Types.CHAR);
        else stmt.setString (29, autoLearnSender);
        
        if (bypassThreshold == null) stmt.setNull (30, Types.INTEGER);
        else stmt.setInt (30, bypassThreshold.intValue ());
        
        if (spfEnabled == null) stmt.setNull (31, Types.CHAR);
        else stmt.setString (31, spfEnabled);
        
        if (spfErrorScore == null) stmt.setNull (32, Types.INTEGER);
        else stmt.setInt (32, spfErrorScore.intValue ());
        
        if (spfFailScore == null) stmt.setNull (33, Types.INTEGER);
        else stmt.setInt (33, spfFailScore.intValue ());
        
        if (spfNeutralScore == null) stmt.setNull (34, Types.INTEGER);
        else stmt.setInt (34, spfNeutralScore.intValue ());
        
        if (spfNoneScore == null) stmt.setNull (35, Types.INTEGER);
        else stmt.setInt (35, spfNoneScore.intValue ());
        
        if (spfPassScore == null) stmt.setNull (36, Types.INTEGER);
        else stmt.setInt (36, spfPassScore.intValue ());
        
        if (spfSoftfailScore == null) stmt.setNull (37, Types.INTEGER);
        else stmt.setInt (37, spfSoftfailScore.intValue ());
        
        if (spfTrustedPassScore == null) stmt.setNull (38, Types.INTEGER);
        else stmt.setInt (38, spfTrustedPassScore.intValue ());
        
        if (spfUnknownScore == null) stmt.setNull (39, Types.INTEGER);
        else stmt.setInt (39, spfUnknownScore.intValue ());
		      
			// The returned row count is ignored, so an update that matches no row still reaches
			// the success path and returns true.
			stmt.executeUpdate ();
	    

			// close the statement
			stmt.close ();
			
            // After a successful write the flags are reset, and savedProfileId follows profileId
            // so that a later insert binds the current key as its fortieth parameter.
            this.persisted = true;
            this.modified  = false;
            this.savedProfileId = this.profileId;
   		}
			catch (SQLException e)
			{
				// The exception is rethrown with the flags and savedProfileId unchanged.
				throw e;
			}
   	finally
   	{
				// Close errors are swallowed here too, so only a failure from preparing, binding
				// or executing reaches the caller.
				try
      	{
 					if (stmt != null) stmt.close ();
     	 	}
     	 	catch (SQLException e) 
     	 	{}
   	} //end try ... finally 
   	
    // True only means no exception occurred; the number of rows affected is not checked.
    return true; // no Update errors happened
  } // end of update method
	
  
  
  /**
   * Overwrites all 39 fields from the arguments, nulls included, and then calls update. If the
   * instance is detached or has no connection, the fields are still overwritten but false is
   * returned; if update throws, the new values stay in place.
   */
  public boolean updateFromValues (
		  					Integer tempProfileId,
		  					Timestamp tempCreatedAt,
		  					Timestamp tempUpdatedAt,
		  					Integer tempOwnerId,
		  					Integer tempRuleGroupId,
		  					Integer tempProfileGroupId,
		  					Integer tempAccountId,
		  					Integer tempAccountType,
		  					Integer tempProfileVersion,
		  					String  tempBypassAuthenticatedUsers,	
		  					String  tempBypassSenderFilterIfMatchesReceipient,
		  					Integer tempDeletionThreshold,
		  					Integer tempUserBuddyEnemyScore,
		  					String  tempUserBuddyEnemyListEnabled,
		  					String  tempBayesianAutoShrinkEnabled,
		  					Integer tempBayesianAutoShrinkOccurrenceCount,
		  					Integer tempBayesianAutoShrinkWordCount,
		  					Integer tempBayesianInterestedWord,
		  					Integer tempBayesianLearningCurve,
		  					Integer tempBayesianGraduationCurve,
		  					Integer tempBayesianMaxRepeat,
		  					Integer tempBayesianMaxStringLength,
		  					Integer tempBayesianMinStringLength,
		  					Integer tempBayesianScore,
		  					Integer tempBayesianStatus,
		  					Double  tempMaxEmailSize, 
		  					Integer tempMaxEmailSizeAction, 
		  					Integer tempWhiteBlackListScore,
		  					String  tempAutoLearnSender,
		  					Integer tempBypassThreshold, 
		  					String  tempSpfEnabled,
		  					Integer tempSpfErrorScore,
		  					Integer tempSpfFailScore,
		  					Integer tempSpfNeutralScore,
		  					Integer tempSpfNoneScore,
		  					Integer tempSpfPassScore,
		  					Integer tempSpfSoftfailScore,
		  					Integer tempSpfTrustedPassScore,
		  					Integer tempSpfUnknownScore) throws SQLException
  {
  	
		// Fields are assigned directly rather than through the setters, so modified is not raised
		// here; update clears it when it succeeds.
		this.profileId          = tempProfileId;
		this.createdAt			 = tempCreatedAt;
		this.updatedAt			 = tempUpdatedAt;
		this.ownerId			 = tempOwnerId;
		this.ruleGroupId		 = tempRuleGroupId;
		this.profileGroupId		 = tempProfileGroupId;
		this.accountId		 	 = tempAccountId;
		this.accountType		= 	tempAccountType;
		this.profileVersion	 = 	tempProfileVersion;
		this.bypassAuthenticatedUsers = tempBypassAuthenticatedUsers;
		this.bypassSenderFilterIfMatchesReceipient = tempBypassSenderFilterIfMatchesReceipient;
		this.deletionThreshold	 = tempDeletionThreshold;
		this.userBuddyEnemyScore = tempUserBuddyEnemyScore;
		this.userBuddyEnemyListEnabled = tempUserBuddyEnemyListEnabled;
		this.bayesianAutoShrinkEnabled = tempBayesianAutoShrinkEnabled;
		this.bayesianAutoShrinkOccurrenceCount = tempBayesianAutoShrinkOccurrenceCount;
		this.bayesianAutoShrinkWordCount = tempBayesianAutoShrinkWordCount;
		this.bayesianInterestedWord	 = tempBayesianInterestedWord;
		this.bayesianLearningCurve	 = tempBayesianLearningCurve;
		this.bayesianGraduationCurve =tempBayesianGraduationCurve;
		this.bayesianMaxRepeat		 =tempBayesianMaxRepeat;
		this.bayesianMaxStringLength = tempBayesianMaxStringLength;
		this.bayesianMinStringLength = tempBayesianMinStringLength;
		this.bayesianScore	=	tempBayesianScore;	 
		this.bayesianStatus = tempBayesianStatus;
		this.maxEmailSize	= tempMaxEmailSize;	 
		this.maxEmailSizeAction	= tempMaxEmailSizeAction ;
		this.whiteBlackListScore = 	tempWhiteBlackListScore;
		this.autoLearnSender = 	tempAutoLearnSender;		
		this.bypassThreshold = 	tempBypassThreshold;
		this.spfEnabled 	= tempSpfEnabled;		
		this.spfErrorScore	= tempSpfErrorScore;
		this.spfFailScore	= tempSpfFailScore;
		this.spfNeutralScore = tempSpfNeutralScore;
		this.spfNoneScore	=	tempSpfNoneScore;
		this.spfPassScore	=	tempSpfPassScore;
		this.spfSoftfailScore =	tempSpfSoftfailScore;
		this.spfTrustedPassScore =	tempSpfTrustedPassScore;
		this.spfUnknownScore	=	tempSpfUnknownScore;

		// The result and any SQLException come straight from update.
		return update();
  }

  
  
  
  /**
   * Every setter stores its argument without validation and raises modified; null is accepted and
   * is later written as SQL NULL.
   */
  public Integer getAccountType() { return this.accountType; }
  public void setAccountType(Integer accountType) { this.accountType = accountType; this.modified = true; }

  /**
   * maxEmailSize is a Double, and after a load it holds 0.0 instead of null when the column was
   * NULL.
   */
  public Double getMaxEmailSize() { return this.maxEmailSize; }
  public void setMaxEmailSize(Double maxEmailSize) { this.maxEmailSize = maxEmailSize; this.modified = true; }

  public Integer getProfileGroupId() { return this.profileGroupId; }
  public void setProfileGroupId(Integer profileGroupId) { this.profileGroupId = profileGroupId; this.modified = true; }
  
  public Integer getProfileId() { return this.profileId; }
  /**
   * Changing profileId changes the key bound by update and delete, while savedProfileId keeps the
   * earlier id until the next successful insert or update.
   */
  public void setProfileId(Integer profileId) { this.profileId = profileId; this.modified = true; }

  public Integer getBayesianAutoShrinkOccurrenceCount() { return this.bayesianAutoShrinkOccurrenceCount; }
  public void setBayesianAutoShrinkOccurrenceCount(Integer bayesianAutoShrinkOccurrenceCount) { this.bayesianAutoShrinkOccurrenceCount = bayesianAutoShrinkOccurrenceCount; this.modified = true; }

  public Integer getBayesianAutoShrinkWordCount() { return this.bayesianAutoShrinkWordCount; }
  public void setBayesianAutoShrinkWordCount(Integer bayesianAutoShrinkWordCount) { this.bayesianAutoShrinkWordCount = bayesianAutoShrinkWordCount; this.modified = true; }

  public Integer getBayesianInterestedWord() { return this.bayesianInterestedWord; }
  public void setBayesianInterestedWord(Integer bayesianInterestedWord) { this.bayesianInterestedWord = bayesianInterestedWord; this.modified = true; }
  
  public Integer getProfileVersion() { return this.profileVersion; }
  public void setProfileVersion(Integer profileVersion) { this.profileVersion = profileVersion; this.modified = true; }
  

  
  
  public String getBayesianAutoShrinkEnabled() { return this.bayesianAutoShrinkEnabled; }
  public void setBayesianAutoShrinkEnabled(String bayesianAutoShrinkEnabled) { this.bayesianAutoShrinkEnabled = bayesianAutoShrinkEnabled; this.modified = true; }

  
  public String getBypassAuthenticatedUsers() { return this.bypassAuthenticatedUsers; }
  public void setBypassAuthenticatedUsers(String bypassAuthenticatedUsers) { this.bypassAuthenticatedUsers = bypassAuthenticatedUsers; this.modified = true; }

  public String getBypassSenderFilterIfMatchesReceipient() { return bypassSenderFilterIfMatchesReceipient; }
  public void setBypassSenderFilterIfMatchesReceipient(String bypassSenderFilterIfMatchesReceipient) { this.bypassSenderFilterIfMatchesReceipient = bypassSenderFilterIfMatchesReceipient; this.modified = true; }

  /**
   * createdAt is written exactly as held; insert and update never fill it in themselves.
   */
  public Timestamp getCreatedAt() { return this.createdAt; }
  public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; this.modified = true; }

  public Integer getDeletionThreshold() { return this.deletionThreshold; }
  public void setDeletionThreshold(Integer deletionThreshold) { this.deletionThreshold = deletionThreshold; this.modified = true; }
  
  public Integer getBayesianGraduationCurve() { return this.bayesianGraduationCurve; }
  public void setBayesianGraduationCurve(Integer bayesianGraduationCurve) { this.bayesianGraduationCurve = bayesianGraduationCurve; this.modified = true; }
  
  public Integer getOwnerId() { return this.ownerId; }
  public void setOwnerId(Integer ownerId) { this.ownerId = ownerId; this.modified = true; }

  public Integer getUserBuddyEnemyScore() { return this.userBuddyEnemyScore; }
  public void setUserBuddyEnemyScore(Integer userBuddyEnemyScore) { this.userBuddyEnemyScore = userBuddyEnemyScore; this.modified = true; }
  
  public String getUserBuddyEnemyListEnabled() { return this.userBuddyEnemyListEnabled; }
  public void setUserBuddyEnemyListEnabled(String userBuddyEnemyListEnabled) { this.userBuddyEnemyListEnabled = userBuddyEnemyListEnabled; this.modified = true; }

  public String getAutoLearnSender() { return this.autoLearnSender; }
  public void setAutoLearnSender(String autoLearnSender) { this.autoLearnSender = autoLearnSender; this.modified = true; }
  
  /**
   * updatedAt is also written as held, so a caller wanting a fresh time has to set it before
   * calling update.
   */
  public Timestamp getUpdatedAt() { return this.updatedAt; }
  public void setUpdatedAt(Timestamp updatedAt) { this.updatedAt = updatedAt; this.modified = true; }
  
  public Integer getBayesianLearningCurve() { return this.bayesianLearningCurve; }
  public void setBayesianLearningCurve(Integer bayesianLearningCurve) { this.bayesianLearningCurve = bayesianLearningCurve; this.modified = true; }
  
  public Integer getBayesianMaxRepeat() { return this.bayesianMaxRepeat; }
  public void setBayesianMaxRepeat(Integer bayesianMaxRepeat) { this.bayesianMaxRepeat = bayesianMaxRepeat; this.modified = true; }
   
  public Integer getBayesianMaxStringLength() { return this.bayesianMaxStringLength; }
  public void setBayesianMaxStringLength(Integer bayesianMaxStringLength) { this.bayesianMaxStringLength = bayesianMaxStringLength; this.modified = true; }

  public Integer getBayesianMinStringLength() { return this.bayesianMinStringLength; }
  public void setBayesianMinStringLength(Integer bayesianMinStringLength) { this.bayesianMinStringLength = bayesianMinStringLength; this.modified = true; }
  
  public Integer getBayesianScore() { return this.bayesianScore; }
  public void setBayesianScore(Integer bayesianScore) { this.bayesianScore = bayesianScore; this.modified = true; }
  
  public Integer getRuleGroupId() { return this.ruleGroupId; }
  public void setRuleGroupId(Integer ruleGroupId) { this.ruleGroupId = ruleGroupId; this.modified = true; }

  public Integer getBayesianStatus() { return this.bayesianStatus; }
  public void setBayesianStatus(Integer bayesianStatus) { this.bayesianStatus = bayesianStatus; this.modified = true; }

  public Integer getAccountId() { return this.accountId; }
  public void setAccountId(Integer accountId) { this.accountId = accountId; this.modified = true; }

  public Integer getMaxEmailSizeAction() { return this.maxEmailSizeAction; }
  public void setMaxEmailSizeAction(Integer maxEmailSizeAction) { this.maxEmailSizeAction = maxEmailSizeAction; this.modified = true; }

  public Integer getWhiteBlackListScore() { return this.whiteBlackListScore; }
  public void setWhiteBlackListScore(Integer whiteBlackListScore) { this.whiteBlackListScore = whiteBlackListScore; this.modified = true; }

  public Integer getBypassThreshold() { return this.bypassThreshold; }
  public void setBypassThreshold(Integer bypassThreshold) { this.bypassThreshold = bypassThreshold; this.modified = true; }

  public Integer getSpfErrorScore() { return spfErrorScore; }
  public void setSpfErrorScore(Integer spfErrorScore) { this.spfErrorScore = spfErrorScore; this.modified = true; }

  public Integer getSpfFailScore() { return spfFailScore; }
  public void setSpfFailScore(Integer spfFailScore) { this.spfFailScore = spfFailScore; this.modified = true; }

  public Integer getSpfNeutralScore() { return spfNeutralScore; }
  public void setSpfNeutralScore(Integer spfNeutralScore) { this.spfNeutralScore = spfNeutralScore; this.modified = true; }
  
  public Integer getSpfNoneScore() { return this.spfNoneScore; }
  /**
   * Same contract as the one-line setters: store the value and raise modified.
   */
  public void setSpfNoneScore(Integer spfNoneScore)
  {
	  this.spfNoneScore = spfNoneScore;
	  this.modified = true;
  }

  public Integer getSpfPassScore() { return spfPassScore; }
  public void setSpfPassScore(Integer spfPassScore) { this.spfPassScore = spfPassScore; this.modified = true; }

  public Integer getSpfSoftfailScore() { return spfSoftfailScore; }
  public void setSpfSoftfailScore(Integer spfSoftfailScore) { this.spfSoftfailScore = spfSoftfailScore; this.modified = true; }

  public Integer getSpfTrustedPassScore() { return spfTrustedPassScore; }
  public void setSpfTrustedPassScore(Integer spfTrustedPassScore) { this.spfTrustedPassScore = spfTrustedPassScore; this.modified = true; }

  public Integer getSpfUnknownScore() { return spfUnknownScore; }
  public void setSpfUnknownScore(Integer spfUnknownScore) { this.spfUnknownScore = spfUnknownScore; this.modified = true; }

  /**
   * spfEnabled is a string flag; the class does not interpret it and passes it through as CHAR.
   */
  public String getSpfEnabled() { return spfEnabled; }
  public void setSpfEnabled(String spfEnabled) { this.spfEnabled = spfEnabled; this.modified = true; }

  /**
   * Deletes by profileId only; the remaining fields and the modified flag are kept, so the values
   * stay available after the row is gone.
   */
  public boolean delete() throws SQLException
	{
		// Detached instances return false without any SQL.
		if (detached) return false; // this association cannot do database operations
		// A missing connection also gives false.
		if (this.connection == null) return false;	  		
		// The delete text is built on the first call and cached.
		if (deleteSql == null) deleteSql = buildDeleteSql(); 
	  
		PreparedStatement  stmt = null;
    
		try{
			 
			 // Prepared anew on each call, like the other operations.
			 stmt = this.connection.prepareStatement (deleteSql);
	          
			 // A null profileId is bound as SQL NULL of type INTEGER.
			 if (profileId == null) stmt.setNull (1, Types.INTEGER);
			 else stmt.setInt (1, profileId.intValue ());		
	           
			 // The affected-row count is not checked, so a key with no row still counts as
			 // success.
			 stmt.executeUpdate();
			 
			// close the statement
			stmt.close ();
			// persisted becomes false even when no row matched, while modified is left unchanged.
			this.persisted = false;

		  }catch (SQLException e){
			// On failure persisted is not cleared, and the exception reaches the caller unchanged.
			throw e;
		  }
		  finally{
			
			// Closing the already closed statement has no effect, and close errors are swallowed.
			try{
		       	 if (stmt != null) stmt.close ();
		    }catch (SQLException e) 
		   {}
		} //end try ... finally 
	      
		// True means the delete statement ran without an exception.
		return true; // no delete errors happened
	}

}
