/*
 * Manages trigger rules held by TriggerManager through one handler: a command parameter selects
 * listing, a blank form, an edit form, saving or deleting, and each path ends by dispatching a
 * JSP. Rules are addressed by their index in TriggerManager's rule list, so the list and edit
 * links depend on that order. Saving validates the form, maps checkboxes to bit flags and persists
 * all rules through saveRules.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.util.TriggerManager;
import com.velronia.wefmanager.util.TriggerRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

@SuppressWarnings( "rawtypes" )
public class Triggers extends SynaManHandler {

	/**
	 * Lists all the defined triggers.
	 *
	 */
	private void listTriggers(){
		// Each TriggerRule is converted to a bean in rule order, so a bean's position matches the
		// index used by edit and delete.
		List list = new ArrayList();
		List<?> triggers = TriggerManager.getInstance().getRules();
		for(int i=0; i<triggers.size(); i++){
			list.add( ( (TriggerRule) triggers.get(i)).toTriggerBean() );
		}

		request.setAttribute(  StringDecoder.decode(""), list );
		dispatchToJsp(  StringDecoder.decode("") );
	}

	private void showForm(){
		dispatchToJsp( StringDecoder.decode("") );
	}
	
	/**
	 * The code to delete a trigger
	 *
	 */
	private void deleteTrigger(){
		String x = request.getParameter( StringDecoder.decode(""));
		// A non-numeric parameter throws NumberFormatException, and an index outside the list
		// throws from remove; a valid index shifts every later rule down by one.
		int key = Integer.parseInt( x );
		TriggerManager.getInstance().getRules().remove(key);
		
		listTriggers();
	}
	
	/**
	 * The code to save a trigger.
	 *
	 */
	private void saveTrigger(){
		String friendlyName = request.getParameter( "" );
		String execPath = request.getParameter( StringDecoder.decode(""));
		String parameters = request.getParameter( StringDecoder.decode("") );
		String path = request.getParameter( "" );
		String fileName = request.getParameter( "" );
		String userName = request.getParameter( StringDecoder.decode("") );
		String prefDirOnly = request.getParameter( StringDecoder.decode("") );
		String prefFileOnly = request.getParameter( StringDecoder.decode(""));
		String recursWhenTrue = request.getParameter( StringDecoder.decode(""));
		String actionDelWhenTrue = request.getParameter( StringDecoder.decode(""));

		// Validation messages accumulate here so all problems are reported at once; any message
		// sends the user back to the list with nothing saved.
		StringBuffer sb = new StringBuffer();
		if( friendlyName == null || friendlyName.trim().length() == 0 ){
			sb.append( StringDecoder.decode("") );
		}		
		
		if( execPath != null && execPath.trim().length() != 0 ){
			// Make sure the exec actually exists.
			File cmdFile = new File( execPath );
			if( !cmdFile.exists() ){
				sb.append( StringDecoder.decode("") );
			}
			// This check runs even when the file is missing, so a nonexistent path can add two
			// messages.
			if( !FileInspector.createFileSystem().canExecute( cmdFile ) ){
				// cmdFile is not executable
				sb.append( StringDecoder.decode("") ).append( cmdFile.getName() ).append( StringDecoder.decode("") );
			}
		}else{
			sb.append( StringDecoder.decode("") );
		}
		
		if( path == null || path.trim().length() == 0 ){
			sb.append( StringDecoder.decode("") );
		}
		
		if( fileName == null || fileName.trim().length() == 0 ){
			sb.append( StringDecoder.decode("") );
		}
		
		if( userName == null || userName.trim().length() == 0 ){
			sb.append( StringDecoder.decode("") );
		}
		
		if( sb.length() > 0 ){
			request.setAttribute( "", sb.toString() );
			listTriggers();
			return;
		}

		long expiry = -1;
		try{
			// The field counts days from now: 3 gives now plus 3 × 86,400,000 = 259,200,000 ms;
			// zero, negative or unparseable input gives -1.
			expiry = Long.parseLong( request.getParameter( StringDecoder.decode("")));
			if( expiry <= 0 ){
				expiry = -1;
			}else{
				expiry = System.currentTimeMillis() + ( 1000 * 60 * 60 * 24 * expiry );
			}
		}catch( NumberFormatException e ){
			expiry = -1;
		}
		
		int ruleIndx = Integer.parseInt( request.getParameter( StringDecoder.decode("")));
		TriggerRule tr = null;
		// A negative index means a new rule; otherwise the existing rule is fetched and changed in
		// place.
		if( ruleIndx < 0 ){
			tr = new TriggerRule();
		}else{
			tr = (TriggerRule)TriggerManager.getInstance().getRules().get(ruleIndx);
		}

		tr.setParameters( parameters );
		tr.setExecutablePath( execPath );
		tr.setExpirationDate( expiry );
		
		tr.setFileName( fileName );
		tr.setFriendlyName( friendlyName );
		tr.setPath( path );
	
		tr.setUserLogin( userName );

		// Bits: 1 for the value read into prefDirOnly, 2 for prefFileOnly, 4 for recursWhenTrue, 8
		// for actionDelWhenTrue; checking the second and third gives 2 | 4 = 6.
		int flags = 0;
		if( prefFileOnly != null && prefFileOnly.equals( "" ) ) { flags |= 2; }
		if( prefDirOnly != null && prefDirOnly.equals( "" ) ) { flags |= 1; }
		if( recursWhenTrue != null && recursWhenTrue.equals( "" ) ){ flags |= 4; }
		if( actionDelWhenTrue != null && actionDelWhenTrue.equals( "" ) ){ flags |= 8; }
		tr.setFlags( flags );
		

		// Existing rules were changed in place, so only new ones are added before the whole set is
		// saved.
		if( ruleIndx < 0 ){	
			TriggerManager.getInstance().addRule(tr);
		}
		
		TriggerManager.getInstance().saveRules();

		listTriggers();
	}
	
	private void showEditForm(){
		String x = request.getParameter( StringDecoder.decode(""));
		int key = Integer.parseInt( x );
		TriggerRule rule = (TriggerRule)TriggerManager.getInstance().getRules().get(key);
		
		request.setAttribute(  "", rule.getFriendlyName() );
		request.setAttribute(  StringDecoder.decode(""), rule.getExecutablePath() );
		request.setAttribute(  StringDecoder.decode(""), rule.getParameters() );
		// An expiration of zero or less shows a fixed value instead of a date.
		if( rule.getExpirationDate() <= 0 ){
			request.setAttribute(  StringDecoder.decode(""), StringDecoder.decode("") );
		}else{
			request.setAttribute( StringDecoder.decode(""), "" + FileUtil.formatDate( rule.getExpirationDate() ) );
		}
		
		request.setAttribute(  "", rule.getPath() );
		request.setAttribute(  "", rule.getFileName() );
		request.setAttribute(  StringDecoder.decode(""), rule.getUserLogin() );

		
		// Each flag bit sets its own attribute, mirroring the bits built in saveTrigger.
		if( ( rule.getFlags() & 1 ) == 1 ){
			request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		}
		if( ( rule.getFlags() & 2 ) == 2 ){
			request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		}
		if( ( rule.getFlags() & 4 ) == 4 ){
			request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		}
		if( ( rule.getFlags() & 8 ) == 8 ){
			request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		}

		showForm();		
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	public boolean handle() {
		// super.handle sets the licence-level attribute before the title and breadcrumbs are added
		// for the page.
		super.handle();
		setDeeperPageTitle(  StringDecoder.decode("") );
		setBreadcrumbs( new String[][]{
									{"", "app" },
									{ StringDecoder.decode(""), response.encodeURL( StringDecoder.decode("") ) },
									{ StringDecoder.decode(""), StringDecoder.decode("") },
									});

		
		// A missing or unknown command falls through to the list.
		String cmd = request.getParameter(  StringDecoder.decode(""));
		if( cmd != null && cmd.equals(  StringDecoder.decode("") ) ){
			showForm();
		}else if(  cmd != null && cmd.equals(  StringDecoder.decode("") ) ){
			saveTrigger();
		}else if( cmd != null && cmd.equals(  StringDecoder.decode("") )){
			showEditForm();
		}else if( cmd != null && cmd.equals(  StringDecoder.decode("") ) ){
			deleteTrigger();
		}else{
			listTriggers();
		}

		return true;
	}

}
