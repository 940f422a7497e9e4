/*
 * Lazily created singleton that runs SPF checks through jSPF's DefaultSPF and caches whether a
 * class named by a fixed string can be loaded and constructed.
 */
package com.velronia.xeams.spf;

import org.apache.james.jspf.executor.SPFResult;
import org.apache.james.jspf.impl.DefaultSPF;

public class SpfChecker {

	private static SpfChecker instance = null;
	// 0 = not checked yet, 1 = unavailable, 2 = available
	private int state = 0;

	private SpfChecker() {
	}

	/**
	 * The first call loads the class by name and looks up its public no-argument constructor. The
	 * outcome is stored in state so later calls skip the reflection, and any Throwable, including
	 * linkage errors, marks it unavailable.
	 */
	public boolean isAvailable () {
		if (state == 1) {
			return false;
		}
		if (state == 2) {
			return true;
		}
		try {
			Class<?> clazz = Class.forName(unnamed.h.k(""));
			clazz.getConstructor();
			state = 2;
			return true;
		} catch (Throwable e) {
			state = 1;
			return false;
		}
	}
	
    public static SpfChecker getInstance() {
        if (instance == null) {
        	instance = new SpfChecker();
        }
        return instance;
    }
	
	/**
	 * Builds a new DefaultSPF on every call and passes ip, from, helo, which is a different
	 * argument order from this method's. The lookup count is always 0.
	 */
	public SpfResult check(String helo, String from, String ip) {
        DefaultSPF spfObj = new DefaultSPF(new SpfCheckLogger());
        
        SPFResult result = spfObj.checkSPF(ip, from, helo);
        
        SpfResult retval = new SpfResult(result.getHeaderText(), 0, result.getResult());
        
        retval.getResult().equals(unnamed.h.k(""));
        return retval;
	}
}
