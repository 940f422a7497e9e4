package com.velronia.sradef.handlers;

class Entry{
	final BackupJob   owner;
	String  name;
	String  reason;
	boolean success;
	
	Entry(BackupJob owner, String name, String reason, boolean success){
		this.owner   = owner;
		this.name    = name;
		this.reason  = reason;
		this.success = success;
	}
	
	String format(){
		StringBuffer sb = new StringBuffer();
		if (success)
			sb.append(unnamed.b.g(""));
		else
			sb.append(unnamed.b.g(""));
		sb.append(name);
		if (!success)
			sb.append(unnamed.b.g("")). append(reason).append(unnamed.b.g(""));
		sb.append(unnamed.b.g(""));
		return sb.toString();
	}
}
