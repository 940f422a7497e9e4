/*
 * Builds one summary per user group from the access records of the last given number of hours.
 * Records are gathered from recent report files, and each user's login is mapped to the summary of
 * that user's group. Each record inside the time window adds a job, its bytes and an error mark to
 * its user's summary. Groups with no activity stay in the output with zero counts, in the order
 * the group manager returned them.
 */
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

public class SummaryReportBuilder {

    public List<SummarizedReportBean> buildReport(int hours) {
        // Days to scan, rounded up: 36 hours gives 2 days, 24 hours also gives 2, and 0 gives 1.
        int days = hours / 24 + 1;
        DailyReportTask task = new DailyReportTask();
        List<File>list = AccessLogRegistry.getInstance().listRecentReports(days);
        List<AccessLogHolderBeanByDate> source = new ArrayList<AccessLogHolderBeanByDate>();
        // The long cast keeps the product from overflowing int: 600 hours is 2,160,000,000 ms,
        // which is above Integer.MAX_VALUE.
        long begin = System.currentTimeMillis() - (1000 * 60 * 60 * (long)hours); // In hours

        for ( int index = 0; index < list.size(); index++ ) {
            File file = (File)list.get(index);
            task.collectAccessRecords(file, source, -1, begin, null);
        }

        // This is to quickly spot from email address, who belongs to which group
        List<UserGroupBean> listGroups = UserManagerFactory.getInstance().createUserGroupManager().getUserGroupHolders(false);
        List<UserBean> listUsers = UserManagerFactory.getInstance().createUserManager().getAllUsers();

        Map<String, SummarizedReportBean> reports = new HashMap<String, SummarizedReportBean>();
        List<SummarizedReportBean> output = new ArrayList<SummarizedReportBean>();

        // Step 1: Create group summary holders
        if( listGroups != null ) {
            for ( UserGroupBean g : listGroups ) {
                SummarizedReportBean group = new SummarizedReportBean(g);
                output.add(group);
            }
        }

        // Step 2: Make sure each user is associated with a group
        if( listUsers != null ) {
            for ( UserBean user : listUsers ) {
                // A user whose group has no summary gets no map entry, so that user's records are
                // ignored below.
                SummarizedReportBean r = findGroupReport(user.getLogin(), listUsers, output );
                if( r != null ) {
                    r.incUsers();
                    reports.put(user.getLogin(), r);
                }
            }
        }

        // Collect the access logs, if not beyond the time of interest
        for ( AccessLogHolderBeanByDate holder : source ) {
            if ( holder.getEndTime() < begin ) {
                continue;
            }
            // The map is keyed by login and is looked up with the record's user email as an exact,
            // case-sensitive string.
            SummarizedReportBean group = reports.get(holder.getUserEmail());
            if( group != null ) {
                group.incJobs();

                // Increment the bytes, be careful about potential -1
                if( holder.getTotalBytesTransferred() > 0 ) {
                    group.incTransferredBytes(holder.getTotalBytesTransferred());
                }

                if( holder.getTotalErrors() > 0 ) {
                    // Adds one per record that has errors, not the number of errors.
                    group.incErrors();
                }
            }
        }


        return output;
    }

    /**
     * Scans the users whose login equals email, ignoring case, and returns the summary for the
     * group of the first such user whose group appears in output, or null when none does.
     */
    private SummarizedReportBean findGroupReport(String email, List<UserBean> listUsers, List<SummarizedReportBean> output ) {
        for ( UserBean user : listUsers ) {
            int groupId = user.getGroupId();
            if( user.getLogin().equalsIgnoreCase(email)) {
                for ( SummarizedReportBean group : output ) {
                    if(group.getGroupId() == groupId) {
                        return group;
                    }
                }
            }
        }

        return null;
    }

}
