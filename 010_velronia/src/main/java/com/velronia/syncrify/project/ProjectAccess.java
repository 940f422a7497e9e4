/*
 * ProjectAccess describes one user's access to a project and is either built from fields or parsed
 * from a '|'-delimited line. The line's tokens are the name, the read-only flag, the encrypted
 * flag and the owner as Base64-encoded UTF-8. The parsed flag records whether at least the name
 * and read-only tokens were present.
 */
package com.velronia.syncrify.project;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.CommandLine;

import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class ProjectAccess{
	protected String projectName;
	protected boolean readonly;
	protected boolean parsed;
	protected boolean encrypted;
	protected String owner;

	public String getProjectName() {
		return projectName;
	}

	/** Joins projectName, readonly, encrypted and owner into one line */
	public String serialize(){
		return projectName + "" + readonly + "" + encrypted + "" + owner;
	}
	
	public boolean isReadonly() {
		return readonly;
	}
	public ProjectAccess(String serializedLine){
		CommandLine cmd = new CommandLine(serializedLine, '|', true);
		if(cmd.getTokenCount() >= 2){	// Project name and readonly flag
			projectName = cmd.getToken(0);
			// The flag is true only when the token exactly equals the decoded constant; any other
			// text gives false.
			readonly = cmd.getToken(1).equals(StringDecoder.decode(""));
			parsed = true;
		}
		// With fewer than four tokens, encrypted stays false and owner stays null. UTF-8 is a
		// charset every Java platform must support, so the catch branch is not reached in
		// practice.
		if(cmd.getTokenCount() >= 4){
			encrypted = cmd.getToken(2).equals(StringDecoder.decode(""));
			try {
				owner = new String(Base64Codec.decode(cmd.getToken(3).toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				owner = "SyncrifySyncrify";
			}
		}
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public ProjectAccess(String projectName, boolean readonly, boolean encrypted, String owner) {
		this.projectName = projectName;
		this.readonly = readonly;
		this.encrypted = encrypted;
		this.owner = owner;
		parsed = true;
	}
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
	public boolean isParsed() {
		return parsed;
	}
}
