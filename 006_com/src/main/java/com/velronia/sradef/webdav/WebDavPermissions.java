package com.velronia.sradef.webdav;

/**
 * The WebDAV permission kinds a folder grants (written from its callers: the file server's UDP file
 * provider, the mobile pages and the WebDAV resources ask UserHolder.isAllowed with them). Each kind
 * is the folder permission bit it needs (the bits of ajaxfe's MountingPoint and UserFolder).
 */
public interface WebDavPermissions {

	enum WebResPerm {
		allowDownload(1), allowUpload(2), allowDelete(4), allowCreateFolder(32), allowZipUnzip(64);

		private final int permFlag;

		WebResPerm(int permFlag) {
			this.permFlag = permFlag;
		}

		/** Whether the folder permission flags hold this permission. */
		public boolean isGrantedBy(int flags) {
			return (flags & permFlag) == permFlag;
		}
	}
}
