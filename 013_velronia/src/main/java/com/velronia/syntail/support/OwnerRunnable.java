/*
 * Adapts a LogSimulator to Runnable, passing it to the static generateLog when run.
 */
package com.velronia.syntail.support;

final class OwnerRunnable implements Runnable {
	
	private LogSimulator target;
	
	OwnerRunnable( LogSimulator target){
		this.target = target;
	}
	
	public final void run(){
		LogSimulator.generateLog(target);
	}

}
