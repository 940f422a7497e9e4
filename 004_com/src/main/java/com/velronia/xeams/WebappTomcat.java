package com.velronia.xeams;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/*
 * This class creates a variation of Tomcat that uses a configurable
 * default web.xml for the contexts it creates.
 */
public class WebappTomcat extends Tomcat {
    private String defaultWebXml;

    public void setDefaultWebXml(String defaultWebXml) {
        this.defaultWebXml = defaultWebXml;
    }

    public String getDefaultWebXml() {
        return defaultWebXml;
    }

    /**
     * Create and configure a Context implementation.
     *
     * @param host
     *          The host in which the context will be deployed
     *          (the default host if null)
     *          
     * @param contextPath
     *          The context mapping to use
     *          
     * @param contextName
     *          The context name
     *          
     * @param docBase
     *          The base directory for the context
     *
     * @return The context that has been created
     */
    public Context createContext(Host host, String contextPath,
                                 String contextName, String docBase) {
        File defaultWebXmlFile = new File(defaultWebXml);

        Context ctx = new StandardContext();
        ctx.setName(contextName);
        ctx.setPath(contextPath);
        ctx.setDocBase(docBase);

        final boolean isDefaultWebXmlExist = defaultWebXmlFile.exists();
		if (!isDefaultWebXmlExist) {
            ctx.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        }

        ctx.setConfigFile(getWebappConfigFile(docBase, contextPath));

        ContextConfig ctxCfg = new ContextConfig();
        ctx.addLifecycleListener(ctxCfg);
        if (isDefaultWebXmlExist) {
            ctxCfg.setDefaultWebXml(defaultWebXml);
        } else {
            ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());
        }

        if (host == null) {
            getHost().addChild(ctx);
        } else {
            host.addChild(ctx);
        }

        return ctx;
    }

}
