/*
 * Runnable that times a single SpfChecker2.check call for its sender, domain and HELO name and
 * prints the time, thread name, domain, lookup count, result and header. Each run uses a fresh
 * SpfResultCounts, so the count handed to the SpfResult is 0.
 */
package com.velronia.xeams.spf;

class SpfLookupTask implements Runnable {
	SpfChecker2 checker;
	String helo;
	String sender;
	String domain;

	@Override
	public void run() {
		long ts = System.currentTimeMillis();
		SpfResult sc = null;
		SpfResultCounts counts = new SpfResultCounts();
		sc = checker.check(sender, domain, helo, "", counts);
		long time = System.currentTimeMillis() - ts;
		
		if ( sc.getResult().equals("") ) {
			// Nothing to be done.
			return ;
			} 
		System.out.println(time + unnamed.h.k("") + Thread.currentThread().getName() + unnamed.h.k("")
				+ domain + unnamed.h.k("") + sc.getLookupCount() + unnamed.h.k("")
				+ sc.getResult() + unnamed.h.k("") + sc.getHeaderText());
	}

	/**
	 * The parameter order is sender, domain, then helo.
	 */
	public SpfLookupTask(SpfChecker2 checker, String sender, String domain, String helo) {
		this.checker = checker;
	    this.helo = helo;
	    this.sender = sender;
	    this.domain = domain;
	}
} // end-class-SpfLookupTask
