package com.velronia.wefmanager.client;

class DownloadUploadDialog$7 implements Runnable {
   final DownloadUploadDialog dialog;

private final TransferProgress transfer;

DownloadUploadDialog$7(final DownloadUploadDialog downloaduploaddialog, final TransferProgress transfer) {
    this.dialog = downloaduploaddialog;
    this.transfer = transfer;
}

public void run() {
	while (dialog.isVisible()) {
		if (dialog.stopUpdating)
			return;

		dialog.updateTransferParameters(this.transfer);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) { 
		}
	}
}

}
