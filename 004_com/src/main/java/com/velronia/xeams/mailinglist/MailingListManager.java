package com.velronia.xeams.mailinglist;

import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The mailing lists (read from their config file through {@link MailingListConfig}), looked up by
 * list address or name, and whether a message to a list or a distribution alias is one it takes.
 */
public class MailingListManager {

	private static MailingListManager instance;

	private final List<MailingList> lists = new ArrayList<MailingList>();

	private MailingListManager() {
		new MailingListConfig().loadMailingLists(this);
	}

	public static synchronized MailingListManager getInstance() {
		if (instance == null) {
			instance = new MailingListManager();
		}
		return instance;
	}

	public synchronized void addList(MailingList list) {
		lists.add(list);
	}

	public List<MailingList> getLists() {
		return lists;
	}

	public List<MailingList> getMailingLists() {
		return lists;
	}

	/** The list whose address this is, or null. */
	public synchronized MailingList findList(String address) {
		if (address == null) {
			return null;
		}
		for (MailingList list : lists) {
			if (address.trim().equalsIgnoreCase(list.getListAddress())) {
				return list;
			}
		}
		return null;
	}

	/** The list of this name or address, or null. */
	public synchronized MailingList findByAlias(String alias) {
		if (alias == null) {
			return null;
		}
		for (MailingList list : lists) {
			if (alias.trim().equalsIgnoreCase(list.getName())) {
				return list;
			}
		}
		return findList(alias);
	}

	public boolean isListAddress(String address) {
		return findList(address) != null;
	}

	public boolean isMailingList(String address) {
		return findList(address) != null;
	}

	public boolean isDistributionList(String address) {
		return address != null && DistributionListRegistry.getInstance().getByAlias(address) != null;
	}

	/** True if the list of the address takes the message: its sender is a member, or the list accepts anyone. */
	public boolean matchesMailingList(List<String> recipients, MailParser parser, String listAddress) {
		MailingList list = findList(listAddress);
		if (list == null) {
			return false;
		}
		String sender = parser.getFromEmail();
		return list.isAcceptAnonymously() || (sender != null && list.getEmails().contains(sender.toLowerCase()));
	}

	/** True if the distribution alias takes the message: its sender is one of the alias's recipients. */
	public boolean matchesDistribution(List<String> recipients, MailParser parser, String alias) {
		List<String> members = DistributionListRegistry.getInstance().getResolvedRecipients(alias);
		String sender = parser.getFromEmail();
		if (members == null || sender == null) {
			return false;
		}
		for (String member : members) {
			if (sender.equalsIgnoreCase(member)) {
				return true;
			}
		}
		return false;
	}
}
