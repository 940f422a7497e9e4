/*
 * Builds SSLSocketFactory instances that present a client certificate for mutual TLS, choosing the
 * keystore by the target host. When the single instance is first created, it searches a fixed list
 * of locations for mtls-config.xml. It reads each element under the root as a keystore file name
 * plus a decrypted password, and keeps only keystores that can be read and hold a private key.
 * getSocketFactory walks those keystores in file order and builds a factory from the first one
 * with an entry matching the host; every failure returns null after logging.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import app.support.KeyStoreReader;
import app.support.KeyStoreReader.CertificateEntry;
import config.XmlConfigReader;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton that provides SSLSocketFactory instances for 
 * Mutual TLS.
 *
 */
public final class MutualTlsSocketFactories {


    /**
     * One keystore named in the configuration, with its entries listed at construction;
     * getSocketFactory reads certificates directly.
     */
    public static final class MtlsConfigEntry {
        public File file;
        List<CertificateEntry> certificates;
        public String password;
        private boolean valid = false;
        
        public MtlsConfigEntry(final File file, final String pwd) {
            this.file = file;
            this.password = pwd;
            this.validate();
        }
        
        public final boolean isValid() {
            return this.valid;
        }
        
        /**
         * Ends with valid true only when KeyStoreReader lists at least one entry and one of them
         * has a private key. A VelroniaException from reading is logged and marks the entry
         * invalid.
         */
        private void validate() {
            if (this.file == null || !this.file.exists() || !this.file.isFile()) {
                this.valid = false;
            }
              
            try {
                final KeyStoreReader ksr = new KeyStoreReader();
                this.certificates = ksr.listEntries(this.file.getAbsolutePath(), this.password.toCharArray());
                if (this.certificates == null || this.certificates.size() <= 0) {
                    this.valid = false;
                }
                else {
                    boolean f = false;
                    for (final CertificateEntry c : this.certificates) {
                        if (c.hasPrivateKey) {
                            f = true;
                            break;
                        }
                    }
                    
                    if (!f) {
                        this.valid = false;
                    }
                    else {
                        this.valid = true;
                    }        
                }
            }
            catch (final VelroniaException e) {
                LoggingFW.log(40000, this, "Error validating certificate file: " + this.file.getAbsolutePath() + " " + e.getMessage(), e);            
                this.valid = false;
            }
        }
    }
    
    /*
     * Loads the XML config
     */
    final class MtlsConfigLoader extends XmlConfigReader {
        
        /**
         * Returns null when the file is missing or cannot be loaded, otherwise a list that may be
         * empty. Entries that fail validation are dropped without being reported to the caller.
         */
        final List<MtlsConfigEntry> loadEntries(final File xml) {
            if (xml == null || !xml.exists() || !xml.isFile()) {
                return null;
            }
            
            if (!this.loadConfig(xml)) {
                return null;
            }
            
            final List<MtlsConfigEntry> entries = new ArrayList<>();
            final NodeList nodes = this.getRootNode().getChildNodes();
            
            for (int i = 0; i < nodes.getLength(); i++) {
                
                // Text and comment nodes between elements are skipped, so only element children
                // are treated as entries.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                final Node n = nodes.item(i);
                
                final String file = this.getValue(n, "fn");
                // The pwd value is passed through getDecryptedValue, so the configuration holds it
                // in the form that method turns back into the keystore password.
                final String pwd = this.getDecryptedValue(n, "pwd");
                final MtlsConfigEntry e = new MtlsConfigEntry(new File(file), pwd);
                if (e.isValid()) {
                    entries.add(e);
                }
            }
            
            return entries;
        }
    }
    
    
    private static MutualTlsSocketFactories instance = null;
    
    /**
     * Created lazily on the first call, which is also when the configuration is read, so later
     * edits to mtls-config.xml are not seen by this instance.
     */
    public static MutualTlsSocketFactories getInstance() {
        if (instance == null) {
            instance = new MutualTlsSocketFactories();
        }
        return instance;
    }
    
    /*
     * List of my configuration!
     * This is loaded when the class is instantiated.
     */
    private List<MtlsConfigEntry> configs = null;

     /**
      * When false, getSocketFactory returns null before looking at any configuration.
      */
     private boolean enabled = true;

    /*
     * This is a private constructor. Only needs to be created once. 
     */
    private MutualTlsSocketFactories() {
        final MtlsConfigLoader l = new MtlsConfigLoader();
        final File cf = findConfigFile();
        // configs stays null when no configuration file is found, which getSocketFactory treats
        // the same as an empty list.
        this.configs = l.loadEntries(cf);
    }

    
    /*
     * Finds the mtls-config.xml file. If we can't find it, return null.
     */
    private static File findConfigFile() {
        // Searched in this order: the working and home directories, then their config
        // subdirectories, then the temp directory. The first existing regular file wins.
        final String[] dirs = new String[] {
                System.getProperty("user.dir")+File.separator+"mtls-config.xml",
                System.getProperty("user.home")+File.separator+"mtls-config.xml",
                System.getProperty("user.dir")+File.separator+"config"+File.separator+"mtls-config.xml",
                System.getProperty("user.home")+File.separator+"config"+File.separator+"mtls-config.xml",
                System.getProperty("java.io.tmpdir")+File.separator+"mtls-config.xml"
        };
        for (final String d : dirs) {
            final File f = new File(d);
            if (f.exists() && f.isFile()) {
                return f;
            }
        }
        return null;
    }
    
    
    /*
     * Tries to find the right pair of certificate and key and returns SSLSocketFactory.
     */
    public final SSLSocketFactory getSocketFactory(final String host) {
        if (this.configs == null || this.configs.size() == 0 || !this.enabled) {
            return null;
        }
        
        try {
            // Configs are tried in file order and entries within each in listing order, so the
            // first entry whose matchesHost accepts the host decides which keystore is used; no
            // match returns null.
            for (final MtlsConfigEntry c : this.configs) {
                if (!c.isValid()) continue;
                for (final CertificateEntry ce : c.certificates) {
                    if (ce.matchesHost(host)) {
                        return this.createSocketFactory(c.file, c.password, ce.keystoreType);
                    }
                }
            }
        }
        catch (final Exception e) {
            // An exception while matching is logged and reported as null, the same result as no
            // match.
            LoggingFW.log(40000, this, "Error creating Mutual TLS SSLSocketFactory: " + e.getMessage(), e);
        }
        return null;    
    }

    
    
    private SSLSocketFactory createSocketFactory(final File file, final String password, final String keystoreType) {
        try {
            
            // The keystore type comes from the matched entry, and the same password opens both the
            // store and its keys.
            final KeyStore ks = KeyStore.getInstance(keystoreType);
            try (FileInputStream fis = new FileInputStream(file)) {
                ks.load(fis, password.toCharArray());
            }
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null trust managers and random source lets SSLContext fall back to the
            // platform defaults, so server certificates are still checked against the default
            // trust store.
            sslContext.init(kmf.getKeyManagers(), null, null);

            // Create an SSLSocketFactory
            return sslContext.getSocketFactory();
        }
        catch (final Throwable e) {
            // Any failure, such as a wrong password or an unreadable file, is logged and null is
            // returned instead of an exception.
            LoggingFW.log(40000, this, "Unable to create SSL factory from  " + file.getName() +" due to "+e.getClass().getName() +" : "+e.getMessage());
            return null;
        }
    }
}
