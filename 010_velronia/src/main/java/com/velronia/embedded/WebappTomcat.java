/*
 * Tomcat subclass whose createContext builds a StandardContext using a settable default web.xml
 * path. If that file exists, ContextConfig reads it. Otherwise Tomcat's built-in default listener
 * is added, and ContextConfig is told to read no default file. setDefaultWebXml must be called
 * with a non-null path before createContext, because new File(null) throws NullPointerException.
 */
package com.velronia.embedded;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class WebappTomcat extends Tomcat {

	private String defaultWebXml;
	
	public String getDefaultWebXml() {
		return defaultWebXml;
	}
	
	
	public Context createContext(Host host, String url, String name, String docBase) {
	    StandardContext ctx = new StandardContext();
	    ctx.setName(name);
	    ctx.setPath(url);
	    ctx.setDocBase(docBase);

	    boolean defaultWebXmlExists = new File(defaultWebXml).exists();
	    if (!defaultWebXmlExists) {
	        // With no file on disk, this listener supplies Tomcat's built-in webapp defaults.
	        ctx.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
	    }

	    ctx.setConfigFile(getWebappConfigFile(docBase, url));

	    ContextConfig ctxCfg = new ContextConfig();
	    ctx.addLifecycleListener(ctxCfg);

	    if (defaultWebXmlExists) {
	        ctxCfg.setDefaultWebXml(defaultWebXml);
	    } else {
	        // noDefaultWebXmlPath tells ContextConfig to read no default web.xml, so the
	        // listener's defaults are not applied a second time.
	        ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());
	    }

	    // A null host attaches the context to the server's own host from getHost().
	    if (host == null) {
	        getHost().addChild(ctx);
	    } else {
	        host.addChild(ctx);
	    }

	    return ctx;
	}


	public void setDefaultWebXml(String newDefaultWebXML) {
		defaultWebXml = newDefaultWebXML;
	}

	

}
