package com.velronia.wefmanager.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.z.LicenseRenewal;
import com.velronia.wefmanager.util.LicenseManager2;

/**
 * Singleton that holds license information
 *
 */
public class LicBean {
    public static final byte LC_NONE = 0;
    public static final byte LC_PERSONAL = 1;
    public static final byte LC_PRO = 2;
    public static final byte LC_ENT = 3;
    public static final byte LC_TRIAL = 100;   // Arbitrary number that is high and is more than the last license type listed

    private static LicBean instance = null;

    private int licType = -1;
    private int userCount = Integer.MAX_VALUE;;
    
    /**
     * Checks if the license is Enterprise
     * @return true if Enterprise
     */
    public boolean isEntOrHigher() {
        if (licType >= LC_ENT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the license type (personal, pro or enterprise)
     * @return LC_PERSONAL, LC_PRO or LC_ENT
     */
    public int getLicType() {
        if (licType == -1) {
            update();
        }
        return licType;
    }

    /**
     * Update the license info
     */
    public void update() {
        
        // Get the user type (personal, pro or enterprise)
        licType = new LicenseManager2().evaluateLicenseStatus(true);
        
        // Get the user count
        userCount = AppConfig.getInstance().getIntValue("userCount", Integer.MAX_VALUE);
        if (new LicenseRenewal().getLicenseStatus() == 1) {
            userCount = Integer.MAX_VALUE;
        } 
    }

    /**
     * Return the user count
     */
    public int getUserCount() {
        return userCount;
    }
    
    /**
     * Checks if the license is professional or higher
     * @return true if Professional
     */
    public boolean isProOrHigher() {
        if (licType >= LC_PRO) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns an instance of LicBean
     * 
     * @return never returns null
     */
    public static LicBean getInstance() {
        if (instance == null) {
            instance = new LicBean();
        }
        return instance;
    }

    /**
     * Initiates a license reset call
     */
    public void resetLic() {
        update();
    }
    
    private LicBean() {
        update();
    }
}
