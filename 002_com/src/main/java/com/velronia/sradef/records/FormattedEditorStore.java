/*
 * Reads and writes one "FormattedEditor" setting among the SettingRecord rows held by a
 * RecordCursor. Both methods walk the cursor from its current position using current() and
 * moveNext(). hasDefaultEditor compares the setting's value, and saveFormatted either rewrites a
 * matching row or inserts a new SettingRecord and appends it to rows. A record is handed the
 * caller's connection only for the write and is disconnected after it.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.SQLException;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

/**
 * 
 * This class houses a set of SettingRecord objects.
 */
public class FormattedEditorStore extends RecordCursor {
	/**
	 * Returns true when the store is empty or no row named "FormattedEditor" is found before the
	 * cursor runs out. Otherwise it compares that row's value, ignoring case, with the decoded
	 * constant.
	 */
	public boolean hasDefaultEditor() {
		if ( size() == 0 )
			return true;
		for(;;) {
			if ( current().getName().equals( "FormattedEditor" ) )
				return current().getValue().equalsIgnoreCase(StringDecoder.decode(""));
			if ( !moveNext() )
				break;
		}
		return true;
	}
	public FormattedEditorStore(Connection conn) {
		super( conn );
	}

	/**
	 * The flag nv picks the stored value: true stores the empty string and false stores the
	 * decoded constant. An empty store skips the search and inserts at once.
	 */
	public void saveFormatted ( boolean nv, Connection conn, Integer parentId ) {
		if ( size() == 0 ) {
			SettingRecord od = new SettingRecord( conn );
			od.setName( "FormattedEditor" );
			od.setValue( nv ? "" : StringDecoder.decode("") );
			od.setParentId ( parentId );
			try {
				od.insertRecord();
				rows.add( od );
				od.disconnect();
			} catch ( SQLException e ) {
				LoggingFW.log( 40000, this, e.getMessage() );
			}
			return;
		}
		for ( ;; ) {
			if ( current().getName().equals("FormattedEditor")) {
				String val = nv ? "" : StringDecoder.decode("");
				// Only a row whose value differs is written back, and the method returns after
				// that update.
				if ( current().getValue().equalsIgnoreCase( val ) == false  ) {
					current().setConnection( conn );
					current().setValue( val );
					try { current().updateRecord();
					} catch ( SQLException e ) {
						LoggingFW.log( 40000, this, e.getMessage(), e );
					}
					current().disconnect();
					return;
				}
			}
			if ( moveNext() == false )
				break;
		}
		// Reached when the cursor ends without an update; the new row is also kept in the
		// in-memory rows.
		SettingRecord od = new SettingRecord( conn );
		od.setName( "FormattedEditor" );
		od.setValue( nv ? "" : StringDecoder.decode("") );
		od.setParentId ( parentId );
		try {
			od.insertRecord();
			rows.add( od );
			od.disconnect();
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage() );
		}
	}
}
