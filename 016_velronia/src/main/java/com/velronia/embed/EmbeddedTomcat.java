/*
 * Extends Tomcat to build web application contexts whose default web.xml comes from a configurable
 * path. createWebapp wires a StandardContext to a ContextConfig and uses the file at webXmlPath
 * when it exists, otherwise Tomcat's built-in defaults. It then attaches the context to the given
 * host or to the server's own host.
 */
package com.velronia.embed;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class EmbeddedTomcat extends Tomcat {

	/**
	 * Must be set through setWebXmlPath before createWebapp runs, because new File(null) throws
	 * NullPointerException.
	 */
	private String webXmlPath;


	public Context createWebapp(Host host, String contextPath, String contextName, String docBase) {
		StandardContext ctx = new StandardContext();
		ctx.setName(contextName);
		ctx.setPath(contextPath);
		ctx.setDocBase(docBase);

		// Without the configured web.xml, fall back to Tomcat's built-in defaults
		File globalFile = new File(this.webXmlPath);
		boolean fileExists = globalFile.exists();
		if (! fileExists) {
			ctx.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
		}

		ctx.setConfigFile(getWebappConfigFile(docBase, contextPath));
		ContextConfig ctxCfg = new ContextConfig();
		ctx.addLifecycleListener(ctxCfg);

		if (fileExists) {
			ctxCfg.setDefaultWebXml(this.webXmlPath);
		} else {
			// noDefaultWebXmlPath keeps ContextConfig from loading a global web.xml, since
			// DefaultWebXmlListener already supplies the defaults.
			ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());
		}

		// A null host means the context is added to the server's default host from getHost().
		if (host == null) {
			getHost().addChild(ctx);
		} else {
			host.addChild(ctx);
		}

		return ctx;
	}

	public void setWebXmlPath(String path) {
		this.webXmlPath = path;
	}

	public String getWebXmlPath() {
		return this.webXmlPath;
	}


}
