/*
 * Runs as a scheduled task, and its private constructor registers it with TaskScheduler, so the
 * first getInstance call is what schedules it. Each run after the first purges stale
 * ActivityTracker entries and then sends a discovery request. That request builds a URL from the
 * discovery host, a scheme, the configured domain and client ID, and a port, then fetches it and
 * parses the reply as XML. It logs the reply's message or a success entry. If the domain or the
 * client ID is blank, it logs and sends nothing.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.handler.Discovery;

public class DiscoveryTask implements ScheduledTask {

	private static DiscoveryTask instance = null;
	
	@Override
	public void runScheduledTask( boolean firstRun) {
		// The run at scheduler start-up is skipped, so the first purge and request happen on the
		// second invocation.
		if ( firstRun) return;
		
		ActivityTracker.getInstance().removeStaleActivities();
		sendDiscoveryRequest();
	}
	
	
	
	public static DiscoveryTask getInstance() {
		if ( instance == null) {
			instance = new DiscoveryTask();
		}
		
		return instance;
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.I.d("");
	}
	
	
    private void sendDiscoveryRequest() {
		String domain = AppConfig.getInstance().getStringValue("discoveryDomain", "");
		// This is the higher of the two plain HTTP ports as a string, so it becomes "-1" when
		// neither port is configured.
		String port = "" + getHttpPort();
		String client = AppConfig.getInstance().getStringValue("discoveryID", "");
		
		if ( domain == null || domain.trim().length() == 0 ) {
			LoggingFW.log(10000, this, unnamed.I.d(""));
			return;
		}
		
		if ( client == null || client.trim().length() == 0 ) {
			LoggingFW.log(10000, this, unnamed.I.d(""));
			return;
		}

		
		
		String http = unnamed.I.d("");
		// The secure scheme and httpPortSSL are used only when UseHttpsForDiscovery is true and
		// the SSL port is positive. Otherwise the plain scheme and the port from getHttpPort stay
		// in place.
		if ( AppConfig.getInstance().getBooleanValue("UseHttpsForDiscovery") &&
		     AppConfig.getInstance().getIntValue("httpPortSSL", 0) > 0
		   ) {		
			http = unnamed.I.d("");
			port = "" + AppConfig.getInstance().getIntValue("httpPortSSL", 0);
		}
		
    	String url = Discovery.getDiscoveryHost() + unnamed.I.d("") + http;
    	
    	url += unnamed.I.d("") + domain + unnamed.I.d("") + client + unnamed.I.d("") + port; 
    	

		try{
	        // A fetch or parse failure that throws VelroniaException is logged at level 40000 and
	        // ends this run, and the next scheduled run tries again.
	        String bytes = FileUtils.fetchContent(url);
	        XmlConfig cfg = new XmlConfig(bytes);
	        // The reply's status value is compared with a fixed string, and any mismatch is logged
	        // at level 30000 with the reply's message field.
	        if ( !cfg.getValue(unnamed.I.d("")).equals(unnamed.I.d(""))) {
	        	LoggingFW.log(30000, this, unnamed.I.d("") + cfg.getValue("message"));
	        } else {
	        	LoggingFW.log(10000, this, unnamed.I.d(""));
	        }
       } catch( VelroniaException ignore) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
       }
        
		
	}
    
    private DiscoveryTask() {
    // Register with the task scheduler
		TaskScheduler.getInstance().addTask( this);
    }
    

	/**
	 * Only one http port is reported, so the higher of the two
	 * configured http ports is used.
	 * 
	 * @return the http port to report
	 */
	private int getHttpPort() {
		int port1 = AppConfig.getInstance().getIntValue("httpPort", -1);
		int port2 = AppConfig.getInstance().getIntValue("httpPort2", -1);
		// For example, httpPort 8080 with httpPort2 unset gives 8080, and when both are unset the
		// result is -1.
		return port1 > port2 ? port1 : port2;
	}

}
