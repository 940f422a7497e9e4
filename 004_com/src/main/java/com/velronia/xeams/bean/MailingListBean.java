/*
 * Read-only view of a mailing list: its id, name, list and reply-to addresses, member emails, and
 * flags for subscription, anonymous posting and reply-to handling.
 */
package com.velronia.xeams.bean;

import java.util.List;

public interface MailingListBean {

	public String getName();

	public List<String> getEmails();

	public int getListId();

	public boolean isModifyReplyToAddress();

	public String getListAddress();

	public String getReplyToAddress();

	public boolean isAllowAutoSubscription();

	public boolean isAcceptAnonymously();
}
