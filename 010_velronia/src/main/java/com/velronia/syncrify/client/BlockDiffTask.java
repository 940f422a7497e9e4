/*
 * Runs the owner's block diff for one tree path and dialog after a one-second pause; an interrupt
 * during the pause only ends the wait early, and the diff still runs.
 */
package com.velronia.syncrify.client;

import javax.swing.tree.TreePath;

class BlockDiffTask implements Runnable {
	
	final SyncrifyClientSwing owner;
	private final TreePath path;
	private final BlockAnalyzerDialog dialog;

	BlockDiffTask( SyncrifyClientSwing owner, TreePath path, BlockAnalyzerDialog dialog ) {
		this.owner = owner;
		this.path = path;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		// Wait a second before running the block diff
		try {				
			Thread.sleep( 1000 );				
		} catch ( InterruptedException e ) {
		}			
		owner.runBlockDiffMT( path, dialog );
	}
}
