/*
 * One parsed line of a user's history file, in the field order written by
 * UserBean.stringifyHistory.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class UserHistoryBean {
	public int numVersions;
	public int delRetentionDays;
	public long dateRecorded;
	/**
	 * Starts at -1 so that readers can tell an unparsed line from one that recorded zero bytes.
	 */
	public long diskUsed = -1;
	public int profileCount;
	
	public UserHistoryBean( String str ){
		
		if( str == null || str.isEmpty() )
			return;
		
		String arr[];
		arr = str.split( StringDecoder.xorDecode("") );
		// Lines with fewer than five fields leave every field at its default; each field that
		// fails to parse becomes 0.
		if( arr == null || arr.length < 5 )
			return;
		dateRecorded = CommonUtil.parseLongOr( arr[0], 0 );
		diskUsed = CommonUtil.parseLongOr( arr[1], 0 );
		profileCount = CommonUtil.parseInt( arr[2], 0 );
		numVersions = CommonUtil.parseInt( arr[3], 0 );
		delRetentionDays = CommonUtil.parseInt( arr[4], 0 );
	}

	public long getDiskUsageInMB(){
		// Whole megabytes, e.g. 3,145,728 bytes gives 3; zero or negative gives 0.
		if( diskUsed > 0 ) return diskUsed / 1048576;
		else
			return 0;
	}
	
	public String getDateStr(){
		return CommonUtil.formatDate( dateRecorded );
	}

	public String getDiskUsageStr(){
		return CommonUtil.formatBytes(diskUsed);
	}
	
}
