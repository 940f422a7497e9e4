/*
 * Holds the four int hashes that FingerprintStore computes for a message and uses together as the
 * FINGERPRINT row key; the setters and getters only store and return them.
 */
package com.velronia.xeams.util.fingerprint;

public class FingerprintKey {
	private int subjectHash;
	private int htmlHash;
	private int attachmentHash;
	private int bodyHash;
	 
	public int getAttachments() {
		return attachmentHash;
	}
	public int getBody() {
		return bodyHash;
	}
	/**
	 * Joins the values as subject,attachments,html,body, the same order that fetchByPk receives
	 * them.
	 */
	@Override
	public String toString(){
		return new StringBuilder().append(subjectHash).append(",").append(attachmentHash).append(",").append(htmlHash).append(",").append(bodyHash).toString();
	}
	public void setAttachments(int attachments) {
		this.attachmentHash = attachments;
	}
	public void setSubject(int subject) {
		this.subjectHash = subject;
	}
	public void setBody(int body) {
		this.bodyHash = body;
	}
	public int getSubject() {
		return subjectHash;
	}
	public void setHtml(int html) {
		this.htmlHash = html;
	}
	public int getHtml() {
		return htmlHash;
	}

}
