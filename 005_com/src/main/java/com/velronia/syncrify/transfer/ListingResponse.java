package com.velronia.syncrify.transfer;

import com.velronia.syncrify.util.SyncJob;

import java.io.IOException;

/**
 * Type 10: the server's answer to a {@link FileTransferRequest2}: the entries the client listed, each with the
 * action it needs, followed by the server's files that the client lacks (marked for download or, when the listing
 * removes, for deletion). It is a {@link FileListing} sent under its own type. Written from its callers,
 * FileTransferRequest2 and the response factory of {@link SyncResponse}.
 */
public class ListingResponse extends FileListing {

	public ListingResponse(int sessionId, long contentLength) {
		super(sessionId, contentLength);
	}

	@Override
	public int getCode() {
		return 10;
	}

	/**
	 * Adds the server folder's entries that the client did not list.
	 * 
	 * @param remove true when the files the client lacks are to be removed from the server, false when the client is
	 *            to download them
	 */
	public void appendListing(String userName, String deviceName, String relativeFolder, SyncJob job, boolean remove) throws IOException {
		buildListing(userName, deviceName, relativeFolder, relativeFolder, job, remove);
	}
}
