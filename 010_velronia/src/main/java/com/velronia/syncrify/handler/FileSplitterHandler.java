package com.velronia.syncrify.handler;

import com.velronia.commons.listener.DownloadListener;
import com.velronia.commons.listener.ProgressListener;
import com.velronia.commons.synamerge.FileSplitter;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.util.StatusRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

/*
 * Splits files into parts and joins parts back into a single file on request.
 */
public class FileSplitterHandler extends PageHandler {

	/**
	 * Joins the parts of a file back into a single file
	 *
	 * @param fileAbsPath
	 *            The master file
	 * @param jobId
	 *            Unique job identifier
	 * @param partFileExtension
	 *            File extension of the parts
	 */
	private void mergeFile(File fileAbsPath, int jobId, String partFileExtension) {
		String fileModified = request.getParameter("");

		FileSplitter splitter = new FileSplitter(null);
		try {
			final SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(jobId);

			DownloadListener listener = new DownloadListener() {
				long lastRegistered = System.currentTimeMillis();

				@Override
				public void updateDownloadStatus(long downloaded, long fileSize) {
					if (task == null || lastRegistered >= System.currentTimeMillis() - 30000L) {
						return;
					}
					task.setDetailsWithPrefix(StringDecoder.decode(""), fileAbsPath.getAbsolutePath());
					JobRegistry.getInstance().touchJob(jobId);
					lastRegistered = System.currentTimeMillis();
				}
			};
			splitter.joinParts(fileAbsPath.getAbsolutePath(), partFileExtension, null, true, listener);

			// Set last modification time back to normal.
			fileAbsPath.setLastModified(Long.parseLong(fileModified) - JobRegistry.getInstance().getJobValue(jobId));

			// Clean up
			deletePreviousParts(fileAbsPath, partFileExtension);
			displayText(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayText(StringDecoder.decode(""));
		}
	}

	/**
	 * Displays the split status of a file
	 *
	 * @param fileAbsPath
	 *            The master file
	 * @param repositoryDirName
	 *            Folder that is being synced
	 * @param jobId
	 *            Unique job identifier
	 */
	private void getSplitStatus(File fileAbsPath, String repositoryDirName, String jobId) {
		int status = StatusRegistry.getInstance().getResult(fileAbsPath.getAbsolutePath(), repositoryDirName, Integer.parseInt(jobId));
		if (status == -1) {
			displayText(StringDecoder.decode(""));
		} else if (status == -2) {
			displayText(StringDecoder.decode(""));
		} else {
			displayText(new StringBuilder(StringDecoder.decode("")).append(status).toString());
		}
	}

	/**
	 * Verifies the request and user, then reports the split status, merges the parts or starts splitting the file
	 */
	@Override
	public boolean handle() {
		String fileName = request.getParameter(StringDecoder.decode(""));
		String repositoryName = request.getParameter(StringDecoder.decode(""));
		String relDirName = request.getParameter(StringDecoder.decode(""));
		String userId = request.getParameter("uid");
		String password = request.getParameter("");
		String jobId = request.getParameter(StringDecoder.decode(""));
		String fileSize = request.getParameter(StringDecoder.decode(""));
		String action = request.getParameter(StringDecoder.decode(""));
		String partNumber = request.getParameter(StringDecoder.decode(""));
		String extesionOfSplitFile = request.getParameter(StringDecoder.decode(""));

		// Verify if request count is excessive
		if (RequestTracker.getInstance().tryHandle(request, userId, password)) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).toString());
			displayText(StringDecoder.decode(""));
			return true;
		}

		// The file and folder names may be sent Base64 encoded
		if (request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode(""))) {
			try {
				fileName = new String(Base64Codec.decode(fileName.toCharArray()), "");
				relDirName = new String(Base64Codec.decode(relDirName.toCharArray()), "");
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		// Verify if authorized user
		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, password);

		if (holder == null) {
			displayText(StringDecoder.decode(""));
			RequestTracker.getInstance().onRequest(request, userId, password, false);
			return true;
		} else {
			// Valid user
			File fileAbsPath = null;
			File parent = null;
			File baseFolder = null;
			if ((parent = SettingsStore.getInstance().getOrCreateFolder(userId, repositoryName)) != null) {
				baseFolder = parent;
				fileAbsPath = new File(parent, new StringBuilder(String.valueOf(relDirName)).append(FileUtil.SEPARATOR).append(fileName).toString());
			} else {
				baseFolder = new File(holder.getFullRepositoryPath(), "");
				fileAbsPath = new File(holder.getFullRepositoryPath(), new StringBuilder(String.valueOf(repositoryName)).append(FileUtil.SEPARATOR).append(relDirName).append(FileUtil.SEPARATOR).append(fileName).toString());
			}

			if (!isInsideFolder(baseFolder, fileAbsPath)) {
				displayText(StringDecoder.decode(""));
				return true;
			}

			if (action != null && action.equals("")) {
				// Request to determine if all the parts are present or not?
				getSplitStatus(fileAbsPath, repositoryName, jobId);

			} else if (action != null && action.equals(StringDecoder.decode(""))) {
				// Request to merge the parts into a single file
				mergeFile(fileAbsPath, Integer.parseInt(jobId), extesionOfSplitFile);

			} else {
				// Default behavior: Launch independent thread to split the file. This will ensure that browser is not blocked
				LoggingFW.log(10000, StringDecoder.decode(""),new StringBuilder(StringDecoder.decode("")).append(fileAbsPath.getAbsolutePath()).toString());
				prepareSplitting(fileAbsPath, repositoryName, jobId, fileSize, partNumber, extesionOfSplitFile);
			}

			return true;
		}
	}

	/**
	 * Checks whether the given file lies below the given folder
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Make certain that the file exists and the job is not stopped, then start splitting
	 *
	 * @param fileAbsPath
	 * @param dir
	 *            Folder that contains the file - the folder being synced
	 * @param jobId
	 *            A unique request ID
	 * @param fileSize
	 *            Size of the file that is being split
	 * @param partNumber
	 *            Which part to return?
	 * @param extesionOfSplitFile
	 *            Extension of the split files (NOTE: Not the parent file)
	 */
	private void prepareSplitting(File fileAbsPath, String dir, String jobId, String fileSize, String partNumber, String extesionOfSplitFile) {
		boolean isCanceled = JobRegistry.getInstance().getActiveJob(Integer.parseInt(jobId)).getExitCode()==2;

		if (!fileAbsPath.exists() || isCanceled == true) {
			// If the file does not exists OR user has canceled job
			displayText(StringDecoder.decode(""));
			return;
		}

		// Start splitting the file in the background
		int partNo = partNumber==null ? -1 : Integer.parseInt(partNumber);
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(Integer.parseInt(jobId));
		if (task!=null) {
			task.setDetails(new StringBuilder(StringDecoder.decode("")).append(fileAbsPath.getName()).append(StringDecoder.decode("")).append(FileUtil.formatSize(Long.parseLong(fileSize))).toString());
		}
		startSplittingMT(fileAbsPath.getAbsolutePath(), dir, Integer.parseInt(jobId), Long.parseLong(fileSize), partNo, extesionOfSplitFile);
		displayText(StringDecoder.decode(""));
	}

	/**
	 * Start a separate thread to split the file. One thread per file is started
	 */
	public void startSplittingMT(final String path, final String dir, final int jobId, final long fileSize, final int partNumber, final String extesionOfSplitFile) {
		// Run a separate thread
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				startSplitting(path, dir, jobId, fileSize, partNumber, extesionOfSplitFile);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Splits the file
	 *
	 * @param path
	 *            Absolute name of the file that is being split
	 * @param dir
	 *            Folder that has been synced
	 * @param jobId
	 *            Unique job ID
	 * @param fileSize
	 *            Size of the file that is being split
	 * @param partNumber
	 *            Which part explicitly asked for?
	 * @param extesionOfSplitFile
	 *            Extension of the split files (NOTE: Not the parent file)
	 */
	public void startSplitting(final String path, final String dir, final int jobId, final long fileSize, final int partNumber, final String extesionOfSplitFile) {
		final SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(jobId);
		FileSplitter splitter = new FileSplitter(new ProgressListener() {
			long lastRegistered = System.currentTimeMillis();

			@Override
			public void updatePercentDone(int taskId, int percent) {
				StatusRegistry.getInstance().setResult(path, dir, jobId, percent);
				if (task!=null&&lastRegistered<System.currentTimeMillis() - 30000L) {
					task.setDetails(new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).append(percent).append(StringDecoder.decode("")).toString());
					JobRegistry.getInstance().touchJob(taskId);
					lastRegistered = System.currentTimeMillis();
				}
			}

			@Override
			public void updateCurrentlyProcessing(int type, String file) {
			}
		});

		try {
			StatusRegistry.getInstance().register(path, dir, jobId);
			StatusRegistry.getInstance().setState(path, dir, jobId, 1);

			// Delete all previous parts before creating new ones
			splitter.deletePartFiles(path, extesionOfSplitFile);

			// Create new parts; a file smaller than the part size is copied as a single part
			File file = new File(path);
			if (file.length() < fileSize) {
				FileUtil.copyFile(file, new File(file.getParent(), new StringBuilder(String.valueOf(file.getName())).append(extesionOfSplitFile).append(StringDecoder.decode("")).append(partNumber).toString()));
			} else {
				splitter.splitFile(path, fileSize, extesionOfSplitFile, jobId, partNumber);
			}
			StatusRegistry.getInstance().setState(path, dir, jobId, 2);
			if (task==null) {
				return;
			}
			task.setDetails(new StringBuilder(StringDecoder.decode("")).append(file.getName()).append(StringDecoder.decode("")).toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			StatusRegistry.getInstance().setState(path, dir, jobId, 3);
		}
	}

	/**
	 * Auxilary method to remove old part files
	 *
	 * @param fileAbsPath
	 * @param extesionOfSplitFile
	 */
	private void deletePreviousParts(File fileAbsPath, String extesionOfSplitFile) {
		// Delete all previous part files
		FileFilterRules fileFilterRules = new FileFilterRules(true);
		fileFilterRules.addInclude(new StringBuilder(StringDecoder.decode("")).append(extesionOfSplitFile).append(StringDecoder.decode("")).append(FileVersion.extension).append(StringDecoder.decode("")).toString());

		File[] parts2Delete = fileAbsPath.getParentFile().listFiles(fileFilterRules);
		if (parts2Delete != null) {
			for (int i = 0; i < parts2Delete.length; i++) {
				parts2Delete[i].delete();
			}
		}
	}
}
