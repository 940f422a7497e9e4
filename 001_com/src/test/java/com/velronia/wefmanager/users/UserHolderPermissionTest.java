/*
 * Checks UserHolder.isAllowed for a folder added with a mix of rights and for the home-folder key:
 * the mapped folder answers right by right, while the home key grants a right that docs denies.
 */
package com.velronia.wefmanager.users;

import com.velronia.sradef.webdav.WebDavPermissions.WebResPerm;

import org.junit.Assert;
import org.junit.Test;

/** The folder rights UserHolder.isAllowed gives the UDP file provider and the WebDAV resources. */
public class UserHolderPermissionTest {

	@Test
	public void mappedFolderAllowsWhatItsMappingAllowsHomeAllowsAll() {
		FolderHolder docs = new FolderHolder();
		docs.setPkName("docs");
		UserHolder u = new UserHolder();
		u.addFolder(docs, true, false, true, false, false, false, false, true);

		Assert.assertTrue(u.isAllowed("docs", WebResPerm.allowDownload));
		Assert.assertTrue(u.isAllowed("docs", WebResPerm.allowZipUnzip));
		Assert.assertFalse(u.isAllowed("docs", WebResPerm.allowUpload));
		Assert.assertFalse(u.isAllowed("docs", WebResPerm.allowDelete));
		// The home key is never passed to addFolder, yet delete is expected to be allowed there
		// even though docs denies it.
		Assert.assertTrue(u.isAllowed(UserHolder.HOME_FOLDER_KEY, WebResPerm.allowDelete));
	}
}
