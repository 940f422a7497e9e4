/*
 * Accepts multipart uploads of zipped web templates, extracts each archive into a repository
 * folder under the data folder, checks the extracted files and registers the template when no
 * check failed. handle routes the request: with no action parameter it shows the upload form, and
 * otherwise it may call uploadTemplate. uploadTemplate writes each file item to disk and calls
 * extractZippedFile, which verifies that every zip entry resolves inside the target, extracts the
 * archive, logs the file and thumbnail checks, loads the TemplateFolder and mails a notification.
 * Each step appends an UploadLog to a shared list, whose failed entries are counted and whose
 * entries make up the final message page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.DiskFileUpload;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.FileInfo;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.template.TemplateVariable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.StringDecoder;

public class UploadWebTemplate extends FileUpload {

	/**
	 * A single check result of an upload: a message, a detail shown on failure and the outcome.
	 */
	class UploadLog {
		String message;
		String detail;
		/**
		 * A false value makes toDisplayString append the detail, and makes uploadTemplate count
		 * the entry as a failure.
		 */
		boolean success;

		UploadLog (String objMsg, String det, boolean isSuccess) {
			message = objMsg;
			detail = det;
			success = isSuccess;
		}
		/**
		 * Builds one display line from a prefix chosen by the outcome and the message, adds the
		 * wrapped detail for failures only, then a closing piece.
		 */
		String toDisplayString () {
			StringBuffer out = new StringBuffer ();
			out.append (success ? StringDecoder.d("") : StringDecoder.d(""));
			out.append (message);
			if (!success) {
				out.append (StringDecoder.d(""));
				out.append (detail);
				out.append (StringDecoder.d(""));
			}
			out.append (StringDecoder.d(""));
			return out.toString ();
		}
	}
	
	// Logs which expected files exist in the extracted template and whether the thumbnail is 160x120
	private void logTemplateChecks (String zFile, List<UploadLog> logs, FileInfo act, List<String> files) {
		// Each check looks up a path built from zFile, which callers pass as the extraction
		// folder, in the list filled during extraction; a missing path adds a failed log.
		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile + "" + StringDecoder.d(""))) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		if (files.contains (zFile+"")) logs.add (new UploadLog (StringDecoder.d(""), "", true));
		else logs.add (new UploadLog (StringDecoder.d(""), "", false));

		// act is the thumbnail FileInfo picked during extraction; a null act logs a failure, and a
		// size other than 160x120 puts the actual width and height into the message.
		if (act != null) {
			if (act.getWidth () == 160 && act.getHeight () == 120) logs.add (new UploadLog (StringDecoder.d(""), "", true));
			else logs.add (new UploadLog (StringDecoder.d("") + act.getWidth () + StringDecoder.d("") + act.getHeight() + StringDecoder.d(""), "", true));
		} else logs.add (new UploadLog (StringDecoder.d(""), "", false));
	}

	@Override
	public boolean handle () {

		// With no action parameter the form is dispatched and true is returned; any action returns
		// false, and only the matching action value runs uploadTemplate.
		String action = request.getParameter (StringDecoder.d(""));
		if (action == null) {
			request.setAttribute (StringDecoder.d(""), StringDecoder.d(""));
			request.setAttribute (StringDecoder.d(""), StringDecoder.d(""));
			dispatchToJsp (StringDecoder.d(""));
			return true;
		}

		if (action.equals (StringDecoder.d(""))) uploadTemplate ();
		return false;
	}

	/**
	 * Resolves each entry name against the canonical target folder and rejects the archive if any
	 * result falls outside it; for example an entry named ../x under /data/up resolves to /data/x,
	 * which does not start with /data/up, so false is returned.
	 */
	private boolean entriesStayInside (String zFileName, String drTarget) throws IOException {
		File base = new File (drTarget).getCanonicalFile ();
		// try-with-resources closes the ZipFile even when the loop returns early.
		try (ZipFile zip = new ZipFile (zFileName)) {
			Enumeration<? extends ZipEntry> en = zip.entries ();
			while (en.hasMoreElements ()) {
				File target = new File (base, en.nextElement ().getName ()).getCanonicalFile ();
				if (!target.toPath ().startsWith (base.toPath ())) return false;
			}
		}
		return true;
	}

	protected boolean extractZippedFile (String zFileName, String drTarget, List<UploadLog> logs, TemplateFolder content) {
		FileInfo act = null;
		try {
			List<String> files = new ArrayList<> (10);
			// The check runs before extraction, so nothing is written when any entry would land
			// outside drTarget.
			if (!entriesStayInside (zFileName, drTarget)) {
				LoggingFW.log (40000, this, "Zip entry outside of " + drTarget + " in " + zFileName);
				return false;
			}
			ZipUtils.extractByNameCollect(zFileName, drTarget, null, files);
			{	// Validating the extracted template files -------------------------------------
				// Builds a FileInfo for each path whose lowercase form ends with the given suffix,
				// and keeps as act the one whose file name matches, for the size check.
				for (int i = 0; i < files.size (); i++) {
					if (files.get (i).toLowerCase ().endsWith(StringDecoder.d(""))) {
						File f = new File (files.get (i));
						FileInfo info = new FileInfo (f.getAbsolutePath());
						info.setLabel (drTarget + f.getName());
						if (f.getName().equals("")) act = info;
					}
				}
				logTemplateChecks (drTarget, logs, act, files);
				// Loading from the extraction folder fills content; only a loaded template
				// produces the variable listing and the notification, while a failed load adds a
				// failed log with the loader's error message.
				content.loadTemplate (new File(drTarget), false);
				if (content.isLoaded()) {
					List<TemplateVariable> lst = content.getVariables ();
					StringBuffer m = new StringBuffer ();
					// The listing starts with the variable count, then adds the name, label, type
					// and default value of each variable.
					m.append (StringDecoder.d("")+lst.size() + StringDecoder.d(""));
					for (int i = 0; i < lst.size(); i++) {
						m.append (StringDecoder.d(""));
						m.append (lst.get(i).getName()+ StringDecoder.d("")+lst.get(i).getLabel());
						m.append (StringDecoder.d("")+lst.get(i).getType()+ StringDecoder.d("")+lst.get(i).getDefaultValue());
						m.append (StringDecoder.d(""));
					}
					m.append (StringDecoder.d(""));
					logs.add (new UploadLog(m.toString(), content.getErrorMessage(), true));
					sendNotificationEmail (zFileName, content);
				} else {
					logs.add (new UploadLog (StringDecoder.d(""), content.getErrorMessage(), false));
				}
			}
			// The uploaded archive is deleted whether or not the template loaded, and true is
			// returned in both cases, so load failures reach the caller only through the logs.
			File f = new File (zFileName);
			f.delete ();
			return true;
		} catch (VelroniaException se) {
			LoggingFW.log (40000, this, se.getMessage(), se);
			return false;
		} catch (IOException ioe) {
			LoggingFW.log (40000, this, ioe.getMessage(), ioe);
			return false;
		}
	}
	/** 
	 * Sends a notification email with the uploaded file attached, only if the template was loaded.
	 * @param zFileName
	 * @param content
	 */
	protected void sendNotificationEmail (String zFileName, TemplateFolder content) {
		if (!content.isLoaded()) return;
		
		String subject = StringDecoder.d("") + worker.getUserName();
		String msg = StringDecoder.d("")+worker.getUserName() + StringDecoder.d("") + StringDecoder.d("") + content.getTemplateName() + "\r\n" + StringDecoder.d("") + content.getMainCategory() + "\r\n" + StringDecoder.d("") + content.getSubCategory() + "\r\n" ;
		Mailer mailer = getMailer ();
		List<String> attachments = new ArrayList<>(10);
		attachments.add (zFileName);
		attachments.add (content.getFolder().getName() + FileUtils.FILE_SEPARATOR + "");
		
		// A mail failure is only logged, so it does not stop the upload from finishing.
		try {
			mailer.setFromAddress(StringDecoder.d(""));
			mailer.setFromName(StringDecoder.d(""));
			mailer.sendMail("", "", "", subject, msg, false, attachments);
		} catch (VelroniaException se) {
			LoggingFW.log (40000, this, se.getMessage(), se);
		}
	}

	protected void uploadTemplate () {
		List<UploadLog> logs = new ArrayList<>(20);
		String allMessages = "";

		// This folder serves as the upload repository and as the extraction target, and it is
		// deleted after each processed file.
		String drRepository = StaticConfig.getInstance().getDataFolder() + StringDecoder.d("");
		File tmpFile = new File (drRepository);
		if (!tmpFile.exists()) tmpFile.mkdir();

		DiskFileUpload upload = new DiskFileUpload ();
		// The size limit is just under Integer.MAX_VALUE, with a threshold of 500000 bytes for the
		// repository path.
		upload.setSizeMax(Integer.MAX_VALUE -1L);
		upload.setSizeThreshold(500000);
		upload.setRepositoryPath(drRepository);

		TemplateFolder content = new TemplateFolder ();
		// Joins the user name with the next value of a persistent counter, so successive uploads
		// by one user get distinct folder names.
		String unzipDestination = worker.getUserName() + "" + PersistentCounter.getDefaultInstance().increment(StringDecoder.d(""));
		List<FileItem> lstUpload;
		// The count covers all items of the request and decides at the end whether content is
		// registered.
		int failureCount = 0;
		try {
			lstUpload = upload.parseRequest(request);
			for (int i = 0; i < lstUpload.size (); i++) {
				FileItem fitem = lstUpload.get (i);
				if (fitem == null) continue;
				try {
					// Only non-empty file parts are handled; form fields and zero-size items are
					// skipped.
					if (!fitem.isFormField ()
							&& fitem.getSize () > 0) {
						// Only the last name component of the client-supplied name is kept, so the
						// archive is written directly inside the repository folder.
						File uploadedFile = new File(fitem.getName());
						String filePath = drRepository + uploadedFile.getName();
						File alternateFileName = new File (filePath);
						fitem.write (alternateFileName);
						logs.add(new UploadLog (filePath+StringDecoder.d(""), "", true));
						
						if (!extractZippedFile (filePath, drRepository, logs, content)) {
							LoggingFW.log (40000, this, StringDecoder.d(""));
							logs.add(new UploadLog (StringDecoder.d("") + filePath, StringDecoder.d(""), false));
							failureCount ++;
						}
						
						StringBuffer msg = new StringBuffer ();
						msg.append (StringDecoder.d("")+fitem.getName()+StringDecoder.d(""));
						// Adds one for every failed log in the whole list, which includes logs
						// from earlier items, on top of the one added above when extraction
						// returned false.
						for (int idx=0; idx<logs.size(); idx++) {
							if (!logs.get (idx).success) failureCount++;
							msg.append (logs.get (idx).toDisplayString ()).append ("\r\n");
						}
						
						// The copy must come before the repository is deleted below; it is the
						// only lasting result of the extraction.
						if (failureCount == 0) {	// Save the extracted files if everything checks out
							String newZipRepository = "" + FileUtils.FILE_SEPARATOR + unzipDestination;
							File startFile = new File (drRepository);
							File destFile = new File (newZipRepository);
								FileUtils.copyFolder(startFile, destFile, null, true);
						}
						// Removing the shared folder clears this item's extracted files before the
						// next item is extracted.
						if (!FileUtils.deleteFolder(new File(drRepository))) {
							LoggingFW.log (40000, this, StringDecoder.d(""));
						}
						
						msg.append (StringDecoder.d("")+logs.size() + StringDecoder.d("") + failureCount + StringDecoder.d(""));
						allMessages += msg.toString ();
					}
				} catch (Exception e) {
					LoggingFW.log (40000, this, StringDecoder.d("") + e.getMessage());
					logs.add(new UploadLog (StringDecoder.d(""), e.getMessage(), false));
					// continue for other files
				}
			} // outer for loop
		} catch (FileUploadException fue) {
			displayError (StringDecoder.d(""), StringDecoder.d("") + fue.getMessage());
			return;
		}
		
		// content holds the last template loaded; its folder is pointed at the saved copy before
		// it is registered.
		if (failureCount == 0) {
			content.setFolder(new File ("" + FileUtils.FILE_SEPARATOR + unzipDestination));
			TemplateRegistry.getInstance().add (content);
			allMessages += StringDecoder.d("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.d("") + unzipDestination + StringDecoder.d("");
		}
		
		// The collected messages are shown through displayError on success as well as on failure.
		displayError (StringDecoder.d(""), allMessages );
	}
}
