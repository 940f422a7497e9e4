package com.velronia.syncrify.reports;

import com.velronia.syncrify.bean.LastRunRecordBean;

import java.util.Comparator;

/**
 * The next run comparator compares the next run in absolute terms, i.e. the time
 * in milli seconds.
 *
 */
public class NextRunComparator implements Comparator<LastRunRecordBean> {

    @Override
    public int compare(LastRunRecordBean recrod1, LastRunRecordBean record2) {
        if( recrod1 == null || record2 == null){
            return 0;
        }

        // Earlier next run sorts first
        if( recrod1.getNextRunAbsolute() < record2.getNextRunAbsolute()){
            return -1;
        } else if( recrod1.getNextRunAbsolute() > record2.getNextRunAbsolute()){
            return 1;
        } else {
            return 0;
        }
    }


}
