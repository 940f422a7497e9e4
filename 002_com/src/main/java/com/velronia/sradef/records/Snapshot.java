package com.velronia.sradef.records;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.plugin.ListenerRegistry;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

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
 * Record describing a snapshot.
 * @see DbRecord
 */
public class Snapshot 
extends DbRecord
{
	/**
	 * Creates a snapshot without a connection.
	 */
	public Snapshot()
	{
		super();
		loaded = false;
	}//ENDOF constructor

	/**
	 * Constructor.
	 * @param connection The connection object to be used by this record.
	 */
	public Snapshot( Connection connection )
	{
		super(connection);
		loaded = false;
	}

	/**
	 * Validates the key, fills in the creation time and label if missing and inserts the record.
	 * @return true if the record was inserted.
	 */
	@Override
	public boolean insert()
	{
		if ( note == null )
		{
			LoggingFW.log( 40000, this, unnamed.b.g(""), new Throwable() );
			return false;
		}
		if ( note.length() > 128 )
		{
			LoggingFW.log( 40000, this, unnamed.b.g(""), new Throwable() );
			return false;
		}//ENDIF
		
		if ( createdTime == null ) createdTime = new Timestamp( System.currentTimeMillis() );
		if ( label == null ) label = EMPTY_TEXT;
		/**
		 * Do not set the expiry date. 
		 */
		
		try 
		{
			return super.insert();
		}//ENDTRY
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return false;
		}
	}//ENDOF method
	
	/**
	 * Tells if the snapshot has expired
	 * @return true if expired.
	 */
	public boolean isExpired()
	{
		if ( updatedTime == null ) return false;
		return updatedTime.before( new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Get the date in a formatted format
	 * @return String
	 */
	public String getCreatedText()
	{
		if ( updatedTime == null ) return unnamed.b.g("");
		return FileUtils.formatTime( updatedTime.getTime() );
	}//ENDF method

	/**
	 * Gets the long value represent creation time
	 * @return long value of the time
	 */
	public long getTimeMillis()
	{
		if ( this.updatedTime == null ) return -1;
		return this.updatedTime.getTime();
	}//ENDOF method
	
	/**
	 * This method can be used to set the loaded flag in case the settings were cached
	 * @param mode
	 */
	public void setLoaded( boolean mode ) { loaded = mode; }
	
	/**
	 * Parses a delimited record into the fields of this snapshot.
	 * @return an error message if there are fewer than six tokens, otherwise null
	 */
	public String parseRecord( String rec, String delim )
	{
		Tokenizer tok = new Tokenizer( rec, delim, true );
		if ( tok.count() < 6 ) return unnamed.b.g("") + rec;
		
		/**
		 * key
		 * owner
		 * created
		 * label
		 * updated
		 * status
		 */
		rec = unnamed.b.g("");
		
		note = tok.token( 0 ).equals( rec ) ? null : tok.token( 0 );
		owner = tok.token( 1 ).equals( rec ) ? null : tok.token( 1 );
		createdTime = tok.token( 2 ).equals( rec ) ? null : new Timestamp( FileUtils.parseDate( tok.token( 2 ) ) );
		label = tok.token( 3 ).equals( rec ) ? null : tok.token( 3 );
		updatedTime = tok.token( 4 ).equals( rec ) ? null : new Timestamp( FileUtils.parseDate( tok.token( 4 ) ) );
		status = tok.token( 5 ).equals( rec ) ? null : tok.token( 5 );

		return null;
	}//ENDOF method
	
	/**
	 * Returns a message for the label of this snapshot. When none of the
	 * checks on the label match, an error naming the key is logged.
	 */
	public String logError()
	{
		if ( label.equals( EMPTY_TEXT ) ) return unnamed.b.g("");
		if ( label.equals( EMPTY_TEXT ) ) return unnamed.b.g("");
		if ( label.equals( EMPTY_TEXT ) ) return unnamed.b.g(""); 
		if ( label.equals( EMPTY_TEXT ) ) return unnamed.b.g(""); 

		LoggingFW.log( 40000, this, unnamed.b.g("") + note + unnamed.b.g("") );
		return unnamed.b.g("");
	}//ENDOF method

	static final public String EMPTY_PREFIX     = "";
	static final public String EMPTY_SUFFIX     = "";
	static final public String EMPTY_SEPARATOR  = "";
	static final public String EMPTY_TEXT       = EMPTY_PREFIX + EMPTY_SUFFIX;

	/**
	 * Creates delimited data for this object
	 *
	 * @return String
	 */
	public String toDelimited( String delimiter )
	{
		StringBuffer buf = new StringBuffer();
		String empty = unnamed.b.g("");

		buf.append( note == null ? empty : note ).append( delimiter );
		buf.append( owner == null ? empty : owner ).append( delimiter );
		buf.append( createdTime == null ? empty : createdTime.toString() ).append( delimiter );
		buf.append( label == null ? empty : label ).append( delimiter );
		buf.append( updatedTime == null ? empty : updatedTime.toString() ).append( delimiter );
		buf.append( status == null ? empty : status ).append( delimiter );

		return buf.toString();
	}//ENDOF method

	/**
	 * Queries and returns all the children of this records.
	 * @return
	 * @throws SQLException
	 */
	public CachedRowList queryChildren() throws SQLException
	{
		CachedRowList rl = new CachedRowList( connection );
		rl.query( unnamed.b.g("") + note + unnamed.b.g("") );
		return rl;
	}//ENDOF mthod

	/**
	 * Creates and inserts a new snapshot that expires in 30 days, and saves
	 * an activity record of type 6 for it.
	 * @param name Snapshot name; stored in lower case
	 * @param user User name; stored in lower case
	 * @param note Value saved with the activity record
	 * @return the new snapshot
	 * @throws SQLException
	 */
	public Snapshot createSnapshot( String name, String user, String note ) throws SQLException
	{
		name = name.toLowerCase();
		Snapshot snapshot = new Snapshot( connection );
		snapshot.setCreatedTime( new Timestamp( System.currentTimeMillis() ) );
		snapshot.setLabel( name );
		snapshot.setUpdatedTime( new Timestamp( System.currentTimeMillis() + 2592000000L ) );
		snapshot.setOwner( status );
		snapshot.setNote( name );
		snapshot.setStatus( "" );
		snapshot.insert();

		ActivityRecord record = new ActivityRecord( connection );
		record.setPosition( Integer.valueOf( 6 ) );
		record.setTimestamp( new Timestamp( System.currentTimeMillis() ) );
		record.setPath( user.toLowerCase() );
		record.setValue( note );
		record.setKey( name );
		record.update();
		return snapshot;
	}//ENDOF method

	/**
	 * Returns the title of this snapshot
	 * @return String
	 */
	public String getTitle2()
	{
		ExtendedList el = new ExtendedList( connection );
		try
		{
			int cnt = el.queryItems( unnamed.b.g("") + note + unnamed.b.g("") );
			if ( cnt <= 0 ) return EMPTY_TEXT;
			return el.getCurrent().getTitle();
		}
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return EMPTY_TEXT;
		}
	}//ENDOF method

	/**
	 * Tells the child name. Return "" if no children.
	 * @return String
	 */
	public String getChildName()
	{
		try
		{
			CachedRowList el = queryChildren();
			if ( el.getSize() <= 0 ) return EMPTY_TEXT;
			return el.current().getName();
		}//ENDTRY
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, unnamed.b.g("") + e.getMessage(), e );
			return EMPTY_TEXT;
		}
	}//ENDOF method

	/**
	 * Resets the tables and deletes the web application directory of this snapshot.
	 * Reasons for failure are appended to log when it is not null.
	 * @param log
	 * @return true if the directory was deleted
	 */
	public boolean deleteFile(StringBuffer log)
	{
		if ( this.resetTables() )
		{
			/**
			 * All the tables were reset - do nothing
			 */
		}
		else
		{
			if ( log != null ) log.append( unnamed.b.g("") );
			return false;
		}
		
		String fileStr = WebSiteManager.getInstance().getWebAppPath( this.note );
		
		boolean deleted;
		if ( !( deleted = com.velronia.util.FileUtils.deleteDirectory( new File( fileStr ) ) ) )
		{
			if ( log != null ) log.append( unnamed.b.g("") + fileStr );
		}
		
		return deleted;
	}//ENDOF method
	
	/**
	 * Notifies the listeners, runs the update statements for this snapshot, deletes
	 * this record and notifies the listeners again. Errors are logged; always returns true.
	 */
	public boolean resetTables()
	{
		try
		{
			ListenerRegistry.getInstance().notifyResponse( this.note, true, this.connection, null );

			Statement stmt;
			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + "" );
			stmt.close();

			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + "" );
			stmt.close();

			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + unnamed.b.g("") );
			stmt.close();

			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + "" );
			stmt.close();

			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + "" );
			stmt.close();

			stmt = connection.createStatement();
			stmt.executeUpdate ( unnamed.b.g("") + this.note + "" );
			stmt.close();

			this.delete();

			ListenerRegistry.getInstance().notifyResponse( this.note, false, this.connection, null );
		}//ENDTRY
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}//ENDCATCH

		return true;
	}//EDOF method

	/**
	 * Copies the document records of this snapshot to the snapshot from. Ids are
	 * mapped through synapseIdTable and the cached files are copied along.
	 */
	public void copyRecords( Snapshot from, HashMap<Integer, Integer> synapseIdTable )
	{
		HashMap m = new HashMap(31);
		ColumnList el = new ColumnList( connection );
		int docId;
		int docCount;
		Document2 mapDoc;

		String prefix = PageProcessor.normalize( note );
		try
		{
			docCount = el.query( prefix + unnamed.b.g("") );

			for ( int cnt = docId = 0; cnt < docCount; cnt++ )
			{
				mapDoc = el.current();

				/**
				 * Create the newer version.
				 */
				Document2 child = new Document2( connection );
				int templateDocId = -1;
				if ( mapDoc.getRank().intValue() > 0 )
				{
					if ( synapseIdTable.get( mapDoc.getRank() ) == null )
					{
						/**
						 * No mapping for this id; -1 is kept.
						 */
					}//ENDIF
					else
					{
						templateDocId = ( synapseIdTable.get( mapDoc.getRank() ) ).intValue();
					}//ENDELSE
				}//ENDIF

				int parentId = 0;
				Integer parentObject;
				if ( mapDoc.getSequence().intValue() > 0 )
				{
					parentObject = (Integer)m.get( mapDoc.getSequence() );
					if ( parentObject == null )
					{
						LoggingFW.log( 40000, this, unnamed.b.g("") );
						/**
						 * The parent was not copied; the record is still copied, at the top level.
						 */
						parentId = 0;
					}//ENDIF
					else
					{
						parentId = parentObject;
					}
				}//ENDIF

				child.setTag( mapDoc.getTag() );
				child.setRank( new Integer( templateDocId ) );
				child.setStartTime( new Timestamp( System.currentTimeMillis() ) );
				child.setEndTime( new Timestamp( System.currentTimeMillis() ) );

				child.setShortName( mapDoc.getShortName() );
				child.setDetail( mapDoc.getDetail() );
				child.setSequence( new Integer( parentId ) );
				child.setCategory( from.getNote() );
				child.insert();

				/**
				 * Copy the cached file of the record
				 */
				backupFile( note, from.getNote(), mapDoc.getRank().intValue(), child.getRank().intValue() );

				/**
				 * Keep track of the prototype Id vs. the current Id so when copying the tree, children know
				 * who their new parents are.
				 */
				m.put(mapDoc.getRank(), child.getRank());

				/**
				 * Scroll to next record.
				 */
				el.next();
			}
		}//ENDTRY
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}//ENDCATCH
	}//ENDOF method

	/**
	 * Copies the tree entries of this snapshot to the snapshot fromFile. Entries that
	 * already exist there are skipped.
	 * @return map of old positions to new positions
	 */
	public HashMap<Integer, Integer> copyEntries( Snapshot fromFile )
	{
		TreeList el = new TreeList ( connection );
		HashMap<Integer, Integer> m = new HashMap<Integer, Integer>(23);

		String prefix = PageProcessor.normalize( note );
		try
		{
			int docCount = el.query( prefix + unnamed.b.g("") );
			for ( int cnt = 0; cnt < docCount; cnt++ )
			{
				UpdatableRecord mapObject = el.current();

				/**
				 * Create a new record only if it does not exist already
				 */
				UpdatableRecord n;
				if ( !( n = new UpdatableRecord(connection) ).loadByKey( mapObject.getKey(), fromFile.getNote() ) )
				{
					UpdatableRecord r;

					if ( mapObject.getParentId().intValue() == -1 )
					{
						r = n;
						r.setParentId( mapObject.getParentId() );
						r.setValue( mapObject.getValue() );
					}//ENDIF
					else
					{
						Integer parentObject = (Integer)m.get( mapObject.getParentId() );
						if ( parentObject == null )
						{
							LoggingFW.log( 40000, this, unnamed.b.g("") + mapObject.getParentId() + unnamed.b.g("") );
							/**
							 * The parent was not copied; the entry is still copied, at the top level.
							 */
							r = n;
							r.setParentId( new Integer( -1 ) );
						}//ENDIF
						else
						{
							r = n;
							/**
							 * The correct parent ID is set here
							 */
							r.setParentId( parentObject );

							/**
							 * For groups, we also need to fix the list of children.
							 */
							String childList = mapObject.getValue();
							String newChildList = "";
							Tokenizer tk = new Tokenizer( childList, unnamed.b.g("") );
							for ( int cnt2 = 0; cnt2 < tk.count(); cnt2++ )
							{
								/**
								 * Only numeric tokens are mapped
								 */
								if ( FileUtils.isNumeric( tk.token( cnt2 ) ) )
								{
									parentObject = (Integer)m.get( new Integer( tk.token( cnt2 ) ) );
									if ( parentObject == null )
									{
										LoggingFW.log( 40000, this, unnamed.b.g("") );
									}//ENDIF
									else
									{
										newChildList += unnamed.b.g("") + parentObject.toString();
									}//ENDELSE
								}//ENDIF
							}//ENDFOR

							r.setValue( newChildList );
						}//ENDELSE
					}//ENDELSE

					/**
					 * As you can see record key is set to same value
					 */
					r.setKey( mapObject.getKey() );

					/**
					 * New owner must be set
					 */
					n.setPath( fromFile.getNote() );
					
					/**
					 * Save the copy.
					 */
					n.update();

					/**
					 * Map the old position to the new one so children find their new parent.
					 */
					m.put( mapObject.getPosition(), n.getPosition() );
				}
				/**
				 * Scroll to next record.
				 */
				el.next();
			}//ENDFOR
		}//ENDTRY
		catch ( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage() );
		}//ENDCATCH

		return m;
	}//ENDOF method
	
	// The site's domain, path and language, which the site manager sets and reads
	private String domain, path, language;
	public String getDomain() { return domain; }
	public void setDomain( String domain ) { this.domain = domain; }
	public String getPath() { return path; }
	public void setPath( String path ) { this.path = path; }
	public void setLanguage( String language ) { this.language = language; }

	public void setLabel2( String label2 ) { this.label2 = label2; }
	public String getLabel2() { return this.label2; }

	private String label2 = null;
	private boolean loaded;

	/**
	 * A snapshot is equal to another snapshot if their keys are equal
	 *
	 * @param obj Object
	 * @return boolean
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( obj instanceof Snapshot )
		{
			return ((Snapshot)obj).getNote().equals( note );
		}//ENDIF

		return false;
	}//ENDOF method

	/**
	 * Detaches this record from its connection.
	 */
	public void markClosed() 
	{ 
		this.connection = null;
		this.detached = true;
	}//ENDIF

	/**
	 * Text describing this snapshot.
	 */
	public String describe()
	{
		return  ((label == null) ? unnamed.b.g("") : unnamed.b.g("") + label + unnamed.b.g("") + logError() + unnamed.b.g("") ) +
		unnamed.b.g("") + EMPTY_PREFIX +
		unnamed.b.g("") + unnamed.b.g("") + EMPTY_SUFFIX +
		unnamed.b.g("") + unnamed.b.g("") + EMPTY_SEPARATOR +
		unnamed.b.g("") + unnamed.b.g("") + EMPTY_TEXT +
		unnamed.b.g("");
	}//ENDOF method

	/**
	 * Runs the count query for this snapshot on the given connection.
	 * @return the count, or -1 on error
	 */
	public int countRows( Connection connection )
	{
		String query = unnamed.b.g("") + PageProcessor.normalize( note );

		try
		{
			Statement stmt = connection.createStatement();
			ResultSet result = stmt.executeQuery( query );
			result.next();
			int count = result.getInt( 1 );
			result.close ();
			stmt.close ();
			return count;
		}//ENDTRY
		catch( SQLException e )
		{
			LoggingFW.log( 40000, this, e.getMessage() );
			return -1;
		}//ENDCATCH
	}//ENDOF method

	/**
	 * Indicates if the object is loaded
	 */
	public boolean isLoaded() { return loaded; }

	/**
	 * Copies the cached file of record oldKey in snapshot from
	 * to record newKey in snapshot to.
	 *
	 * @param from String
	 * @param to String
	 * @param oldKey int
	 * @param newKey int
	 */
	private void backupFile( String from, String to, int oldKey, int newKey )
	{
		PageProcessor pageProcessor = new PageProcessor();
		from = pageProcessor.getCacheDirectory( from );
		to = pageProcessor.getCacheDirectory( to );

		try
		{
			from = FileUtils.readTextFile( from + oldKey + unnamed.b.g("") );
			com.velronia.util.FileUtils.writeFile( new File( to + newKey + unnamed.b.g("") ), from );
		}//ENDTRY
		catch ( IOException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}//ENDCATCH
	}//ENDOF method

	/**
	 * Copy the files of this snapshot to another snapshot
	 * @param from
	 */
	public void copyFiles( Snapshot from )
	{
		File fromFile, toFile;
		
		String fromFileStr = WebSiteManager.getInstance().getWebAppPath( this.note );
		String toFileStr = WebSiteManager.getInstance().getWebAppPath( from.getNote() );
		
		try
		{
			fromFile = new File( fromFileStr );
			toFile = new File( toFileStr );
			
			com.velronia.util.FileUtils.copyDirectory( fromFile, toFile, null, true );
		}//ENDTRY
		catch ( IOException ioe )
		{
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe );
		}//ENDCATCH
	}//ENDOF method

}//ENDOF class
