package com.velronia.xeams.bean;

import com.velronia.commons.util.DiskUsageTree;

public class DiskUsageMgrBean extends DiskUsageTree {

	public DiskUsageMgrBean() {
		
	}
}
