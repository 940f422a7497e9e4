package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.ActivitySessionBean;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.ThroughputMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Class to show activity related information via web interface.
 */
public class Activity extends SyncrifyHandler {

	@Override
	public void dealWithIt() {
		String cmd = request.getParameter(StringDecoder.decode("") );

		if(cmd != null && cmd.equals(StringDecoder.decode("") )) {
			// Show details for a particular session
			showSessionDetails();

		}else if(cmd != null && cmd.equals(StringDecoder.decode("") )) {
			// Kill the requested session - if it exists
			killSession();

		}else if(cmd != null && cmd.equals(StringDecoder.decode("") )) {
			// Get the status of the current session in a concise format
			showSessionStatus();

		}else{
			// Show all sessions
			showActivityList();
		}
	}
	
	/**
	 * Displays concise status of a backup session as parameter. 
	 */
	private void showSessionStatus(){
		String sessionId = request.getParameter(StringDecoder.decode(""));
		
		if(sessionId == null || !FileUtil.isNumeric(sessionId)){
			displayError(StringDecoder.decode("") , StringDecoder.decode(""));
			return;
		}
		
		SyncTaskStatus status = JobRegistry.getInstance().getActiveJob(Integer.parseInt(sessionId));
		if(status == null){
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));

		}else{
			populateSessionAttributes(sessionId, status);
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Displays details for a particular backup session that it received as parameter
	 */
	private void showSessionDetails() {
		String sessionId = request.getParameter(StringDecoder.decode(""));
		
		if(sessionId == null || !FileUtil.isNumeric(sessionId)){
			displayError(StringDecoder.decode("") , StringDecoder.decode(""));
			return;
		}
		
		SyncTaskStatus status = JobRegistry.getInstance().getActiveJob(Integer.parseInt(sessionId));
		if(status == null){
			// This means the session is no longer active, or, no session exists with this number
			worker.showMessage(StringDecoder.decode(""), request, response);
			
		}else{
			populateSessionAttributes(sessionId, status);
			addBreadcrum(StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Take all data about a particular task and packages it for showing in the UI.
	 */
	private void populateSessionAttributes(String sessionId,
			SyncTaskStatus status) {
		
		request.setAttribute(StringDecoder.decode("") , sessionId);
		request.setAttribute(StringDecoder.decode("") , status.getName());
		request.setAttribute(StringDecoder.decode("") , status.getMessage());
		request.setAttribute(StringDecoder.decode("") , FileUtil.formatDate(status.getSizeBytes()));
		request.setAttribute(StringDecoder.decode("") , FileUtil.formatDate(status.getTimestamp()));
		request.setAttribute(StringDecoder.decode("") , status.getPercentComplete() < 0 ? "" : status.getPercentComplete() + "");
		request.setAttribute(StringDecoder.decode("") , status.getPositionText());
		request.setAttribute("" , status.getCurrentTotal());
		request.setAttribute(StringDecoder.decode("") , status.getDone());
		request.setAttribute(StringDecoder.decode("") , status.getFolderPath());
		request.setAttribute("" , status.getPath()); // profile
		request.setAttribute(StringDecoder.decode("") , status.getMode());
		request.setAttribute("" , status.getDetails());
		request.setAttribute(StringDecoder.decode("") , FileUtil.formatTime(System.currentTimeMillis()));
	}

	/**
	 * Used from other modules to retrieve an activity bean
	 * 
	 * @param includeActiveSessions should the bean include the list of sessions?
	 * @return return bean that contains information about active sessions
	 */
	public ActivityBean getActivityBean(boolean includeActiveSessions){
		ActivityBean bean = new ActivityBean();

		bean.setServerRunningSince(FileUtil.formatDate(ShutdownManager.getInstance().getStartTime()));

		// Add sessions to activity bean
		List<ActivitySessionBean> sessions = new ArrayList<ActivitySessionBean>();
		bean.setActiveSessions(sessions);
		bean.setTotalSessions(JobRegistry.getInstance().getTotalJobCount());

		float averages[] = ThroughputMonitor.getInstance().getAverages(); 
		bean.setMaxConcurrentSessions((int)averages[0]);
		bean.setAvgConcurrentSessions(averages[1]);
		
		if(includeActiveSessions){
			Map<Integer, SyncTaskStatus> activeJobs = JobRegistry.getInstance().getJobs();

			for (Iterator iter = activeJobs.keySet().iterator(); iter.hasNext();) {
				Integer jobNumber = (Integer) iter.next();
				SyncTaskStatus status = activeJobs.get(jobNumber);
				if(status.isStale()){continue;}	// Skip showing jobs that are in process of getting killed
				
				ActivitySessionBean asBean = new ActivitySessionBean();
				asBean.setIpAddress(status.getName());
				asBean.setJobNumber(jobNumber);
				asBean.setUserEmail(status.getFolderPath());
				asBean.setPercentComplete(status.getPercentComplete());
				asBean.setBytesTransferred(FileUtil.formatBytes(status.getBytesTotal()));
				asBean.setProfileName(status.getPath());
				sessions.add(asBean);
			}
		}
		return bean;
	}

	/**
	 * Show list of all active sessions along with some basic information
	 */
	private void showActivityList() {
		ActivityBean bean = getActivityBean(true);

		request.setAttribute(StringDecoder.decode("") , bean);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Kills a particular job if it exists.
	 */
	private void killSession() {
		String sessionId = request.getParameter(StringDecoder.decode(""));
		JobRegistry.getInstance().removeJob(Integer.parseInt(sessionId));
		showSessionDetails();
	}
}
