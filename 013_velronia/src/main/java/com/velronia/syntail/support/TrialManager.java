package com.velronia.syntail.support;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

/**
 * Class responsible for managing the trial mechanism.
 */
public final class TrialManager {


    private static String trialKey = TimeFormatter.deobfuscate("drte");
    public static final String watermark = TimeFormatter.deobfuscate("qduNk`hqs");

    /**
     * Constructor
     *
     * Records the trial start time in the configuration and corrects it
     * to the install time stored in the user preferences when that is earlier.
     */
    public TrialManager() {

        try {
            String time = AppConfig.getInstance().getStringValue(trialKey, "-1");

            long trialTimeInMillis = Long.parseLong(time);

            long realInstallungsTime = getInstallTime();

            // If trial time is not set ...
            if (trialTimeInMillis == -1) {

                // ... set it to now. A later run corrects it to the install time if that is earlier.
                if (!AppConfig.getInstance().setConfigValue(trialKey, System.currentTimeMillis() + "")) {
                    AppConfig.getInstance().addConfigValue(trialKey, System.currentTimeMillis() + "", (short) 2);
                }
                AppConfig.getInstance().saveConfig();
            }

            // If the stored trial time is later than the install time, reset it to the install time.
            if (trialTimeInMillis > realInstallungsTime) {

                if (!AppConfig.getInstance().setConfigValue(trialKey, realInstallungsTime + "")) {
                    AppConfig.getInstance().addConfigValue(trialKey, realInstallungsTime + "", (short) 2);
                }
                AppConfig.getInstance().saveConfig();
            }
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, TimeFormatter.deobfuscate("drte sdr ns dka`mT") );
        }
    }

    /**
     * Reads the install time stored under <strong>org.apachec.http</strong> in the user root
     * preferences. If nothing is stored there, the current time is stored and returned.
     *
     * @return Long Actual install time.
     */
    private static long getInstallTime() {
        Preferences userRoot = Preferences.userRoot();

        String alternate1Value = userRoot.get("org.apachec.http", "0");
        String installTimeInMillis = System.currentTimeMillis() + "";

        try {
            // If value is not set, store the current time as the installation time
            if (alternate1Value == null || alternate1Value.equals("0")) {
                userRoot.put("org.apachec.http", installTimeInMillis);
                return Long.parseLong(installTimeInMillis);
            }

            // Otherwise, return the stored value
            return Long.parseLong(alternate1Value);
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Decorates the response based on trial status
     * @param response The response to decorate if needed
     * @return Original or watermarked response
     */
    public final String decorate(String response) {

        long trialTimeInMillis = Long.parseLong(AppConfig.getInstance().getStringValue(trialKey, "0"));

        // No trial time recorded
        if (trialTimeInMillis <= 0) {
            return response;
        }

        // Trial lasts for 30 days from the recorded trial time
        if (trialTimeInMillis < (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30))) {

            boolean licensed = false;
            LicenseChecker licenseChecker = new LicenseChecker();
            int status = licenseChecker.getLicenseStatus();
            if (status ==  LicenseChecker.SECOND_KEY_VALID) {
                licensed = true;
            }
            return licensed ? response : watermark;
        }
        return response;
    }
}
