/*
 * Carries one trigger's settings for display, mostly through plain accessors. Two getters format
 * values. getExpirationDateString turns the stored time into text. getCriteria joins the login,
 * path and file-name filters into one description.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class TriggerBean
{
	private String friendlyName;
	private String userLogin;
	private String path;
	private String fileName;
	private String executablePath;
	private String triggerTypeString;
	/**
	 * Passed to FileUtil.formatDate when positive; zero or a negative value skips formatting and
	 * returns fixed text.
	 */
	private long expirationDate;

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param expirationDate the expirationDate to set
	 */
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	/**
	 * @return the expirationDate as text
	 */
	public String getExpirationDateString() {
		if( expirationDate <= 0){
			return StringDecoder.decode("");
		} else {
			return FileUtil.formatDate(this.expirationDate);
		}
		
	}
	

	public String getExecutablePath()
	{
		return executablePath;
	}
	
	public String getCriteria()
	{
		// Each of the three parts is either a label followed by its value or a fixed placeholder,
		// with fixed separators between them, so the output always holds login, path and file name
		// in that order.
		StringBuffer sb = new StringBuffer();
		// A value counts as set only when it is non-null and not blank after trimming; e.g. a
		// login of "  " falls to the placeholder branch.
		if ( userLogin != null && userLogin.trim().length() != 0 && !userLogin.equalsIgnoreCase("") )
		{
			sb.append( StringDecoder.decode("") ).append( userLogin );
		}
		else
			sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		if ( path != null && path.trim().length() != 0 && !path.equalsIgnoreCase("") )
		{
			sb.append( StringDecoder.decode("") ).append( path );
		}
		else
			sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		if ( fileName != null && fileName.trim().length() != 0 && !fileName.equalsIgnoreCase("")  )
		{
			sb.append( StringDecoder.decode("") ).append( fileName );
		}
		else
			sb.append( StringDecoder.decode("") );
		
		return sb.toString();
	}
	
	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
	
	public void setExecutablePath( String execPath )
	{
		this.executablePath = execPath;
	}
	
	public void setFriendlyName( String friendlyName )
	{
		this.friendlyName = friendlyName;
	}
	
	/**
	 * @return the triggerTypeString
	 */
	public String getTriggerTypeString() {
		return triggerTypeString;
	}
	/**
	 * @param triggerTypeString the triggerTypeString to set
	 */
	public void setTriggerTypeString(String triggerTypeString) {
		this.triggerTypeString = triggerTypeString;
	}
	/**
	 * @param userLogin the userLogin to set
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * @return the expirationDate
	 */
	public long getExpirationDate() {
		return expirationDate;
	}
	/**
	 * @return the userLogin
	 */
	public String getUserLogin() {
		return userLogin;
	}
	public String getFriendlyName()
	{
		return friendlyName;
	}
}
