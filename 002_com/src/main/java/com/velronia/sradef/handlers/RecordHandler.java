/*
 * Shows a record and its entries from two request parameters. process reads them, defaulting the
 * second, and loadRecord parses the second as an int ID and resolves the first either as a numeric
 * record ID through Record.load or, if not numeric, through RecordService.findRecord scoped to the
 * user name when login is enabled. showRecord fills a list through RecordService.loadEntries, sets
 * the identifier, list and summary as request attributes and forwards; an unresolved non-empty ID
 * forwards with an empty list instead.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.records.Record;
import com.velronia.sradef.services.RecordService;
import com.velronia.sradef.services.UserLookup;
import com.velronia.sradef.web.core.BaseHandler;
import unnamed.TextDecoder;

import java.sql.SQLException;
import java.util.ArrayList;

public class RecordHandler extends BaseHandler {	


	//-------------------------------------------------------------------------
	@Override
	public boolean process(){
	//-------------------------------------------------------------------------

		String lid = request.getParameter(TextDecoder.decode(""));

		String psw;
		if ( (psw = request.getParameter(TextDecoder.decode(""))) == null){
			psw = TextDecoder.decode("");
		}

		loadRecord(lid, psw);
		return true;

	}

	
	//-----------------------------------------------------------------------------
	private void loadRecord(String submitID, String idText){
	//-----------------------------------------------------------------------------

		int ID;
		try {
			// The ID is checked before the record parameter, so when both are bad only this error
			// is shown.
			ID = Integer.parseInt(idText);
		} catch (NumberFormatException e) {
			showError(TextDecoder.decode(""), 
									TextDecoder.decode("")); 
			return;
		}

		if (submitID == null) {
			showError(TextDecoder.decode(""), 
									TextDecoder.decode(""));
			return;
		}

		Record uCSRA;
		String userName = null;
		// An empty user name is treated like no login, i.e. null.
		if (ServerConfig.getInstance().isLoginEnabled()){
			userName = UserLookup.getInstance().getUserName(request);
			if (userName.length() == 0)
				userName = null;
		}

		try {
			// A numeric ID is loaded directly; a false load result leaves the record null.
			int recordId = Integer.parseInt(submitID);
			uCSRA = new Record (db); 
			if (!uCSRA.load(recordId)){
				uCSRA = null;
			}
		}catch(NumberFormatException m){
			// The ID is not a number, so look the record up by its text
			uCSRA = new RecordService().findRecord(db, submitID, userName);
		}catch(SQLException m2){
			// Database errors are logged at level 40000 and shown as a database error page.
			LoggingFW.log(40000, this, m2.getMessage(), m2 );
			showDatabaseError();
			return;
		}

		showRecord(uCSRA, ID, userName, submitID);

	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void showRecord(Record record, int ID, String userName, String submitID){
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------


		ArrayList alO = new ArrayList(100);


		// An ID that resolved to no record forwards with the empty list and skips loading entries.
		if (record == null && submitID != null && submitID.length() > 0){
	
			request.setAttribute(TextDecoder.decode(""), alO);
			request.setAttribute(TextDecoder.decode(""), ""); 
			forward(TextDecoder.decode(""));
			return;
		}


		RecordService x = new RecordService();
		// A false result means the entries could not be read, so the database error page is shown.
		if (!x.loadEntries(db, alO, record, ID, userName, submitID)){
			// Could not read from the database
			showDatabaseError();
			return;
		}

		// Prepare for the forward
		if (record != null){
			request.setAttribute(TextDecoder.decode(""), record.getIdentifier());

		}else{
			request.setAttribute(TextDecoder.decode(""), "");

		}
		
		request.setAttribute(TextDecoder.decode(""), alO);

		// The summary is built after the entries are loaded and uses the same record, ID text and
		// user name.
		String cData = x.buildSummary(db, record,
				submitID, userName);
		request.setAttribute(TextDecoder.decode(""), cData);

		forward(TextDecoder.decode(""));

	}

}
