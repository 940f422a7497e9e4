package com.velronia.xeams.bean;

import unnamed.StringDecoder;

public class DmarcBean {
	private boolean enabled;
	private boolean enableReporting;
	private int scoreNone;
	private int scoreQuarantine;
	private int scoreReject;
	private String obEmail;
	private String rua;
	private String ruf;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEnableReporting() {
		return enableReporting;
	}

	public int getScoreNone() {
		return scoreNone;
	}

	public int getScoreQuarantine() {
		return scoreQuarantine;
	}

	public int getScoreReject() {
		return scoreReject;
	}

	public String getObEmail() {
		return obEmail;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnableReporting(boolean enableReporting) {
		this.enableReporting = enableReporting;
	}

	public void setScoreNone(int scoreNone) {
		this.scoreNone = scoreNone;
	}

	public void setScoreQuarantine(int scoreQuarantine) {
		this.scoreQuarantine = scoreQuarantine;
	}

	public void setScoreReject(int scoreReject) {
		this.scoreReject = scoreReject;
	}

	public void setObEmail(String obEmail) {
		this.obEmail = obEmail;
	}


	public String getRua() {
		return rua;
	}

	public String getRuf() {
		return ruf;
	}

	public void setRua(String rua) {
		this.rua = rua;
	}

	public void setRuf(String ruf) {
		this.ruf = ruf;
	}


	public String suggestDmarcRecord(String domainName, boolean enabled) {
		final String none = "none";
		
		String policy = "";
		if(enabled) {
			policy = StringDecoder.decode("");
		}
		else {
			policy = none;
		}
		
		String rua_local = "";
		if(rua != null && !rua.isEmpty()) {
			rua_local = rua;
		}
		else {
			rua_local = "dmarc.rua";
		}
		
		String ruf_local = "";
		if(ruf != null && !ruf.isEmpty()) {
			ruf_local = ruf;
		}
		else {
			ruf_local = "dmarc.ruf";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode("")).append(policy).append(StringDecoder.decode("")).append(rua_local)
		.append(StringDecoder.decode("")).append(domainName)
		.append(StringDecoder.decode("")).append(ruf_local)
		.append(StringDecoder.decode("")).append(domainName);
		return sb.toString();
	}
}
