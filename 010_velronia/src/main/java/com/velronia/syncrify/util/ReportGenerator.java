package com.velronia.syncrify.util;

import com.velronia.syncrify.bean.AccessLogHolderBeanByDate;
import com.velronia.syncrify.bean.SummarizedReportBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportGenerator {
	/**
	 * Based on the email address of the user in argument #1, finds the group report for this email address.
	 */
    private SummarizedReportBean findGroupReport( String email, List<UserBean> users,  List<SummarizedReportBean> groupReports) {
        for( UserBean u : users) {
            int groupId = u.getGroupId() ;
            if( u.getLogin().equalsIgnoreCase( email)) {
                for( SummarizedReportBean srb : groupReports) {
                    if( srb.getGroupId() == groupId) {
                        return srb;
                    }
                }
            }
        }
        return null ;
    }
	
	
	/**
	 * Builds a report that summarizes the account usage for the last {@code hours} preceding the time the method is called. If
	 * there were more than one user in a group, this report will display the total statistics for the group and not individual users. 
	 */
	public List<SummarizedReportBean> buildReport( int hours) {
		// How much further back in time the report will go back based on the number of hours user requested
		int days = (hours / 24) + 1 ;
		
		// Use the daily maintenance task to parse the logs
		DailyMaintenanceTask task = new DailyMaintenanceTask() ; 
		
		// Get the report files from the last 'days' dates
		List<File> reportFiles = BackupReporter.getInstance().listRecentReports( days) ;
		
		// 'collectAccessLogs' will populate access logs array with the logs from supplied list
		List<AccessLogHolderBeanByDate> accessLogs  = new ArrayList<AccessLogHolderBeanByDate>() ;
		
		long dateLimit = System.currentTimeMillis() - (hours * 3600000L);
		for( File f: reportFiles) {
			task.collectAccessLogs( f, accessLogs, -1, dateLimit);
		}
		
		List<UserGroupBean> groups = UserManagerFactory.getInstance().createUserGroupManager().getUserGroupHolders( false) ;
		List<UserBean> users       = UserManagerFactory.getInstance().createUserManager().getAllUsers() ;
		Map<String, SummarizedReportBean> userReportMapper = new HashMap<String, SummarizedReportBean>() ; 
		List<SummarizedReportBean> groupReports       = new ArrayList<SummarizedReportBean>() ; 
		
		if( groups != null) {
			for( UserGroupBean ug : groups) {
				groupReports.add( new SummarizedReportBean( ug));
			}
		}
		
		/*
		 * Traverse through the list of users, for each user in the list, find to which group 
		 * s/he belongs to, then find the statistics bean for this group. 
		 */
		if( users != null) {
    		for( UserBean u : users) {
    			SummarizedReportBean srb = findGroupReport( u.getLogin(), users, groupReports) ;
    			if( srb != null) {
    				srb.incUsers() ;
    				userReportMapper.put( u.getLogin(), srb) ;
    			}
    		}
		}
		
		/* Traverse through a list of all access logs and for each record within the requested range
		 * gathers information about jobs, transferred bytes and errors in the group that the user belongs to.
		 */
		for( AccessLogHolderBeanByDate t : accessLogs) {
			if( t.getEndTime() < dateLimit) {
				continue ;
			}
			
			// Find the SummarizedReportBean for this user ...
			SummarizedReportBean srb = userReportMapper.get( t.getUserEmail()) ;
			if( srb != null) {
				srb.incJobs() ;
				
				if( t.getTotalBytesTransferred() > 0) {
					srb.incTransferredBytes( t.getTotalBytesTransferred()) ;	
				}
				
				if( t.getTotalErrors() > 0) {
					srb.incErrors() ;
				}
			}
		}
		
		return groupReports ;
	}
}
