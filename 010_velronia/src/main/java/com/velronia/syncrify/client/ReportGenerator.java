/*
 * Builds a backup report in a temporary file and then hands the file to a ClientCallbacks object.
 * generate writes a header template, then a block for each reported file from a depth-first walk
 * of either one target directory or every profile folder and plugin directory, and then a summary
 * template filled from the TransferStatistics counts. The callbacks supply the localized template
 * paths, a stop check, the label and count passed to the profile, and the final handling of the
 * file. One constructor takes the caller's callbacks; the other builds callbacks from a profile
 * name that post the report to the server.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ProtectedFiles;
import com.velronia.syncrify.util.TransferStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ReportGenerator {
	/**
	 * When null or missing, generate walks the profile's folders and plugins instead of this
	 * single directory.
	 */
	private File targetFile;
	private BackupProfile config;
	private String baseName;
	private boolean includeDeleted;
	private static final String EMPTY = "";

	/**
	 * When isEnabled returns true, writeTree and writeFileEntries return at once, which stops the
	 * walk.
	 */
	private ClientCallbacks callbacks;

	/**
	 * The writer is returned open, and the caller must close it; if the header resource is not
	 * found, nothing is written to it.
	 */
	private PrintWriter openReportWriter(File out) throws IOException {
		PrintWriter pw = new PrintWriter(out);

		// Write the initial portion
		InputStream is = this.getClass().getResourceAsStream(callbacks.resolvePath(unnamed.G.L("")));
		if (is != null ) {
			String content = FileUtil.readStream(is);

			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put(unnamed.G.L(""), FileUtil.currentTimestamp());
			content = FileUtil.substitute(content, hashtable, unnamed.G.L(""));
			pw.println(content);
		}
		return pw;
	}

	/**
	 * Stores the arguments as given without checking them.
	 */
	public ReportGenerator(BackupProfile config, File targetFile, String baseName, ClientCallbacks callbacks, boolean includeDeleted) {
		super();
		this.callbacks = callbacks;
		this.config = config;
		this.includeDeleted = includeDeleted;
		this.targetFile = targetFile;
		this.baseName = baseName;
	}

	/**
	 * Creates a generator for the given profile that sends the report to the server.
	 */
	public ReportGenerator(String profile) throws InvalidInputException {
		config = new BackupProfile(profile); 
		// An invalid profile throws before any server call is made.
		if (!config.isValid()) {
			throw new InvalidInputException(unnamed.G.L("") + profile + unnamed.G.L(""));
		}
		includeDeleted = true;

		// Set the callbacks
		final TransferStatus status = new ServerClient().fetchTransferStatus(config.getServerUrl(0, false), config.getUserName(), config.getPassword(), config.getProfileName());
		// The transfer status is fetched once at construction, so getLabel always reports that one
		// snapshot and falls back to a blank label if the fetch returned null.
		this.callbacks = new ClientCallbacks() {
			@Override
			public void handleFile(File file) {
				sendReport(file);
			}

			@Override
			public boolean isEnabled() {
				// Returning false means these callbacks never stop a walk.
				return false;
			}

			@Override
			public String getLabel() {
				if (status == null) {
					return "";
				}
				return status.statusText;
			}

			@Override
			public void setValue(String value) {
			}

			@Override
			public void setName(String name) {
			}

			@Override
			public int getCount() {
				// This zero is what writeFileEntries passes to listEntries.
				return 0;
			}

			@Override
			public java.lang.String resolvePath(String path) {
				// The resource path is localized again on each call.
				LocalizedResourceResolver resolver = new LocalizedResourceResolver();
				return resolver.localizeResource(path);
			};
		};

	}

	/**
	 * Reads the report, Base64-encodes it and marks it as attached; if reading fails, an error
	 * text is sent instead with attached false, so the server always gets a post.
	 */
	protected void sendReport(File reportingFile) {
		String servletResponse = null;
		boolean attached = false;
		String bm = unnamed.G.L("") + config.getProfileName() + unnamed.G.L("") + NetworkUtils.getLocalHostName();

		try {
			byte[] bytes = FileUtil.readFileBytes(reportingFile);
			servletResponse = new String(Base64Codec.encode(bytes));
			attached = true;

		} catch (FileNotFoundException e1) {
			servletResponse = unnamed.G.L("") + reportingFile;

		} catch (IOException e1) {
			servletResponse = unnamed.G.L("") + reportingFile + unnamed.G.L("") + e1.getMessage();			

		} catch (Throwable e1) {
			servletResponse = unnamed.G.L("") + reportingFile + unnamed.G.L("") + e1.getMessage();			

		}


		// The server's reply to this URL becomes the first argument of postReport.
		String response = new ServerClient().fetch(config.getServerUrl(-1, false), EMPTY);
		new ServerClient().postReport(response, config.getUserName(), config.getPassword(), unnamed.G.L(""), bm, servletResponse, true, attached);
	}

	/**
	 * Reports one directory without recursing: it lists the entries, skips subdirectories and
	 * protected files, counts each file's status in ts and writes one block per file that is
	 * counted.
	 */
	private void writeFileEntries(PrintWriter pw, TransferStatistics ts, BackupProfile config, File parent, String baseName2, boolean includeDeleted) throws VelroniaException, IOException {
		if (callbacks.isEnabled()) {
			return;
		}

		if (config.isSkipped(baseName2, parent, callbacks.getLabel())) {
			LoggingFW.log(10000, "", unnamed.G.L("") + parent.toString()); 
			return;
		}

		callbacks.setName(Localizer.getInstance().format(unnamed.G.L(""), parent.getAbsolutePath()));
		// We need list of all the files
		List<FileEntry> fileList = config.listEntries(baseName2, parent, callbacks.getCount());
		// A null listing is logged and recorded in ts, so it still appears in the summary.
		if (fileList == null) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			ts.addMessage(unnamed.G.L("") + parent.getAbsolutePath()); 
			return;
		}


		for (int i=0; i<fileList.size(); i++) {
			// We process only files and not directories. 
			if (!fileList.get(i).getFile().isDirectory()) {

				// A skipped file ends the whole directory, so the files listed after it are
				// neither counted nor written.
				if (config.isSkipped(baseName2, fileList.get(i).getFile(), callbacks.getLabel())) {
					LoggingFW.log(10000, "", unnamed.G.L("") + parent.toString()); 
					return;
				}

				// Make sure we don't add the protected files to the report
				if (!ProtectedFiles.isProtectedFile(fileList.get(i).getFile())) {
					// With includeDeleted, a status 6 file is counted as skipped but gets no
					// block; without it, the status 6 check below counts it and a block is still
					// written.
					if (includeDeleted && fileList.get(i).getStatus() == 6) {
						ts.incrementSkipped();

					} else {
						if (fileList.get(i).getStatus() == 1) {
							ts.incrementDeleted();
						}

						if (fileList.get(i).getStatus() == 4) {
							ts.incrementTotal();
						}

						if (fileList.get(i).getStatus() == 3) {
							ts.incrementIgnored();
						}

						if (fileList.get(i).getStatus() == 2) {
							ts.incrementConflicts();
						}

						if (fileList.get(i).getStatus() == 5) {
							ts.incrementUpdated();
						}

						if (fileList.get(i).getStatus() == 6) {
							ts.incrementSkipped();
						}

						// The path is passed through FileUtil.encodeString before it goes into the
						// report.
						String path = FileUtil.encodeString(fileList.get(i).getFile().getAbsolutePath(), null);
						pw.println(unnamed.G.L(""));
						pw.println(unnamed.G.L("") + path + unnamed.G.L(""));
						pw.println(unnamed.G.L("") + fileList.get(i).getStatusMessage() + unnamed.G.L(""));
						pw.println(unnamed.G.L("") + fileList.get(i).getSizeString() + unnamed.G.L(""));
						pw.println(unnamed.G.L("") + fileList.get(i).getBackedUpSizeString() + unnamed.G.L(""));
						pw.println(unnamed.G.L("") + fileList.get(i).getLastModifiedString() + unnamed.G.L(""));
						pw.println(unnamed.G.L("") + fileList.get(i).getBackedUpTimeString() + unnamed.G.L(""));
						pw.println(unnamed.G.L(""));
					}
				}
			}
		}
	}

	// File target may be null
	public void generate() throws IOException {
		File reportingFile = null;
		// The report always goes to this temporary file; targetFile is only the root to walk.
		File targetFile2 = TempFileManager.getInstance().createTempFile(unnamed.G.L(""), true, unnamed.G.L(""));
		PrintWriter pw = openReportWriter(targetFile2);
		TransferStatistics ts = new TransferStatistics();
		// A single existing target is walked with the baseName given to the constructor.
		if (targetFile != null && targetFile.exists()) {
			try {
				writeTree(pw, ts, config, targetFile, baseName, includeDeleted);
			} catch (VelroniaException m) {
				// Errors become summary messages, so the summary is still written and the file is
				// still handed over, but the rest of the walk is abandoned.
				ts.addMessage(m.getMessage());
			} catch (IOException ioe) {
				if (ioe instanceof UnknownHostException) {
					ts.addMessage(ioe.getMessage() + unnamed.G.L(""));
				} else {
					ts.addMessage(ioe.getMessage());					
				}
			}

		} else {
			// go through the list
			try {
				for (Iterator<BackupFolder> iter = config.getFolders().iterator(); iter.hasNext();) {
					BackupFolder bf = iter.next();
					// Excluded folders are not reported; each folder's own root path serves as its
					// base name.
					if (config.isExcluded(bf)) {
						continue;
					}
					File rootF = new File(bf.getRootPath());
					writeTree(pw, ts, config, rootF, rootF.getAbsolutePath(), includeDeleted);
				}

				for (Iterator<BackupPlugin> iter = config.getPlugins().iterator(); iter.hasNext();) {
					BackupPlugin plugin = iter.next();
					File localDir = plugin.getLocalDirectory();
					BackupFolder bf = plugin.getBackupFolder();
					// The plugin's folder is added to the profile only while its directory is
					// walked, so the profile's lookups can see it during that walk.
					if (bf != null && localDir != null) {
						// Add this to the list of folders being processed
						config.getFolders().add(bf);
						writeTree(pw, ts, config, localDir, localDir.getAbsolutePath(), includeDeleted);
						// Remove the item again
						config.getFolders().remove(bf);
					}
				}

			} catch (VelroniaException m) {
				ts.addMessage(m.getMessage());
			} catch (IOException ioe) {
				if (ioe instanceof UnknownHostException) {
					ts.addMessage(ioe.getMessage() + unnamed.G.L(""));
				} else {
					ts.addMessage(ioe.getMessage());					
				}
			}
		}

		// The summary is written and the writer closed before handleFile, so the handler receives
		// a complete file.
		writeSummary(pw, ts);
		pw.close();
		reportingFile = targetFile2;

		callbacks.handleFile(reportingFile);
	}

	/**
	 * Fills the closing template with counts formatted by nf; when there are no messages, that
	 * slot gets a single space.
	 */
	private void writeSummary(PrintWriter pw, TransferStatistics ts) throws IOException {
		// Write the closing portion
		InputStream is = this.getClass().getResourceAsStream(callbacks.resolvePath(unnamed.G.L("")));
		NumberFormat nf = new DecimalFormat(unnamed.G.L(""));
		if (is != null ) {
			String content = FileUtil.readStream(is);

			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put(unnamed.G.L(""), nf.format(ts.getDeleted()));
			hashtable.put(unnamed.G.L(""), nf.format(ts.getConflicts()));
			hashtable.put(unnamed.G.L(""), nf.format(ts.getTotal()));
			hashtable.put(unnamed.G.L(""), nf.format(ts.getSkipped()));
			hashtable.put(unnamed.G.L(""), nf.format(ts.getCopied()));
			hashtable.put(unnamed.G.L(""), nf.format(ts.getCountSum()));

			if (ts.getMessages() != null && ts.getMessages().length() > 0) {
				hashtable.put(unnamed.G.L(""), unnamed.G.L("") + ts.getMessages() + unnamed.G.L("")); 
			} else {
				hashtable.put(unnamed.G.L(""), " ");
			}

			content = FileUtil.substitute(content, hashtable, unnamed.G.L(""));
			pw.println(content);
		}
	}

	/**
	 * Walks depth-first: the entries of parent come first, then each subdirectory in listFiles
	 * order, with baseName passed down unchanged.
	 */
	private void writeTree(PrintWriter pw, TransferStatistics ts, BackupProfile config, File parent, String baseName, boolean includeDeleted) throws VelroniaException, IOException {
		if (callbacks.isEnabled()) {
			return;
		}

		// Write the entries of this directory
		writeFileEntries(pw, ts, config, parent, baseName, includeDeleted);

		// We need to traverse into the sub directories now
		File[] files = parent.listFiles();
		// listFiles returns null when parent is not a readable directory; that is recorded as a
		// message rather than thrown.
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory()) {
					writeTree(pw, ts, config, files[i], baseName, includeDeleted);
				}				
			}
		} else {
			ts.addMessage(unnamed.G.L("") + parent.getAbsolutePath()); 
			return;			
		}

	}
}
