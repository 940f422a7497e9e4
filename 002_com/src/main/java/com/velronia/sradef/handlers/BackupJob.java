/*
 * Handles a request that uploads zip archives, unpacks each one into a working directory under the
 * server home, and reports a list of pass or fail entries as a message. process reads an action
 * parameter and runs runBackup for only one value of it. runBackup gathers the uploaded items,
 * moves each into the working directory and passes it to processDirectory. processDirectory checks
 * the archive's entry paths, extracts it, adds the file checks from addStatusEntries, loads a
 * Template from the folder and mails it through sendReport. When no failure was counted, the
 * folder is copied to a numbered backup location and the Template is registered.
 */
package com.velronia.sradef.handlers;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.common.upload.CacheException;
import com.velronia.common.upload.CacheItem;
import com.velronia.common.upload.FileCollector;
import com.velronia.util.FileUtils;
import com.velronia.util.PersistentCounterCache;
import com.velronia.util.ZipArchive;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.site.FileInfo;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BackupJob extends FileDownloadHandler {
	@Override
	public boolean process() {

		// Without the action parameter, two request attributes are set and the handler redirects
		// and returns true; an unmatched action falls through and returns false.
		String action  = request.getParameter(unnamed.b.g(""));
		if (action == null){
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			
			redirectTo(unnamed.b.g(""));
			return true;
		}
		
		if (action.equals(unnamed.b.g("")))
			runBackup();

		return false;
	}
		
	/**
	 * This method should return true if everything went ok; false otherwise 
	 * 
	 * @param file
	 * @param directory
	 * @param entries
	 * @param templReg
	 * @return
	 */
	protected boolean processDirectory(String file,  String directory, List<Entry> entries, Template  templReg){
		
		// fileNames is filled by extractEntries with the extracted paths; fileInfo stays null
		// unless a matching entry is found, and addStatusEntries then records a failure for it.
		List fileNames = null;
		FileInfo fileInfo = null;
		
		try {
			fileNames = new ArrayList(10);
			// The archive is rejected before anything is extracted if any entry would land outside
			// directory, and false makes runBackup record a failure.
			if (!entriesStayInside(file, directory))
				return false;
			ZipArchive.extractEntries(file, directory, null, fileNames);
			for (int i = 0 ; i < fileNames.size(); i++){

				// Add meta info
				String fileName = ((String)fileNames.get(i)).toLowerCase();
				// The name is lower-cased only for the suffix test, so case in the extension does
				// not matter; the original path is still used to build the File.
				if (fileName.endsWith(unnamed.b.g(""))){
					File file1 = new File((String)fileNames.get(i));
					FileInfo fileInfo1 = new FileInfo(file1.getAbsolutePath());
					fileInfo1.setTitle(directory + file1.getName());
					
					// Only an entry with a matching plain file name becomes fileInfo; if several
					// match, the last one wins.
					if (file1.getName().equals(""))
						fileInfo = fileInfo1;				
				}
			}
			
			// File checks are added before the template is loaded, so they come first in the
			// report.
			addStatusEntries(directory, entries, fileInfo, fileNames);
		
			// Load the metadata
			templReg.loadFromFolder(new File(directory), false);
			
			// Describe the template variables if the template was loaded
			if (templReg.isLoaded()){
				
				// Add the status entry
				List<TemplateEntry> templEntries = templReg.getVariables();
				StringBuffer description = new StringBuffer();
				// The header carries the variable count; for three variables, three lines follow,
				// each with type, name, fallback and alt.
				description.append(unnamed.b.g("") + templEntries.size() + unnamed.b.g(""));
				for (int i = 0; i < templEntries.size(); i++){
					description.append(unnamed.b.g(""));
					description.append(templEntries.get(i).getType()).append(unnamed.b.g("")).append(templEntries.get(i).getName());
					description.append(unnamed.b.g("")).append(templEntries.get(i).getFallback()).append(unnamed.b.g("")).append(templEntries.get(i).getAlt());
					description.append(unnamed.b.g(""));
				}
					
				description.append(unnamed.b.g(""));
				
				// The entry is marked successful yet still carries getLastError as its reason, and
				// the report mail is sent only on this branch.
				entries.add(new Entry(this, description.toString(), templReg.getLastError(), true));
				sendReport(file, templReg);
				
			}else
				entries.add(new Entry(this, unnamed.b.g(""), templReg.getLastError(), false));
			
			// The uploaded archive is deleted only when no exception ended processing; on
			// ErrorCodeException or IOException the method returns false and the file stays.
			File file1 = new File(file);
			file1.delete();
			
			
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both the base and each entry target are canonicalized, so ".." segments are resolved before
	 * the check. Path.startsWith compares whole path elements, so a target "/a/bc" under a base
	 * "/a/b" fails the check. An archive with no entries passes.
	 */
	private static boolean entriesStayInside(String zipFile, String directory) throws IOException {
		File base = new File(directory).getCanonicalFile();
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> en = zip.entries();
			while (en.hasMoreElements()) {
				File target = new File(base, en.nextElement().getName()).getCanonicalFile();
				if (!target.toPath().startsWith(base.toPath()))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Sends a notification email with the uploaded archive attached
	 * 
	 * @param ziFil
	 * @param templReg
	 */
	protected void sendReport(String ziFil, Template templReg){
		// Nothing is sent unless the template was loaded.
		if (!templReg.isLoaded())
			return;
		
		String subject = unnamed.b.g("") + pageRenderer.getPath();
		StringBuffer body = new StringBuffer();
		
		// Body lines end with "\r\n"; the subject and the first line both include the renderer
		// path.
		body.append(unnamed.b.g("") + pageRenderer.getPath() + unnamed.b.g(""));
		body.append(unnamed.b.g("") + templReg.getTemplateName() + "\r\n");
		body.append(unnamed.b.g("") + templReg.getMainCategory() + "\r\n");
		body.append(unnamed.b.g("") + templReg.getSubCategory() + "\r\n");

		ContentTypeParser cT = loadMailConfig();
	
		// Two attachments are sent: the uploaded archive and a path built from the template
		// folder's name.
		List<String> attachments = new ArrayList(10); 
		attachments.add(ziFil);
		attachments.add(templReg.getFolder().getName() + FileUtils.SEPARATOR + "");
		
		// A send failure is only logged, and the caller is not told.
		try {
			cT.setSenderAddress(unnamed.b.g(""));
			cT.sendMessageTo(unnamed.b.g(""), "", "", subject, body.toString(), false, attachments);
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	/**
	 * Always appends eight entries: seven presence checks of paths built from directory against
	 * fileNames, then one for the meta image. Each check adds either a success or a failure entry,
	 * so every item appears in the report.
	 */
	private void addStatusEntries(String directory, List<Entry> entries, FileInfo metaInfo, List<String> fileNames) {
		
		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""), "",  true));
		else
			entries.add(new Entry(this, unnamed.b.g(""), "",  false));			
				
		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""), "",  true));
		else
			entries.add(new Entry(this, unnamed.b.g(""), "",  false));			
				
		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""), "",  true));				
		else
			entries.add(new Entry(this, unnamed.b.g(""), "",  false));				

		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""),  "",  true));				
		else
			entries.add(new Entry(this, unnamed.b.g(""),  "",  false));				

		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""),"",  true));	
		else 
			entries.add(new Entry(this, unnamed.b.g(""),"",  false));	

		if (fileNames.contains(directory + "" + unnamed.b.g("")))
			entries.add(new Entry(this, unnamed.b.g(""),"",  true)); 
		else
			entries.add(new Entry(this, unnamed.b.g(""),"",  false)); 

		if (fileNames.contains(directory + ""))
			entries.add(new Entry(this, unnamed.b.g(""), "",  true));				
		else
			entries.add(new Entry(this, unnamed.b.g(""), "",  false));				

		// A missing metaInfo is the only failure here. Exactly 160 by 120 gives one message; any
		// other size, such as 320 by 240, is still a success but is reported with its width and
		// height.
		if (metaInfo != null){
			if ((metaInfo.getWidth() == 160) && (metaInfo.getHeight() == 120))
				entries.add(new Entry(this, unnamed.b.g(""), "",  true));
			else
				entries.add(new Entry(this, unnamed.b.g("") + metaInfo.getWidth() + unnamed.b.g("") + metaInfo.getHeight() + unnamed.b.g(""), "",  true));
		}else
			entries.add(new Entry(this, unnamed.b.g(""), "",  false));
	}
	
	protected void runBackup(){
		// entries and fileCounter are shared by all uploaded items and are not reset between them.
		List<Entry> entries = new ArrayList(20); 
		String text = "";
		
		// Create the working directory if it does not exist
		String targetDir = ServerConfig.getInstance().getHomeDirectory() + unnamed.b.g("");
		File targetFolder = new File(targetDir);
		if (!targetFolder.exists())
			targetFolder.mkdir();
		
		// Collect the files
		FileCollector col = new FileCollector();
		// The limits allow files of just under Integer.MAX_VALUE bytes and up to 500000 files.
		col.setMaxFileSize(Integer.MAX_VALUE - 1);
		col.setMaxFileCount(500000);
		col.setDirectory(targetDir);
		Template tempReg = new Template();
		
		// The persistent counter is incremented on every run, so successive backups get distinct
		// names.
		String backupFileName = pageRenderer.getPath() + "" + PersistentCounterCache.getInstance().increment(unnamed.b.g(""));
		int fileCounter = 0;
		
		try {
			List   collectedEntries = col.collect(request);

			// Loop through the files
			CacheItem c = null;
			for (int i = 0; i < collectedEntries.size(); i++) {
				c = (CacheItem) collectedEntries.get(i);

				// Make sure the uploaded entry is something we can use
				if (c == null)
					continue;

				try {
					// Skip deleted or empty entries
					if (c.isDeleted() || c.getSize() <= 0)
						continue;

					// Move the uploaded file into the working directory
					File f = new File(c.getPath());
					String targetFile = targetDir + f.getName();
					c.moveTo(new File(targetFile));
					entries.add(new Entry(this, targetFile + unnamed.b.g(""), "", true));

					// Record a failure if the archive could not be processed
					if (!processDirectory(targetFile, targetDir, entries, tempReg)){
						LoggingFW.log(40000, this, unnamed.b.g(""));
						entries.add(new Entry(this, unnamed.b.g("") + targetFile, unnamed.b.g(""),  false));
						fileCounter++;
					}
					
					StringBuffer desc2 = new StringBuffer();
					desc2.append(unnamed.b.g("") + c.getPath() + unnamed.b.g(""));
					
					// Every failed entry in the whole list adds one to fileCounter, including the
					// one just added above, so a single processDirectory failure raises it by at
					// least two.
					for (int j = 0; j < entries.size(); j++){
						if (!entries.get(j).success)
							fileCounter++;
						String line = entries.get(j).format();
						desc2.append(line).append("\r\n");
					}
					
					// Copy the working directory to the backup location only if nothing failed
					if(fileCounter == 0){  
						String backupTargetDir = "" + FileUtils.SEPARATOR + backupFileName;
						FileUtils.copyDirectory(new File(targetDir), new File(backupTargetDir), null, true);
					}
					
					// Delete temp dirs
					if (!FileUtils.deleteDirectory(new File(targetDir)))
						LoggingFW.log(40000, this, unnamed.b.g(""));
					
					
					desc2.append(unnamed.b.g("") + entries.size() + unnamed.b.g("") + fileCounter + unnamed.b.g(""));
					text += desc2.toString();
				}  catch (Exception e) {
					LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage());
					entries.add(new Entry(this, unnamed.b.g(""), e.getMessage(), false));
					continue;
				}
			}
		}
		
		// Inform if something unexpected happened while accessing the cache
		catch (CacheException e) {
			// A CacheException from collecting the upload stops the whole run with a message, so
			// no template is registered.
			showMessage(unnamed.b.g(""), unnamed.b.g("") + e.getMessage());
			return;
		}
		
		// After all items, a run with no failures points the template at the backup folder,
		// registers it, and adds the last version and the backup name to the text.
		if (fileCounter == 0){

			tempReg.setFolder(new File("" + FileUtils.SEPARATOR + backupFileName));
			TemplateRegistry.getInstance().add(tempReg);
			text += unnamed.b.g("") + ServerConfig.getInstance().getLastVersion() 
					+ unnamed.b.g("") + backupFileName + 
					unnamed.b.g("");
		}
		
		showMessage(unnamed.b.g(""), text.toString());

	}
	

}
