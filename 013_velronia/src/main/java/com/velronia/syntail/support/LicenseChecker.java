package com.velronia.syntail.support;

import com.velronia.commons.util.LicenseValidator;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;

/**
 * Class responsible for validation the licensing info
 */
public final class LicenseChecker {

    public static final int SECOND_KEY_VALID = 2;
    public static final int FIRST_KEY_VALID = 1;
    public static final int NOT_LICENSED = 0;

    /**
     * Checks the user config for a valid license.
     *
     * @return License status, see {@link #checkLicense(String, String)}
     */
    public final int getLicenseStatus() {

        // Read the configuration values
        String userName = AppConfig.getInstance().getStringValue(TimeFormatter.deobfuscate("mr"), "");
        String key = AppConfig.getInstance().getStringValue(TimeFormatter.deobfuscate("xm`olnb"), "");

        return checkLicense(userName, key);
    }

    /**
     * The status of a serial number entered for a company: {@link #checkLicense(String, String)} of the company
     * and the serial number.
     */
    public static int validateLicense(String serialNumber, String company) {
        return checkLicense(company, serialNumber);
    }

    /**
     * Check to see if the license is valid
     *
     * @param userName User name from the license.
     * @param key License key for the user.
     *
     * @return int User license status as one of the following
     *  <ul>
     *  <li>NOT_LICENSED      when the key is valid for neither license type</li>
     *  <li>FIRST_KEY_VALID   when the key is valid for the first license type</li>
     *  <li>SECOND_KEY_VALID  when the key is valid for the second license type</li>
     *  </ul>
     */
    public static int checkLicense(String userName, String key) {

        LicenseValidator licensingEngine; licensingEngine = new LicenseValidator();

        // Check the first license type. Return immediately if the verification passes
        if (userName != null) {
            boolean firstTypeValidated = licensingEngine.isValid(userName, TimeFormatter.deobfuscate("skkh`s"), key, 4);
            if (firstTypeValidated) {
                return FIRST_KEY_VALID;
            }
        }

        // Check the second license type. Return immediately if the verification passes
        if (userName != null) {
            boolean secondTypeValidated = licensingEngine.isValid(userName, TimeFormatter.deobfuscate("qokh`s"), key, 4);
            if (secondTypeValidated) {
                return SECOND_KEY_VALID;
            }
        }

        // Return the default status at this point
        return NOT_LICENSED;
    }
}
