package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.handlers.editor.HtmlFormatter;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.records.StoredRecord;
import com.velronia.sradef.records.Snapshot;
import com.velronia.sradef.records.TreeList;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.crypto.AppCheckedException;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import com.velronia.util.FileUtils;
import com.velronia.util.HtmlCleaner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RecordActionHandler extends RequestHandler {
	public static final int MAX_ATTEMPTS = 10;
	
	/**
	 * Returns a unique name using specified name as a template. If there is no name specified, one is formulated using 
	 * the title.
	 * <br><br>
	 * Essentially, it is performed in the following steps. 
	 * <pre>
	 * 1. If name is empty, up to three longer words of the title are used instead as the name 
	 * 2. If name is still empty, a default name is used. 
	 * 3. If an object with name already exists, a counter is appended to it. Keep looking, until we exhaust the possibilities
	 * </pre>
	 * @param nm	Name to use for constructing new name
	 * @param ttl	Title of the document 
	 * @param siteId	Site ID of the document
	 * @return Unique name
	 */
	private String uniqueName(String nm, String ttl, String siteId){
		Document2  doc = null;
		int result =0;		
		String name = (nm!=null ? nm:"");
		
		name = FileUtils.toSafeName(name, true);		
		if (name.length()==0){
			ttl = FileUtils.normalize(ttl);
			
			final Tokenizer tok = new Tokenizer(ttl, StringDecoder.decode(""));
			final StringBuffer stb = new StringBuffer();
			int cnt = 0;
			for (int i=0; tok.countTokens() > 1 && i < tok.countTokens(); i++){
				if (tok.getToken(i).length()>3){
					cnt++;
					stb.append(tok.getToken(i));
				}
				if (cnt>2){
					break;
				}					
			}
			
			if (cnt < 2){
				name  = FileUtils.toSafeName(ttl, true);
			}else{
				name = stb.toString();
			}
		}
		
		if (name==null || name.isEmpty()){
			name = StringDecoder.decode("");
		}
		
		if (FileUtils.isNumeric(name)){
			name = name + "";
		}
		
		String newName = name;
		int attempts = 1;
		do{			
			doc = new Document2(connection);
			try{
				result = (doc.nameExists(newName, siteId) ? 1 : -1);
				if (result == -1){
					return newName;
				}else{
					// Name existed, so we need to look for an unique name
					newName = name + attempts;
				}
			}catch (SQLException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}while(++attempts <= 10000); 
		
		LoggingFW.log(40000, this, StringDecoder.decode(""), new java.lang.Throwable());
		return name;
	}
	
	/**
	 * Validate request. Here we just validate what is essential to the creation of a record. 
	 * A record cannot be created with a blank uid or a blank title. 
	 * 
	 * @param uid		User supplied value that must not be blank
	 * @param docId		Document ID
	 * @param siteId	Site ID
	 * @param doc2 		Document record
	 * @return true if the request is valid
	 */
	private boolean validateRequest (String uid, String docId, String siteId, Document2 doc2){
		String tags = request.getParameter(StringDecoder.decode(""));
		String section = request.getParameter(StringDecoder.decode(""));
		String title = request.getParameter(StringDecoder.decode(""));
		String content = request.getParameter(StringDecoder.decode(""));
		String name = request.getParameter(StringDecoder.decode(""));
		
		
		if (uid==null || uid.trim().length()==0){
			setPageAttributes(uid, docId, tags, section, title, content, name, siteId, doc2);
			request.setAttribute("", StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return false;
		}
		
		if (title==null || title.trim().length()==0){
			setPageAttributes(uid, docId, tags, section, title, content, name, siteId, doc2);
			request.setAttribute("", StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return false;			
		}
		
		return true;		
	}
	
	/**
	 * Delete one or more records.  
	 * @param siteId	Site ID of the document
	 */
	private void deleteRange(String siteId){
		PageProcessor pgproc = new PageProcessor();
		
		String minr = request.getParameter(StringDecoder.decode(""));
		String maxr = request.getParameter(StringDecoder.decode(""));
		
		if (minr==null){
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (maxr==null){
			maxr = minr;
		}
		
		int minrec = Integer.parseInt(minr);
		int maxrec = Integer.parseInt(maxr);
		
		int proc = 1;
		boolean status = true;
		for (int i=minrec;i <= maxrec; i++){
			proc = attachRecord(pgproc, siteId, Integer.toString(i));
			if (proc == -3){
				status = false;
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				break;
			}else if (proc == -4){
				status = false;
				showLoginPage();
				break;				
			}
		}
		
		// >>> Everything OK. Move on
		if (status){
			pageRenderer.forward(StringDecoder.decode(""), request, response);
		}
	}	
	
	/**
	 * Show details of a document
	 * @param siteId	Site ID of the document
	 */
	private void showDetails(String siteId, boolean srhmode){
		Document2 dbean = null;
		String docId = request.getParameter(StringDecoder.decode(""));
		String html = null;
		int id;
		
		try{
			id = Integer.parseInt(docId);
		} catch (NumberFormatException e){
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		dbean = new Document2(connection);
		try {
			dbean.load(new Integer(id));
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);	
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + id, e);
			return;
		}
				
		PageProcessor pgproc = new PageProcessor(); 
		String mode = SettingsRegistry.getInstance().getValue(StringDecoder.decode(""));
		
		StoredRecord blob = (StoredRecord)request.getSession().getAttribute("");
		if (blob!=null && blob.getDiffState()!=null){
			mode = blob.getDiffState().isHtmlMode() ? "" : "";
		}
		
		if (srhmode){
			mode = request.getParameter(StringDecoder.decode(""));
		}
		
		request.setAttribute("", "" + id);
		request.setAttribute(StringDecoder.decode(""), dbean.getTags());
		request.setAttribute(StringDecoder.decode(""), dbean.getSection());
		request.setAttribute(StringDecoder.decode(""), dbean.getTitle());
		request.setAttribute(StringDecoder.decode(""), dbean.getName());
		request.setAttribute(StringDecoder.decode(""), mode);	
		
		html = pgproc.render(connection, dbean, false, request, null);
		
		if (mode.equals("") && containsMarker(html)){
			mode = "";
			request.setAttribute(StringDecoder.decode(""), mode);				
		}

		if (mode.endsWith("")){
			html = FileUtils.escapeHtml(html);
		}
		request.setAttribute(StringDecoder.decode(""), html);
		request.setAttribute(StringDecoder.decode(""), siteId);

		TreeList treeList = new TreeList(connection);					
		request.setAttribute(StringDecoder.decode(""), treeList.getChildren(dbean.getParentId(), siteId));
	
		request.setAttribute(StringDecoder.decode(""), buildHistory(siteId, dbean));
		
		redirectTo(StringDecoder.decode(""));			
	}
	
	/**
	 * Instantiates an object to carry out database level insert of a record. 
	 * No sanity checks or validations are performed in this method. The content 
	 * is added after the document has been created. 
	 * @param conn			Database connection 
	 * @param email		Owner of the record, only stored when the server setting requires it 
	 * @param tags			Document tags
	 * @param section		Document section
	 * @param title			Document title
	 * @param content		Document content
	 * @param revision		Document revision
	 * @param name			Document short name
	 * @param parentId		Parent document
	 * @return Newly created document ID, or -1 if the insert failed
	 */
	public static int insertRecord (Connection conn, String email, String tags, String section, String title, 
		String content, String revision, String name, int parentId){
		
		Document2 dbean = new Document2(conn);
		dbean.setTags(tags);
		dbean.setTitle(title);
		dbean.setSection(section);
		dbean.setRevision(new Integer(revision));
		dbean.setName(name);
		dbean.setParentId(new Integer(parentId));
		
		if (ServerConfig.getInstance().isMultiUser()){
			if (email==null || email.length()==0){
				dbean.setOwner((String)null);
			}else{
				dbean.setOwner(email);
			}					
		}else{
			dbean.setOwner((String)null);
		}
		if (!dbean.insert()){
			return -1;
		}
		// The generated document ID is available from the bean after the insert

		int documentId = dbean.getId().intValue();				
		// Add content AFTER the document is created in the database
		PageProcessor pageProcessor = new PageProcessor(); 
		pageProcessor.addContent( documentId, content, email);
		return documentId;
	}	
	
	/**
	 * Returns the matched values of the given pattern in the given content. 
	 * @param content	Where to search
	 * @param pattern	Regex pattern to use
	 * @return List of matching names
	 */
	private List<String> collectNames(String content, String pattern){
		final List list = new ArrayList(10);
		final List al = new ArrayList(20);
		int noc = RegexUtils.findAll(content, pattern, al);
		MatchResult matchResult = null;
		for (int i=0; i < noc; i++) {
			matchResult = (MatchResult)al.get(i);
			try{
				list.add(matchResult.getGroup());
			} catch (NullPointerException  e) {
			}
		}
		return list;
	}
	
	/**
	 * Displays list of all records
	 * @param siteId	Site ID of the document
	 */
	private void showList(String siteId){
		TreeList treeList = new TreeList(connection);					
		request.setAttribute(StringDecoder.decode(""), treeList.getAll(siteId));
		request.setAttribute(StringDecoder.decode(""), buildHistory(siteId, (Document2)null));
			
		if (request.getParameter(StringDecoder.decode(""))!=null){
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		}

		String siteName = WebSiteManager.getInstance().getSiteName(siteId);
		request.setAttribute(StringDecoder.decode(""), siteName);
		request.setAttribute(StringDecoder.decode(""), siteId);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		redirectTo(StringDecoder.decode(""));		
	}
	
	/**
	 * Returns the lower cased and cleaned name, or null if the name does not qualify
	 * @param name
	 * @return
	 */
	private String sanitizeName(String name){
		if (name==null || name.isEmpty()){
			return null;
		}
		name = name.toLowerCase();
		if (name.indexOf(StringDecoder.decode("")) ==-1 && name.indexOf(StringDecoder.decode(""))==-1){
			return null;
		}
		name = RegexUtils.removeMatches(name, StringDecoder.decode(""));
		
		if (name.endsWith(StringDecoder.decode("")) 
			|| name.endsWith(StringDecoder.decode("")) 
			||  name.endsWith("")){
			return null;
		}
		return name; 
	}
	
	/**
	 * Returns true if findDuplicates reports nothing; otherwise the error page is shown
	 * @return
	 */
	private boolean validateNoDuplicates(){
		StringBuffer faultyroles = new StringBuffer();
		faultyroles.append(StringDecoder.decode(""));
		boolean result = findDuplicates(faultyroles);
		
		if (!result){
			request.setAttribute(StringDecoder.decode(""), 
					faultyroles.toString()+
					StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	
	/**
	 * Applies the pending changes held in the session, or stores the posted value 
	 * in the settings if there are no pending changes. 
	 */
	private void applyPendingChanges(){
		String cmt = null;
		cmt = request.getParameter(StringDecoder.decode(""));
		StoredRecord blob = (StoredRecord)request.getSession().getAttribute("");
		
		if (cmt!=null && blob!=null && blob.getDiffState()!=null){
			// >>> Push the changes back to the database		
			blob.getDiffState().applyChanges(cmt.equals("") ?true:false, connection, blob.getContext());
			return;
		}
		
		if (cmt!=null && !cmt.equals(StringDecoder.decode(""))){
			try{
				SettingsRegistry.getInstance().setValue(StringDecoder.decode(""), cmt);
			}catch (AppCheckedException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns true if the HTML contains the auto file marker.
	 * @param html
	 * @return
	 */
	private boolean containsMarker(String html){
		if (html==null){
			return false;
		}
		if (html.toLowerCase().indexOf(StringDecoder.decode(""))>=0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if currently  the number of documents in the database is less than MAX_ATTEMPTS.  
	 * @return
	 */
	private boolean canAddMore(){
		Snapshot snapshot = WebSiteManager.getInstance().getSnapshot(request);
		if (!snapshot.isPrivileged()){
			if (snapshot.getType().equals("") && snapshot.countDocuments(connection) >= MAX_ATTEMPTS){
				redirectTo(StringDecoder.decode(""));
				return false;
			}
		}
		return true;		
	}
	
	// Sends the requested file from the data directory
	private void showAttachment(){
		String recd = request.getParameter(StringDecoder.decode(""));
		
		if (recd==null || recd.length()==0){
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		String baseDir = ServerConfig.getInstance().getDataDirectory() + StringDecoder.decode("");
		String file = baseDir + recd;
		if (!isInsideFolder(baseDir, file)){
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		String tempDir = ServerConfig.getInstance().getDataDirectory() + StringDecoder.decode(""); 
		sendFile(StringDecoder.decode(""), file, tempDir); 			
	}
	
	// Returns true if the given path resolves to a location within the given folder
	private static boolean isInsideFolder(String folder, String path){
		try{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch (IOException e){
			return false;
		}
	}
	
	/**
	 * Returns the breadcrumb link of the given document and its parent.
	 * @return
	 */
	private String buildHistory(String siteId, Document2 doc){
		StringBuffer buffer = new StringBuffer();
		int parent = (doc == null ? 0 : doc.getId());
		String hstr = StringDecoder.decode("");
		
		if (parent > 0 && (doc = doc.getParent())!=null){
			hstr = StringDecoder.decode("") + doc.getId().toString() + StringDecoder.decode("") + doc.getLabel() + StringDecoder.decode("");
		}
		buffer.append(hstr);		
		appendRowsTo(siteId, buffer, parent, 1, true);
		return buffer.toString();		
	}
	
	/**
	 * Puts the posted values back into the request so the form can be shown again
	 */
	private void setPageAttributes( String tags, String docId, String section,
			String title, String uid, String name, String content, String siteId, Document2 doc2){
		request.setAttribute("", content);
		request.setAttribute(StringDecoder.decode(""), tags);
		request.setAttribute(StringDecoder.decode(""), title);
		request.setAttribute(StringDecoder.decode(""), section);
		request.setAttribute(StringDecoder.decode(""), docId);
		request.getSession().setAttribute("", uid);
		request.setAttribute(StringDecoder.decode(""), siteId);
		
		TreeList treeList = new TreeList(connection);					
		request.setAttribute(StringDecoder.decode(""), treeList.getChildren(Integer.parseInt(name), siteId));
		request.setAttribute(StringDecoder.decode(""), buildHistory(siteId, doc2));
	}	
	
	/**
	 * Creates a new record from the posted form. 
	 * @param siteId		Site ID of the document
	 */
	private void updateRecord(String siteId){
		String tags = request.getParameter(StringDecoder.decode(""));
		String section = request.getParameter(StringDecoder.decode(""));
		String title = request.getParameter(StringDecoder.decode(""));
		String content = request.getParameter(StringDecoder.decode(""));
		String rev = request.getParameter(StringDecoder.decode(""));
		String uid = request.getParameter(StringDecoder.decode(""));
		int parent = FileUtils.isNumeric(request.getParameter(StringDecoder.decode(""))) ? Integer.parseInt(request.getParameter(StringDecoder.decode(""))) : 0;
		
		if (!validateRequest(tags, uid, siteId, null)){
			return;
		}
		if (!validateNoDuplicates()){
			return;
		}

		// >>> Clean up HTML	
		if (request.getParameter(StringDecoder.decode("")).equals("")){
			HtmlCleaner htmlCleaner = new HtmlCleaner(); 
			content = HtmlFormatter.format(htmlCleaner.clean(content));
		}
		
		String name = uniqueName(uid, tags, siteId);
		
		int id = insertRecord (connection, siteId, tags, section, title, content, rev, name, parent);

		if (id > 0){
			request.setAttribute(StringDecoder.decode(""), "" + id);
			pageRenderer.forward(StringDecoder.decode(""), request, response);
			return;
		}else{
			request.setAttribute("", StringDecoder.decode(""));
			request.getSession().setAttribute("", content);
			request.setAttribute(StringDecoder.decode(""), siteId);			
		}		
	}
	
	/**
	 * Collects the names found in the posted content. Each qualifying name is appended to 
	 * faults; returns false if any was found. 
	 * @param faults	Receives the offending names, may be null
	 * @return
	 */
	private boolean findDuplicates(StringBuffer faults){
		Snapshot snapshot = WebSiteManager.getInstance().getSnapshot(request);
		if (snapshot.isPrivileged()){
			return true;
		}
		if (snapshot.getType().equals("")){
			String content = request.getParameter(StringDecoder.decode(""));
			List<String> names = collectNames(content, StringDecoder.decode(""));
			List<String> otherNames = collectNames(content, StringDecoder.decode(""));
			boolean result = true;
			for (int i=0; i < names.size(); i++){
				String name = sanitizeName(names.get(i));
				if (name != null){
					if (faults != null){
						faults.append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
					}
					result = false;
				}
			}
			for (int i=0; i < otherNames.size(); i++){
				String name = sanitizeName(otherNames.get(i));
				if (name != null){
					if (faults != null){
						faults.append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
					}
					result = false;
				}
			}
			return result;
		}
		return true;
	}
	
	/**
	 * Deletes a single record and its pages. 
	 * @return 1 on success, -2 if not found, -1 if not owned, -3 for an invalid ID, -4 on a database error
	 */
	private int attachRecord(PageProcessor pgproc, String siteId, String recordId){
		Document2 doc = new Document2(connection);
		try{
			if (!doc.load(new Integer(recordId))){
				return -2;
			}
			boolean allowed = true;
			if (ServerConfig.getInstance().isMultiUser() && !WebSiteManager.getInstance().isAdmin(request)){
				allowed = siteId.equals(doc.getOwner());
			}
			if (!allowed){
				return -1;
			}
			pgproc.deletePages(recordId, siteId);
			doc.delete();
			return 1;
		}catch (NumberFormatException e){
			return -3;
		}catch (SQLException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -4;
		}
	}
	
	/**
	 * Updates a document from the posted edit form. 
	 * @param siteId		Site ID of the document
	 */
	private void editRecord(String siteId){
		int id = 0;
		String docId = request.getParameter(StringDecoder.decode(""));
		try{
			id = Integer.parseInt(docId);
		} catch (NumberFormatException e){
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
			
		if (!validateNoDuplicates()){
			return;
		}
		String tags = request.getParameter(StringDecoder.decode(""));
		String section = request.getParameter(StringDecoder.decode(""));
		Document2 bean = new Document2(connection);
		
		try {
			if (!bean.load(new Integer(id))){
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
		} catch (SQLException e) {
			showLoginPage();
			return;
		} 
		if (!validateRequest(tags, section, siteId, bean)){
			return;
		}
		
		int parent = 0;
		try{
			parent = FileUtils.isNumeric(request.getParameter(StringDecoder.decode(""))) ? Integer.parseInt(request.getParameter(StringDecoder.decode(""))) : 0;
			bean.setTags(tags);
			if (!bean.getName().equals(section)){
				bean.setName(uniqueName(section, tags, siteId));
			}
			bean.setRevision(Integer.valueOf(Integer.parseInt(request.getParameter(StringDecoder.decode("")))));
			bean.setModified(new Timestamp(System.currentTimeMillis()));
			bean.setParentId(new Integer(parent));
			if (ServerConfig.getInstance().isMultiUser()){
				if (siteId == null || siteId.length()==0){
					bean.setOwner((String)null);
				}else{
					bean.setOwner(siteId);
				}			
			}else{
				bean.setOwner((String)null);
			}

			bean.update();			
			
			String content = request.getParameter(StringDecoder.decode(""));
			if (request.getParameter(StringDecoder.decode("")).equals("")){
				HtmlCleaner htmlCleaner = new HtmlCleaner(); 
				content = HtmlFormatter.format(htmlCleaner.clean(content));
			}

			PageProcessor pageProcessor = new PageProcessor(); 
			pageProcessor.addContent( id, content, siteId); 
			
			request.setAttribute(StringDecoder.decode(""), docId);						
			pageRenderer.forward(StringDecoder.decode(""), request, response);
			return;

		}catch (SQLException e){
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + id, e);								
		}			
		showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
	}	

	@Override
	public boolean process(){
		String cmd = request.getParameter(StringDecoder.decode(""));
		String siteId = WebSiteManager.getInstance().getSiteId(request);
		
		if (cmd==null){
			if (!canAddMore()){
				return true;
			}
			showList(siteId);
			return true;
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			updateRecord(siteId);
			applyPendingChanges();
			return true;
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			editRecord(siteId);			
			applyPendingChanges();
			return true;
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			showDetails(siteId, false);
			return true;			
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			showAttachment();			
			return true;
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			showDetails(siteId, true);
			return true;
		}
		
		if (cmd.equals(StringDecoder.decode(""))){
			deleteRange(siteId);
			return true;
		}
		
		showLoginPage();
		return true;
	}	
}
