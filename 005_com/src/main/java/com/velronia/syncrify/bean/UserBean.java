/*
 * Holds one user's account settings and repository statistics for display, and keeps a per-user
 * history file. Size figures come from the RepositoryStats set through setDiskUsed, and the size
 * getters return an empty string or zero while that is null. saveUserHistory appends the line
 * built by stringifyHistory to the file from getHistoryFile. fetchHistoryRecords reads the last
 * lines back into UserHistoryBean objects, dropping lines that do not parse.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.util.RepositoryStats;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class UserBean implements Comparable<UserBean>{
	private String fullName;
	private String login;
	private String password;
	/**
	 * Set only through setDiskUsed; null means no statistics are available yet.
	 */
	private RepositoryStats diskUsage;
	private int bandwidth;
	private int profileCount;
	/**
	 * Set only by parsing diskQuotaString in setDiskQuotaString.
	 */
	private long diskQuota;
	private String diskQuotaString;
	private String selFilter;
	private String repositoryPath;
	private boolean active;
	private int numVersionsToKeep;
	private int daysForDeleteRetention;
	private String reportRecipient;
	private int groupId;
	
	public String getLogin() {
		return login;
	}	
	
	public int getProfileCount() {
		return profileCount;
	}
	
	public void setRepositoryPath( String path ){
		this.repositoryPath = path;
	}
	
	public long getDiskQuota(){
		return diskQuota;
	}
	
	public String getNonVersionedSizeStr(){
		if( diskUsage == null )
			return "";

		// Bytes not counted as versioned or delta. Integer division by 1048576 then gives whole
		// megabytes, e.g. 5,767,168 bytes gives "5". A negative difference means the statistics
		// disagree, so it is logged and shown as empty.
		long cv = diskUsage.getDiskSize() - (diskUsage.getTotalBytesVersionedFiles() + diskUsage.getTotalBytesDeltaFiles() );
		if(cv < 0){
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + login);
			return "";
		}
		
		return "" + (cv / 1048576);
	}
	
	public String getRepositoryPath(){
		return repositoryPath;
	}
	
	public int getGroupId() {
		return groupId;
	}

	public void setNumVersionsToKeep(int numOfVersionsToKeep) {
		this.numVersionsToKeep = numOfVersionsToKeep;
	}

	private File getHistoryFile(){
		// Creates the history folder under the config folder on first use, so that the FileWriter
		// in saveUserHistory can open the file.
		File f = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode("") );
		
		if( ! f.exists()) f.mkdirs();
		
		return new File( f, getLogin() + StringDecoder.xorDecode(""));
	}
	
	public int getNumVersionsToKeep() {
		return numVersionsToKeep;
	}

	public long getSavingsDueToDelta(){
		if( diskUsage == null ) return 0;
		else
			return diskUsage.getTotalSavings();
	}		
	
	public int getBandwidth() {
		return bandwidth;
	}
	
	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}	

	/**
	 * The field order here (time, disk used, profile count, versions to keep, retention days)
	 * matches the indexes UserHistoryBean reads, so both must change together.
	 */
	public String stringifyHistory(){
		return System.currentTimeMillis() + StringDecoder.xorDecode("") + getDiskUsed() + StringDecoder.xorDecode("")
			+ getProfileCount() + StringDecoder.xorDecode("") + getNumVersionsToKeep() + StringDecoder.xorDecode("") 
			+ getDaysForDeleteRetention();
	}
	
	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}
	
	public String getDiskQuotaString(){
		return diskQuotaString;
	}

	public String getLoginEncoded(){
		try { return URLEncoder.encode( login, ""); } catch (UnsupportedEncodingException e) { return login;}
	}
	
	/**
	 * Sorts users by disk size, largest first; a user without statistics, or a null argument,
	 * compares as equal.
	 */
	@Override
	public int compareTo(UserBean o) {
		if( this.diskUsage == null || o == null || o.diskUsage == null )
			return 0;
		else
			return Long.compare( o.diskUsage.getDiskSize(), this.diskUsage.getDiskSize());
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public int getDaysForDeleteRetention() {
		return daysForDeleteRetention;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public long getDiskUsed() {
		if( diskUsage == null ) return 0;
		else
			return diskUsage.getDiskSize();
	}
	
	public String getPassword() {
		return password;
	}
	public void setReportRecipient( String reportRecipient ){
		this.reportRecipient = reportRecipient;
	}

	public String getSelFilter() {
		return selFilter;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Appends the current history record (time, disk used, profile count, versions to keep
	 * and delete retention days) to the user's history file.
	 */
	public void saveUserHistory(){
		try {
			File f = getHistoryFile();
	
			// Opens in append mode, so each call adds one line and earlier records stay. Any
			// failure is logged with the login and not thrown.
			FileWriter fw = new FileWriter( f, true);
			fw.append( stringifyHistory() + CommonUtil.NEW_LINE);
	
			fw.close();
		} catch (Exception e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + getLogin() + StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Reads up to numRecords lines from the end of the history file via FileTail.
	 */
	public List<UserHistoryBean> fetchHistoryRecords( int numRecords ){
		List<UserHistoryBean> hist = new ArrayList<>(numRecords);
		
		File f = getHistoryFile();
		
		FileTail ft = new FileTail( f );
		List<String> lines = new ArrayList<String>();
		ft.tail( numRecords, "", false, lines);
		for( String s : lines ){
			UserHistoryBean uh = new UserHistoryBean(s);
			// UserHistoryBean leaves diskUsed at -1 and dateRecorded at 0 when a line is empty or
			// has fewer than five fields, and an unparsable date becomes 0, so this test drops
			// those lines.
			if( uh.dateRecorded > 0 && uh.diskUsed > -1 )
				hist.add( uh );
		}
		
		return hist;
		
	}
	
	public void setDiskQuotaString(String diskQuotaString) {
		this.diskQuotaString = diskQuotaString;
		// Keeps the byte value in step with the text, so getDiskQuota and getFormattedDiskUsage
		// use the parsed quota.
		diskQuota = CommonUtil.parseSize( diskQuotaString );
		
	}

	public String getVersionedSizeStr() {
		if( diskUsage == null )
			return "";

		long cv = diskUsage.getTotalBytesVersionedFiles( );
		
		// Same megabyte conversion as getNonVersionedSizeStr; a negative count is logged with the
		// login and shown as empty.
		if( cv < 0 ){
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + login);
			return "";
		}
			
		return "" + (cv / 1048576);
	}

	public String getReportRecipient() {
		return reportRecipient;
	}
	
	public String getDeltaSizeStr() {
		if( diskUsage == null )
			return "";

		long cv = diskUsage.getTotalBytesDeltaFiles();
		
		// Same negative-value handling as the versioned size, applied to delta bytes.
		if( cv < 0 ){
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + login);
			return "";
		}
			
		return "" + (cv / 1048576);
	}	
	
	public String getFormattedDiskUsage(){
		// A quota of zero or less counts as unlimited: only the used size is shown, and the
		// division below is never reached with a zero divisor.
		if( diskQuota <= 0L )
			return CommonUtil.formatBytes( getDiskUsed() ) + StringDecoder.xorDecode("");
		
		// Percent of quota used, truncated. For example, 950 MB used of 1000 MB gives 95, which is
		// above 90, so the decorated form below is returned.
		int per = (int) (getDiskUsed() * 100l / diskQuota);
		String sh = CommonUtil.formatBytes(getDiskUsed()) + StringDecoder.xorDecode("") + CommonUtil.formatBytes( diskQuota );
		if( getDiskUsed() <= diskQuota && per <= 90 )
			return sh;
		else
			return StringDecoder.xorDecode("") + sh + StringDecoder.xorDecode("");	 
	}	
	
	public void setProfileCount(int profileCount) {
		this.profileCount = profileCount;
	}
	
	public String getFormattedLogin(){
		// The order of full name and login in the result depends on whether the login is a valid
		// email address.
		if( EmailAddressUtil.isValid(login))
			return StringDecoder.xorDecode("") + fullName + StringDecoder.xorDecode("") + login + StringDecoder.xorDecode("");
		else
			return StringDecoder.xorDecode("") + login + StringDecoder.xorDecode("") + fullName + StringDecoder.xorDecode("");
	}
	
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}
	public void setLogin(String login) {
		this.login = login;
	}	
	
	public String getFullName() {
		return fullName;
	}	
	
	public void setDiskUsed( RepositoryStats stats ){
		this.diskUsage = stats;
	}
	
	public boolean isActive(){
		return active;
	}	
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
