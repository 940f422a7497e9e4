package com.velronia.smtpgateway;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.smtp.relay.SmartHostRegistry;
import com.velronia.smtpgateway.queue.OutboundMailQueue;
import com.velronia.smtpgateway.queue.SmtpGatewayHandler;
import com.velronia.smtpgateway.support.LoggerManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

/**
 * Contains bootstrapping code.
 *
 */
public class Ignition implements Runnable {
    
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        /*
         * Point the "local.dns.file" property to configFolder/localDns.txt.
         */
        System.setProperty("local.dns.file", StaticConfig.getInstance().getConfigFolder() + "localDns.txt");
        
        VersionManager.getInstance().setMajorVersion("2");
        VersionManager.getInstance().setMinorVersion("1");
        VersionManager.getInstance().setBuildNumber(223);
        
        /*
         * Set the default DNS server if a valid IP is configured.
         */
        String DnsServer = AppConfig.getInstance().getStringValue("dnsServer");
        if (TGlob.isValidIP(DnsServer)) {
            System.setProperty("default.dns.server", DnsServer);
        }
        
        /*
         * Apply the logger settings.
         */
        LoggerManager.getInstance().applyConfig();
        
        /*
         * Create the instance of the OutboundMailQueue.
         */
        OutboundMailQueue.getInstance();
        SmartHostRegistry.load(new File(StaticConfig.getInstance().getConfigFolder(), "smartHosts.dat"));
        
        SmtpGatewayHandler.getInstance().startServer();
        
    } // end method
    

}
