package com.velronia.context;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat that adds web applications with a configurable default web.xml.
 * When that file is missing, Tomcat's built-in defaults are used instead.
 */

public class AppTomcat extends Tomcat {
	private String defaultWebXml;

	public Context addWebapp (Host host, String contextPath, String contextName, String pathToApp) {
		Context ctx = new StandardContext ();
		ctx.setName ( contextName );
		ctx.setPath ( contextPath );
		ctx.setDocBase ( pathToApp );

		// Add the default servlet
		File dwf = new File ( defaultWebXml );
		boolean isDefaultWebXmlPresent = dwf.exists ();
		if ( !isDefaultWebXmlPresent )
			ctx.addLifecycleListener ( new DefaultWebXmlListener () );

		// Set the location of the webapp's configuration
		ctx.setConfigFile ( getWebappConfigFile ( pathToApp, contextPath ) );

		// Add ContextConfig
		ContextConfig ctxCfg = new ContextConfig ();
		ctx.addLifecycleListener ( ctxCfg );

		// Set the default web.xml
		if ( isDefaultWebXmlPresent ) {
			ctxCfg.setDefaultWebXml ( defaultWebXml );
		} else {
			ctxCfg.setDefaultWebXml ( noDefaultWebXmlPath () );
		}

		// Add the context to the host
		if ( host == null ) {
			getHost ().addChild ( ctx );
		} else {
			host.addChild ( ctx );
		}
		return ctx;
	}

	public void setDefaultWebXml (String defaultWebXml) {
		this.defaultWebXml = defaultWebXml;
	}

	public String getDefaultWebXml () {
		return defaultWebXml;
	}
}
