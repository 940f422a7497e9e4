/*
 * Summary entry typed rbsUserHome whose view anchor is a prefix followed by the name as is; unlike
 * VirtualFolderSummary, the name is not URL-encoded.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.wefmanager.bean.RbSummaryBean;

import unnamed.StringDecoder;

public class UserHomeSummary extends RbSummaryBean {

	public UserHomeSummary(String name, long size) {
		
		super(name, size);
	}

	@Override
	public String getViewAnchor() {
		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(name);
		return sb.toString();
	}

	@Override
	public RbSummaryType getType() {
		return RbSummaryType.rbsUserHome;
	}
}
