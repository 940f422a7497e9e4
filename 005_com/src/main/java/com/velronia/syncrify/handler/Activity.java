/*
 * Serves the session activity pages. The action parameter picks a single-session view, a kill, a
 * status fragment, or the default list. The list and the single-session views both read SyncJob
 * objects from the shared SessionRegistry, and populateSessionAttributes copies one job's fields
 * into request attributes for the JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.ActivitySessionBean;
import com.velronia.syncrify.util.ActivityMonitor;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class Activity extends SyncrifyHandler {

	/**
	 * Builds the summary from the server start time, the registry session count and the monitor's
	 * stats. It adds per-session rows only when showAll is set.
	 */
	public ActivityBean getActivityBean(boolean showAll) {
		ActivityBean activityBean = new ActivityBean();
		activityBean.setServerRunningSince(CommonUtil.formatDate(ShutdownManager.getInstance().getStartTime()));
		
		List<ActivitySessionBean> activeSessions = new ArrayList<ActivitySessionBean>();
		// The list is attached before it is filled, so rows added in the loop below appear in the
		// bean.
		activityBean.setActiveSessions(activeSessions);
		activityBean.setTotalSessions(SessionRegistry.getInstance().getSessionCount());
		// Index 0 feeds the maximum and index 1 the average. The maximum is truncated by the int
		// cast, so 3.7 becomes 3.
		float concurrentArray[] = ActivityMonitor.getInstance().getStats();
		activityBean.setMaxConcurrentSessions((int)concurrentArray[0]);
		activityBean.setAvgConcurrentSessions(concurrentArray[1]);
		if (showAll){
			Map<Integer, SyncJob> currentSessions = SessionRegistry.getInstance().getSessions();
			Iterator <Integer> sesions = currentSessions.keySet().iterator();
			while (sesions.hasNext()){
				Integer jobNumber = (Integer) sesions.next();
				final SyncJob sj = currentSessions.get(jobNumber);
				// Jobs reporting isStaleByDefault get no row, so the row count can be lower than
				// the total session count.
				if (sj.isStaleByDefault()){
					continue;
				}
				final ActivitySessionBean asb = new ActivitySessionBean();
				asb.setIpAddress(sj.getLabel());
				asb.setJobNumber(jobNumber);
				asb.setUserEmail(sj.getServerName());
				asb.setPercentComplete(sj.getProgressPercent());
				asb.setBytesTransferred(CommonUtil.formatBytes(sj.getTotalBytes()));
				asb.setProfileName(sj.getCurrentDir());
				activeSessions.add(asb);
			}
		}
		return activityBean;
	}
	
	@Override
	public void dealWithIt() {
		String action = request.getParameter(StringDecoder.xorDecode(""));
		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			showSession();
		} else if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			killSession();
		} else if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			showSessionStatus();
		} else {
			showSessionList();
		}
	}

	private void showSession() {
		String jobNumberStr = request.getParameter(StringDecoder.xorDecode(""));
		if (jobNumberStr != null && CommonUtil.isNumeric(jobNumberStr)) {
			// A null job from the registry redirects away instead of rendering the page.
			SyncJob selectedJob = SessionRegistry.getInstance().expireSession(Integer.parseInt(jobNumberStr));
			if (selectedJob == null) {
				sendRedirect(StringDecoder.xorDecode(""));
				return;
			}
			populateSessionAttributes(jobNumberStr, selectedJob);
			addBreadcrum(StringDecoder.xorDecode(""));
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchToJsp(StringDecoder.xorDecode(""));
		} else {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
	}

	private void showSessionList() {
		ActivityBean ab = getActivityBean(true); 
		this.request.setAttribute(StringDecoder.xorDecode(""), ab);
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	/**
	 * Removes the job, then reuses showSession with the same parameter; that method redirects if
	 * the registry then returns null for it.
	 */
	private void killSession() {
		String jobNumberStr = request.getParameter(StringDecoder.xorDecode(""));
		
		SessionRegistry.getInstance().removeSession(Integer.parseInt(jobNumberStr));
		showSession();
	}

	private void populateSessionAttributes(String jobNumberStr, final SyncJob selectedJob) {
		request.setAttribute(StringDecoder.xorDecode(""), jobNumberStr);
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getLabel());
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getDestination());
		request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatDate(selectedJob.getLastBackupTime()));
		request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatDate(selectedJob.getLastCheckTime()));
		// A negative progress value is shown as an empty string; for example, -1 gives "" and 42
		// gives "42".
		request.setAttribute(StringDecoder.xorDecode(""), "" + (selectedJob.getProgressPercent() < 0 ? 
																			"" : 
																			selectedJob.getProgressPercent() ));
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getPassDescription());
		request.setAttribute("", selectedJob.getTotalFiles());
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getProcessedCount());
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getServerName());
		request.setAttribute("", selectedJob.getCurrentDir());
		request.setAttribute(StringDecoder.xorDecode(""), selectedJob.getErrorLevel());
		request.setAttribute("", selectedJob.getLastResult());
		request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatTimestamp(System.currentTimeMillis()));
	}

	/**
	 * Unlike showSession, a null job here only sets a marker attribute and still dispatches to the
	 * JSP, so the page renders either way.
	 */
	private void showSessionStatus() {
		String jobNumberStr = request.getParameter(StringDecoder.xorDecode(""));
		if (jobNumberStr != null && CommonUtil.isNumeric(jobNumberStr)) {
			SyncJob selectedJob = SessionRegistry.getInstance().expireSession(Integer.parseInt(jobNumberStr));
			if (selectedJob == null) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			} else {
				populateSessionAttributes(jobNumberStr, selectedJob);
			}
			dispatchToJsp(StringDecoder.xorDecode(""));
		} else {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
	}
}
