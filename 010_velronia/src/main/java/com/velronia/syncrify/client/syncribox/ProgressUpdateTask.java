/*
 * A Runnable that applies one progress fraction to the controller's progress bar, and when forced
 * also toggles the bar's visibility first.
 */
package com.velronia.syncrify.client.syncribox;

class ProgressUpdateTask implements Runnable { 
	private final double progress;
	private final boolean forceToShow;
	final SyncriboxController2 controller;

	@Override
	public void run() {
		if (forceToShow) {
			// Only values strictly between 0 and 1 reveal the bar, and only 0 or 1 hide it; other
			// values leave visibility as it is.
			if (progress >0 && progress <1 && !controller.progressBar.isVisible()) {
				controller.progressBar.setVisible(true);
			} else if (progress == 0 || progress == 1) {
				controller.progressBar.setVisible(false);
			}
		}
		controller.progressBar.setProgress(progress);
	}   
  
	ProgressUpdateTask(final SyncriboxController2 controller, boolean forceToShow, double progress) {
		this.controller = controller;
		this.forceToShow = forceToShow;
		this.progress = progress;
	}
}
