package com.velronia.smtpgateway;

import com.velronia.commons.util.TGlob;
import com.velronia.smtpgateway.config.LogManager;
import com.velronia.smtpgateway.smtp.QueueManager;
import com.velronia.smtpgateway.smtp.SmtpListener;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;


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
        LogManager.getInstance().loadLoggerSettings();
        
        /*
         * Create the instance of the outbound queue, then listen for SMTP.
         */
        QueueManager.getInstance();
        
        SmtpListener.getInstance().start();
        
    } // end method
    

}
