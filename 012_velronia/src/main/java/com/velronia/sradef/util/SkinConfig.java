/*
 * Loads the skin.dat properties from the config folder once, when the singleton is first created.
 * Every later getProperty call reads that same Properties object. The host domain name is also
 * kept in its own field for getHostDomainName. Keys missing from the file, or a missing file, come
 * back from getProperty as empty strings.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Read the contents of skin.dat file in Config.
 */
public final class SkinConfig {

    private String hostDomainName;
    private Properties properties;

    private static SkinConfig instance = null;

    /** Returns single instance of this class */
    public static SkinConfig getInstance() {
        if (instance == null) {
            instance = new SkinConfig();
        }
        return instance;
    }

    /** Private constructor to prevent instantiation. */
    private SkinConfig() {
        File inptFile = new File(StaticConfig.getInstance().getConfigFolder()
                + "skin.dat");
        FileReader reader;

        this.properties = new Properties();

        // When the file is missing, the failure is logged, the properties stay empty, and
        // hostDomainName remains null rather than empty.
        if (inptFile.exists()) {
            try {
                // FileReader decodes the file with the platform's default charset.
                reader = new FileReader(inptFile);
                this.properties.load(reader);
            } catch (IOException ex) {
                LoggingFW.log(40000, this, ex.getMessage(), ex);
            }

            String value;

            value = this.properties.getProperty("address1", "");
            value = this.properties.getProperty("address2", "");
            value = this.properties.getProperty("city", "");
            value = this.properties.getProperty("companyCopyright", "");
            value = this.properties.getProperty("companyName", "");
            value = this.properties.getProperty("companyUrl", "");
            value = this.properties.getProperty("country", "");
            value = this.properties.getProperty("emailSales", "");
            value = this.properties.getProperty("emailSupport", "");
            value = this.properties.getProperty("fax", "");
            // A missing hostDomainName key stores an empty string in the field.
            value = this.properties.getProperty("hostDomainName", "");
            this.hostDomainName = value;
            value = this.properties.getProperty("hostSiteName", "");
            value = this.properties.getProperty("hostSiteSlogan", "");
            value = this.properties.getProperty("phoneGeneral", "");
            value = this.properties.getProperty("phoneSales", "");
            value = this.properties.getProperty("phoneSupport", "");
            value = this.properties.getProperty("state", "");
            value = this.properties.getProperty("webUrl", "");
            value = this.properties.getProperty("zip", "");

        } else {
            LoggingFW.log(40000, this, "Skin.dat file NOT found.");
        }
    }

    public final String getHostDomainName() {
        return this.hostDomainName;
    }

    /**
     * Returns an empty string for any key not present in skin.dat.
     */
    public final String getProperty(final String propertyName) {
        return this.properties.getProperty(propertyName, "");
    }
}
