/*
 * Handles split, merge and status requests for a file in a user's repository. handle() checks the
 * request tracker, optionally Base64-decodes st and p, and looks up the user holder. It then
 * resolves the file under an exception directory or under the repository path and rejects any path
 * whose canonical form leaves that base. The command then reports the file's status from
 * ItemStatusRegistry, merges parts on the request thread, or starts a split on a new thread. The
 * split thread writes state 1, then 2 (or 3 on IOException), plus percent progress into
 * ItemStatusRegistry, which is exactly what the status report reads back.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.contract.WorkDoneStatus;
import com.velronia.commons.synamerge.FileSplitter;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.ItemStatusRegistry;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class FileSplitterHandler extends BaseRequestHandler{

	/**
	 * Merges the parts into f, back-dates f, then deletes the parts. The time value is read
	 * straight from the request parameter here, not from the copy decoded in handle().
	 */
	private void splitFile(File f, int jn, String exclusions){
		String st = request.getParameter("");

		FileSplitter fs =  new FileSplitter(null);
		try {
			// j may be null; the listener then ignores progress, but the merge still runs.
			final SyncJob j = SessionRegistry.getInstance().expireSession(jn);
			
			// The listener keeps its own timestamp l, so progress messages go out at most once per
			// 30000 ms. For example, with l at 0, a call at 30001 updates the job and resets l,
			// while a call at 20000 does nothing.
			final DownloadFileStatus dcl = new DownloadFileStatus() {
				long l = System.currentTimeMillis();
				@Override
				public void updateDownloadStatus(long total, long downloaded) {
					if(j == null) {
						return;
					}
					//Update progress every 30 second
					if(l < System.currentTimeMillis() - 30000){
						j.setStatusMessage(StringDecoder.xorDecode(""),  f.getAbsolutePath());
						SessionRegistry.getInstance().touchSession(jn);
						l = System.currentTimeMillis();
					}


				}

			};
			fs.mergeParts(f.getAbsolutePath(), exclusions, null, true, dcl);


			// For example, st 1000000 and a thread count of 500 give a modified time of 999500. A
			// NumberFormatException from parseLong is not an IOException, so it propagates out of
			// this method.
			long time = Long.parseLong(st) - SessionRegistry.getInstance().getThreadCount(jn);

			// Back-date the merged file by the job's time offset
			f.setLastModified(time );
			// Parts are deleted only after a successful merge and date change; the IOException
			// path below leaves them in place.
			deletePriorParts(f, exclusions );
			displayText(StringDecoder.xorDecode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayText(StringDecoder.xorDecode(""));
		}

	}

	/**
	 * The Thread is started without keeping a reference, so the request returns while splitting
	 * continues in the background.
	 */
	public void startSplittingMT(final String p, final String r, final int jn, final long l, final int memb, final String exclusion ) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				startSplitting(p, r, jn, l, memb, exclusion);
			}
		};

		new Thread(run).start();
	}

	private void deletePriorParts(File f, String exclusions) {

		PatternFileFilter pff = new PatternFileFilter(true);
		// The pattern combines exclusions with FileVersion.suffix, and only files in f's own
		// folder are matched.
		pff.addInclude(StringDecoder.xorDecode("") + exclusions + StringDecoder.xorDecode("") + FileVersion.suffix  + StringDecoder.xorDecode("") );

		File[] files = f.getParentFile().listFiles(pff);

		// listFiles returns null if the folder cannot be listed. Each delete result is ignored, so
		// a part that cannot be deleted stays silently.
		if(files != null){
			for(int i=0;i<files.length;i++){
				files[i].delete();
			}
		}


	}

	@Override
	public boolean handle() {
		String st = request.getParameter(StringDecoder.xorDecode(""));

		String r = request.getParameter(StringDecoder.xorDecode(""));
		String p = request.getParameter(StringDecoder.xorDecode(""));
		String d = request.getParameter("uid");
		String n = request.getParameter("");
		String jobId = request.getParameter(StringDecoder.xorDecode(""));
		String threshold = request.getParameter(StringDecoder.xorDecode(""));
		String command = request.getParameter(StringDecoder.xorDecode(""));
		String member = request.getParameter(StringDecoder.xorDecode(""));
		String exclusion = request.getParameter(StringDecoder.xorDecode(""));

		// Refuse the request if the tracker rejects it
		if(RequestTracker.getInstance().checkHandlers(request, d, n)){
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") +d+StringDecoder.xorDecode("") );
			displayText(StringDecoder.xorDecode(""));
			return true;
		}

		// If the charset is rejected, the exception is only logged, and processing continues with
		// whichever of st and p were already decoded.
		if(request.getParameter("") != null && request.getParameter("").equals(StringDecoder.xorDecode(""))){
			try {
				st = new String(Base64FileUtil.decodeBase64(st.toCharArray()), "");
				p = new String(Base64FileUtil.decodeBase64(p.toCharArray()), "");
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		//Is the user a valid authenticated user?
		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(d, n);

		if (uh == null) {
			displayText(StringDecoder.xorDecode(""));
			// A failed user lookup is both answered and recorded as failed access in the tracker.
			RequestTracker.getInstance().logAccess(request, d, n, false);
			return true;
		}

		

		File absoluteFile  = null;
		File baseDir = null;
		// An exception directory takes precedence and drops r from the path (p/st under it).
		// Otherwise the file is r/p/st under the repository path, and that base is what isWithin
		// checks against.
		File exception = RepositoryExceptionStore.getInstance().getDirectory(d, r);
		if(exception != null){
			absoluteFile = new File(exception, p + CommonUtil.PATH_SEPARATOR + st);
			baseDir = exception;
		}
		else {
			absoluteFile = new File(uh.getFullRepositoryPath() , r + CommonUtil.PATH_SEPARATOR + p + CommonUtil.PATH_SEPARATOR + st);
			baseDir = new File(String.valueOf(uh.getFullRepositoryPath()));
		}

		// This runs after resolution, so a p or st whose ".." segments climb above the base is
		// refused before any command acts on the file.
		if(!isWithin(baseDir, absoluteFile)){
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") +d+StringDecoder.xorDecode("") );
			displayText(StringDecoder.xorDecode(""));
			return true;
		}

		if(command != null && command.equals("")){ //reporting status
			reportMergeStatus(absoluteFile, r, jobId);
		}else if(command != null && command.equals(StringDecoder.xorDecode(""))){ //merging parts
			// Merging runs on the request thread, and the reply is displayed only after mergeParts
			// finishes.
			splitFile(absoluteFile, Integer.parseInt(jobId), exclusion);
		}else{ //start splitting
			LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + absoluteFile.getAbsolutePath());
			startSplittingIfReady(absoluteFile, r, jobId, threshold, member, exclusion);
		}

		
		return true;

	}//~

	/*
	 * Returns true when the file lies inside the given folder.
	 */
	private boolean isWithin(File base, File f) {
		try {
			// Canonical paths resolve ".." segments and symbolic links before comparing.
			String b = base.getCanonicalPath();
			String c = f.getCanonicalPath();
			// The trailing separator stops sibling prefixes from matching: base /data/u1 gives
			// prefix /data/u1/, so /data/u10/x is rejected while /data/u1/x passes.
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return c.equals(b) || c.startsWith(prefix);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// A path that cannot be canonicalized counts as outside, so the request is refused.
			return false;
		}
	}

	/*
	 * Reports the status recorded in the item status registry for the file.
	 */
	private void reportMergeStatus(File absoluteFile, String r, String sji) {
		// The lookup key is the absolute path, r and the job number, matching the key
		// startSplitting writes under.
		int ms = ItemStatusRegistry.getInstance().getValue(absoluteFile.getAbsolutePath(), r, Integer.parseInt(sji));//gets the status of this file from the registry 

		// -1 and -2 get their own fixed replies; any other value is sent as a number after a
		// prefix.
		if(ms == -1){
			displayText(StringDecoder.xorDecode(""));
		}else if(ms == -2){
			displayText(StringDecoder.xorDecode(""));
		}else{
			displayText(StringDecoder.xorDecode("") + ms);
		}

		return;
	}

	/*
	 * Starts splitting the file in a background thread unless the job has priority 2.
	 */
	private void startSplittingIfReady(File absoluteFile, String r, String sji,
			String st, String sp, String exclusion)
	{

		SyncJob j = SessionRegistry.getInstance().expireSession(Integer.parseInt(sji));

		// A job priority of 2 suppresses splitting, even when the file exists.
		boolean isRestoring = j.getPriority() == 2;

		if(absoluteFile.exists() && isRestoring == false){
			// A missing sp becomes -1 and is passed on to the splitter and the copy name.
			int memb = sp == null ? -1 : Integer.parseInt(sp);

			j = SessionRegistry.getInstance().expireSession(Integer.parseInt(sji));

			if(j != null){
				j.setLastResult(StringDecoder.xorDecode("") + absoluteFile.getName() + StringDecoder.xorDecode("") + CommonUtil.formatSize(Long.parseLong(st)));
			}

			// st serves both as the size shown in the job message and as the split threshold. The
			// reply is displayed right after the thread starts, without waiting for the split to
			// finish.
			startSplittingMT(absoluteFile.getAbsolutePath(), r, Integer.parseInt(sji), Long.parseLong(st), memb, exclusion);
			displayText(StringDecoder.xorDecode(""));
		}else{
			displayText(StringDecoder.xorDecode(""));
		}


		return;

	}

	public void startSplitting(String p, String r, int jobId, long threshold, int memb, String exclusion ) {
		final SyncJob j = SessionRegistry.getInstance().expireSession(jobId);
		FileSplitter fs =  new FileSplitter(new WorkDoneStatus() {
			long l = System.currentTimeMillis();
			@Override
			public void updatePercentDone(int id, int percent) {
				// Percent is stored on every callback, before the null check on j, so status
				// reports keep working even without a job.
				ItemStatusRegistry.getInstance().setValue(p, r, jobId, percent);
				if(j == null) {
					return;
				}
				//Update progress every 30 second
				if(l < System.currentTimeMillis() - 30000){
					j.setLastResult(StringDecoder.xorDecode("") + p + StringDecoder.xorDecode("") + percent + StringDecoder.xorDecode(""));
					SessionRegistry.getInstance().touchSession(id);
					l = System.currentTimeMillis();
				}

			}

			@Override
			public void updateCurrentlyProcessing(int id, String file) {
			}
		});
		try {


			File fTemp = new File(p);

			ItemStatusRegistry.getInstance().addEntry(p, r, jobId);
			// The entry is created and set to state 1 before old parts are removed, so a status
			// request made during removal already sees it.
			ItemStatusRegistry.getInstance().setState(p, r, jobId, 1);

			fs.removeParts(p, exclusion );

			// A file smaller than the threshold is copied once under a name built from exclusion
			// and memb, not split. For example, a 4 MB file with a 10 MB threshold yields a single
			// copy.
			if(fTemp.length()  < threshold ){

				File f = new File(p);
				File fNew = new File(f.getParent(), f.getName() + exclusion + StringDecoder.xorDecode("") + memb);
				CommonUtil.copyFile(f, fNew);
			}else{
				fs.splitBySize(p, threshold, exclusion, jobId, memb);
			}

			// State 2 is written after either the copy or the split completes.
			ItemStatusRegistry.getInstance().setState(p, r, jobId, 2);

			// Without a job, the state is still recorded but no result message is set.
			if(j == null) {
				return;
			}

			j.setLastResult(StringDecoder.xorDecode("") + fTemp.getName() + StringDecoder.xorDecode(""));
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + p + StringDecoder.xorDecode("")+ e1.getMessage());
			// Any IOException from removing, copying or splitting leaves state 3 for the status
			// report to read.
			ItemStatusRegistry.getInstance().setState(p, r, jobId, 3);
		}

	}



}//~
