package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads and stores the user's "FormattedEditor" preference, i.e. whether
 * results are compared in a formatted editor or a plain text one.
 */
public class FormattedEditorSetting extends AdminPrefList{


	public FormattedEditorSetting( Connection conn) {
		super(conn);
	}
	
	/**
	 * This method sets the user's editor preference. Two options are available - a plain text 
	 * editor and a formatted one.
	 * The value is stored as an admin preference row named "FormattedEditor".
	 * @param formatted A flag indicating whether the editor should be formatted or not
	 * @param conn Connection used to write the preference
	 * @param said Id stored with a newly inserted preference row
	 */
	public void setFormattedEditor(boolean formatted, Connection conn, Integer said) {
		ExADMINPREF record = null;
		
		if(size()==0){
			record = new ExADMINPREF(conn);
			record.setPNAME("FormattedEditor");
			record.setPVALUE(formatted? "" : StringDecoder.xorDecode(""));
			record.setSAID(said);
			try {
				record.insert();
				items.add(record);
				record.setReadOnly();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			return;
		}
		
		do{
			if(current().getPNAME().equals( "FormattedEditor")){
				String value = formatted? "" : StringDecoder.xorDecode("") ;

				if(!current().getPVALUE().equalsIgnoreCase(value)){
					current().setDbConnection(conn);
					current().setPVALUE(value);
					try {
						current().post();
					} catch (SQLException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					current().setReadOnly();
					return;
				}
			}
		} while(moveNext());
		
		// no preference row with a differing value was found, so a new row is inserted
		record = new ExADMINPREF(conn);
		record.setPNAME("FormattedEditor");
		record.setPVALUE(formatted? "" : StringDecoder.xorDecode(""));
		record.setSAID(said);
		try {
			record.insert();
			items.add(record);
			record.setReadOnly();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	/**
	 * Method used to check if the user has chosen a formatted editor or a text editor
	 * to compare the results
	 * @return true if no preference row exists or the stored value selects the formatted editor
	 */
	public boolean isFormattedEditor(){
		if(size()==0){
			return true;
		}
		
		do{
			if(current().getPNAME().equals( "FormattedEditor")){
				return current().getPVALUE().equalsIgnoreCase(StringDecoder.xorDecode(""));
			}
		} while(moveNext());
		
		return true;
	}
}
