/*
 * Extends embedded Tomcat with a web application factory that chooses the default web.xml by
 * checking whether a configured file exists. createWebapp builds a StandardContext for the given
 * URL path and document base and picks its defaults. It then attaches the context to the given
 * host, or to this server's own host.
 */
package com.velronia.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class EmbeddedServer2 extends Tomcat {

	private String defaultWebXmlPath;
	
	
	public String getDefaultWebXmlPath() {
		return defaultWebXmlPath;
	}


	public void setDefaultWebXmlPath(String defaultWebXmlPath) {
		this.defaultWebXmlPath = defaultWebXmlPath;
	}


    public Context createWebapp(final Host host, final String url, final String name, final String path) {

        final StandardContext ctx = new StandardContext();
        ctx.setName(name);
        ctx.setPath(url);
        ctx.setDocBase(path);

        // defaultWebXmlPath must be set before this call, since new File(null) throws
        // NullPointerException.
        boolean exists = new File ( defaultWebXmlPath ).exists();
        if (!exists) {
        	// Without the file, this listener supplies Tomcat's programmatic defaults instead.
        	ctx.addLifecycleListener(new DefaultWebXmlListener());
        }
        ctx.setConfigFile(getWebappConfigFile(path, url));

        ContextConfig ctxCfg = new ContextConfig();
        ctx.addLifecycleListener(ctxCfg);
        if (exists) {
            ctxCfg.setDefaultWebXml(defaultWebXmlPath);                                 // Present so OK to give the path
        } else {
            ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());                             // Not present, so OK to note the absense
        }

        // A null host means the context goes to the server's default host.
        if (host == null) {
            this.getHost().addChild(ctx);
        } else {
            host.addChild(ctx);
        }

        return ctx;
    }

	
}
