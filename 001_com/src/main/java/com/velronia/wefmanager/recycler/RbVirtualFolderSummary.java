/*
 * Describes a recycle-bin summary entry for a virtual folder: it reports its type and builds a
 * view anchor from a fixed prefix followed by the URL-encoded folder name.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.wefmanager.bean.RbSummaryBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Recycle bin summary entry for a virtual folder.
 */
public class RbVirtualFolderSummary extends RbSummaryBean {

	@Override
	public RbSummaryType getType() {
		return RbSummaryType.rbsVirtualFolder;
	}

	@Override
	public String getViewAnchor() {
		String name = this.name;
		try {
			// Form encoding turns spaces into plus signs, so "My Docs" becomes "My+Docs"; if
			// encoding fails, the raw name is kept.
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 should be supported
		}
		return StringDecoder.decode("") + name;
	}

	public RbVirtualFolderSummary(String name, long deletionDate) {
		super(name, deletionDate);
	}

}
