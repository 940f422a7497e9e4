package com.velronia.embedded;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat server that can use a custom default web.xml for the web 
 * applications it creates.
 *
 */
public class EmbeddedTomcat extends Tomcat {

	private String webXmlPath;
	
	/**
	 * @return The file system path to web.xml
	 */
	public String getWebXmlPath (){
		return webXmlPath;
	}
	
	/**
	 * Creates a context for a web application. If the file at the web.xml path exists, 
	 * it is used as the default web.xml; otherwise Tomcat's default web.xml listener is 
	 * added and no default web.xml is set. 
	 */
	public Context createContext (Host parent, String contextPath, String contextName, String docBase) {
		
		Context ctx = new StandardContext();
        ctx.setName (contextName);
        ctx.setPath (contextPath);
        ctx.setDocBase (docBase);
        
        File webXmlFile = new File (webXmlPath);
        boolean basicConfig = webXmlFile.exists () ? true : false;
        
        if (!basicConfig) {
            ctx.addLifecycleListener (new DefaultWebXmlListener ());
        }
        
        ctx.setConfigFile (getWebappConfigFile (docBase, contextPath));
        ContextConfig ctxCfg = new ContextConfig ();
        ctx.addLifecycleListener (ctxCfg);
        if (basicConfig){
        	ctxCfg.setDefaultWebXml (webXmlPath);
        } else {
        	ctxCfg.setDefaultWebXml (noDefaultWebXmlPath ());
        }

        if (parent == null) {
            this.getHost ().addChild (ctx);
        } else {
            parent.addChild (ctx);
        }
        return ctx;
	}

	public void setWebXmlPath (String value){
		this.webXmlPath = value;
	}

}
