/*
 * Summary entry of type rbsVirtualFolder whose view anchor is a prefix plus the URL-encoded name.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.wefmanager.bean.RbSummaryBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class VirtualFolderSummary extends RbSummaryBean {

	public VirtualFolderSummary(String name, long size) {				
		super(name, size);
	}

	@Override
	public RbSummaryType getType() {
		return RbSummaryType.rbsVirtualFolder;
	}

	@Override
	public String getViewAnchor() {
		String eName = name;
		try {
			// Spaces become "+", e.g. "My Docs" gives "My+Docs"; if encoding fails the raw name
			// assigned above is kept.
			eName = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(eName);
		return sb.toString();
	}	
}
