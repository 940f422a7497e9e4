package com.velronia.xeams.bean;

import com.velronia.xeams.distlist.DailyReportNotifier;

/**
 * Subclass of DailyReportNotifier that can be used as a Pojo and sorted by
 * alias
 * 
 * 
 */
public class DistributionListHolderBean extends DailyReportNotifier implements Comparable<DistributionListHolderBean>{

	public DistributionListHolderBean(String name, String alias) {
		super(name, alias);
	}

	public DistributionListHolderBean() {
		super();
	}

	public DistributionListHolderBean(String name, String alias,
			int queueMarker,
			int attachmentMarker) {
		super(name, alias, queueMarker, attachmentMarker);
	}

	@Override
	public int compareTo(DistributionListHolderBean o) {
		return this.alias.compareTo(o.alias);
	}
}
