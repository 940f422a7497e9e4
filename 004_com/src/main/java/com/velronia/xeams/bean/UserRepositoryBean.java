/*
 * Holds per-folder mailbox statistics as plain settable fields: message counts, deletion counts, a
 * seen count and two sizes kept as preformatted strings. The only derived value is the count of
 * messages not deleted, which is computed on each call from two stored counts, so the setters can
 * run in any order.
 */
package com.velronia.xeams.bean;

public class UserRepositoryBean {

	private long totalEmails;
	private long markedDeletedCount;
	private long permanentlyDeletedCount;
	private String folderName;
	/**
	 * Both sizes are stored exactly as given; nothing here parses, sums or compares them.
	 */
	private String totalEmailSizeIncludingDeleted;
	private String totalEmailSizeThatAreNotDeleted;
	private long seenCount;

	public void setTotalEmailSizeIncludingDeleted( String totalEmailSizeIncludingDeleted) {
		this.totalEmailSizeIncludingDeleted = totalEmailSizeIncludingDeleted;
	}
	public void setFolderName( String folderName) {
		this.folderName = folderName;
	}
	public long getMarkedDeletedCount() {
		return markedDeletedCount;
	}
	public String getTotalEmailSizeThatAreNotDeleted() {
		return totalEmailSizeThatAreNotDeleted;
	}
	public void setTotalEmailSizeThatAreNotDeleted( String totalEmailSizeThatAreNotDeleted ) {
		this.totalEmailSizeThatAreNotDeleted = totalEmailSizeThatAreNotDeleted;
	}
	public void setMarkedDeletedCount( long markedDeletedCount ) {
		this.markedDeletedCount = markedDeletedCount;
	}
	public void setTotalEmails(long totalEmails ) {
		this.totalEmails = totalEmails;
	}
	/**
	 * Subtracts only permanently deleted messages; marked-deleted ones still count as present.
	 * Example: totalEmails 10, markedDeletedCount 4 and permanentlyDeletedCount 3 give 7.
	 */
	public long getTotalEmailsThatAreNotDeleted() {
		return totalEmails - permanentlyDeletedCount;
	}
	public void setPermanentlyDeletedCount( long permanentlyDeletedCount ) {
		this.permanentlyDeletedCount = permanentlyDeletedCount;
	}
	public long getTotalEmails() {
		return this.totalEmails;
	}
	public String getTotalEmailSizeIncludingDeleted() {
		return totalEmailSizeIncludingDeleted;
	}
	
	public void setSeenCount( long seenCount ) {
		this.seenCount = seenCount;
	}
	public String getFolderName() {
		return folderName;
	}
	public long getSeenCount() {
		return seenCount;
	}
	public long getPermanentlyDeletedCount() {
		return this.permanentlyDeletedCount;
	}
}
