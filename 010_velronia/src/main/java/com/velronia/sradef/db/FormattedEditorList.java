/*
 * Reads and writes the "FormattedEditor" admin preference, using the cursor, items list and
 * entries of the AdminPrefList base. Both methods scan with current() and moveNext() and stop at
 * the first entry with that name. setFormattedEditor updates that entry, or inserts a new one and
 * adds it to items. Database errors are logged through LoggingFW and are not thrown to the caller.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class FormattedEditorList extends AdminPrefList
{
	/**
	 * An empty list, or no entry with that name, counts as unset. Otherwise the stored value is
	 * compared case-insensitively with a decoded constant.
	 */
	public boolean isFormattedEditorUnset()
	{
		if(this.size() == 0) return true;
		do{
			if(current().getPNAME().equals("FormattedEditor"))
				return current().getPVALUE().equalsIgnoreCase(StringDecoder.decode(""));
		}while(moveNext());
		return true;		
	}
	
	public void setFormattedEditor(boolean trueOrFalse, Connection conn, Integer sa_id)
	{
		ExADMINPREF ap = null;
		
		if(this.size() == 0) // There are no records at all, must be first time use. 
		{
			ap = new ExADMINPREF(conn);
			ap.setPNAME("FormattedEditor");
			ap.setPVALUE((trueOrFalse)?"":StringDecoder.decode(""));
			ap.setSAID(sa_id);
			try {
				ap.insert();
				// The new entry joins items only after insert succeeds. A failed insert is logged
				// and leaves items unchanged.
				items.add(ap);
				ap.setReadOnly();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}			
			return;
		}
		// Check if the record setting already exists or not.
		do
		{
			if(current().getPNAME().equals("FormattedEditor"))
			{
				String v = trueOrFalse?"":StringDecoder.decode("");
				// Posts only when the stored value differs case-insensitively from the requested
				// one, so an unchanged setting causes no database write.
				if(!current().getPVALUE().equalsIgnoreCase(v))
				{
					current().setDbConnection(conn);
					current().setPVALUE(v);
					try {
						current().post();
					} catch (SQLException e) {
						// A failed post is logged, and the entry is still marked read-only
						// afterwards.
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					current().setReadOnly();
				}
				return; // entry found
			}
		}while(moveNext());
		// does not exist, create one
					
		ap = new ExADMINPREF(conn);
		ap.setPNAME("FormattedEditor");
		ap.setPVALUE((trueOrFalse)?"":StringDecoder.decode(""));
		ap.setSAID(sa_id);
		try {
			ap.insert();
			items.add(ap);
			ap.setReadOnly();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}			
	}
	
	public FormattedEditorList(Connection conn)
	{
		super(conn);
	}
}
