/*
 * Runnable that applies a fraction from 0 to 1 to the controller's progress bar, and, when
 * showProgress is set, shows the bar mid-run and hides it at exactly 0 or 1.
 */
package com.velronia.syncrify.client.syncribox;

class ProgressUpdater implements Runnable {

	final SyncBoxController controller;
	private final boolean showProgress;
	private final double progress;

	@Override
	public void run() {

		if (showProgress) {
			if (progress > 0 && progress < 1 && ! controller.progressBar.isVisible())
				controller.progressBar.setVisible(true);
			else if (progress == 0 || progress == 1)
				controller.progressBar.setVisible(false);
		}
		// The value is set even when showProgress is false, so the flag only governs visibility.
		controller.progressBar.setProgress(progress);
	}

	ProgressUpdater(SyncBoxController controller, boolean showProgress, double progress) {
		this.controller = controller;
		this.showProgress = showProgress;
		this.progress = progress;
	}
}
