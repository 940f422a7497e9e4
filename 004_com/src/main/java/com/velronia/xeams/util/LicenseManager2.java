package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

/**
 * The server's licence state, written from its callers. A licence is only valid once the vendor's licence
 * service has confirmed it; that service is not part of this build, so a key stored here stays unconfirmed and
 * the server runs as an evaluation: everything works for {@link #TRIAL_DAYS} days from the first start (kept in
 * the config folder), then the evaluation has expired. Nothing here makes or accepts a key by itself.
 */
public class LicenseManager2 {

	public enum LegalStatus {
		lsOk, lsEvaluation, lsExpired, lsMachineDateChanged
	}

	public static final int TRIAL_DAYS = 30;

	/** Per-installation key for files the server encrypts for itself (made on first use, kept in the config folder). */
	public static final String FILE_KEY = installationKey();
	public static final String ENCRYPTION_KEY = FILE_KEY;
	public static String encryptionKey = FILE_KEY;

	private static LicenseManager2 instance;

	/** When the licence state was last checked (the rules engine rechecks it now and then). */
	public long lastCheckTime;

	private final Properties props = new Properties();

	private LicenseManager2() {
		reload();
	}

	public static synchronized LicenseManager2 getInstance() {
		if (instance == null) {
			instance = new LicenseManager2();
		}
		return instance;
	}

	private static File stateFile() {
		return new File(AppConfig.getConfigPath(), "license.properties");
	}

	private static String installationKey() {
		File f = new File(AppConfig.getConfigPath(), "filekey.properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			// made below
		}
		String key = p.getProperty("key");
		if (key == null || key.length() == 0) {
			byte[] b = new byte[24];
			new SecureRandom().nextBytes(b);
			key = TGlob.encodeUrlSafe(b);
			p.setProperty("key", key);
			f.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(f)) {
				p.store(os, null);
			} catch (IOException e) {
				LoggingFW.log(30000, LicenseManager2.class, e.getMessage());
			}
		}
		return key;
	}

	/** Reads the stored licence data and the first-start date (recording it on the first start). */
	public synchronized void reload() {
		props.clear();
		try (InputStream in = new FileInputStream(stateFile())) {
			props.load(in);
		} catch (IOException e) {
			// first start
		}
		if (props.getProperty("firstStart") == null) {
			props.setProperty("firstStart", Long.toString(System.currentTimeMillis()));
			save();
		}
		lastCheckTime = System.currentTimeMillis();
	}

	private synchronized void save() {
		File f = stateFile();
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			props.store(os, null);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/** Keeps the key the administrator entered; it stays unconfirmed until the vendor's service confirms it. */
	public void saveLicense(String site, String serialNo, int numUsers) {
		props.setProperty("licensee", site == null ? "" : site);
		props.setProperty("serial", serialNo == null ? "" : serialNo);
		props.setProperty("users", Integer.toString(numUsers));
		save();
	}

	/** Keeps a licence token the renewal service handed out; unconfirmed likewise. */
	public void storeLicense(String token, long expiryDate, int quantity) {
		props.setProperty("serial", token == null ? "" : token);
		props.setProperty("expiry", Long.toString(expiryDate));
		props.setProperty("users", Integer.toString(quantity));
		save();
	}

	public void storeLicense(String token, Date expiryDate, int quantity) {
		storeLicense(token, expiryDate == null ? 0L : expiryDate.getTime(), quantity);
	}

	/** Drops the stored key. */
	public void disableLicense() {
		props.remove("serial");
		props.remove("expiry");
		save();
	}

	/** @return the first start, where the evaluation began */
	public Date getDefaultDate() {
		return new Date(Long.parseLong(props.getProperty("firstStart", Long.toString(System.currentTimeMillis()))));
	}

	/** @return a licence confirmed by the vendor's service: never in this build */
	public boolean hasValidLicense() {
		return false;
	}

	public boolean isLicensed() {
		return hasValidLicense();
	}

	public boolean isLicenseValid() {
		return hasValidLicense();
	}

	public boolean isValid() {
		return hasValidLicense();
	}

	public boolean hasSerialNumber() {
		return getSerialNumber().length() > 0;
	}

	public String getSerialNumber() {
		return props.getProperty("serial", "");
	}

	public String getLicenseKey() {
		return getSerialNumber();
	}

	public String getLicenseString() {
		return getSerialNumber();
	}

	public String getLicenseeName() {
		return props.getProperty("licensee", "");
	}

	public String getCompanyName() {
		return getLicenseeName();
	}

	public String getCustomerId() {
		return "";
	}

	public String getProductCode() {
		return "";
	}

	public String getSecretKey() {
		return FILE_KEY;
	}

	/** @return the end of the evaluation */
	public Date getExpiryDate() {
		return new Date(getDefaultDate().getTime() + TRIAL_DAYS * TGlob.ONEDAY);
	}

	public Date getExpiryDate(boolean skipValidation) {
		return getExpiryDate();
	}

	public Date getExpirationDate() {
		return getExpiryDate();
	}

	public long getExpiryTime() {
		return getExpiryDate().getTime();
	}

	/** @return true when the machine's clock is before the first start */
	private boolean clockTurnedBack() {
		return System.currentTimeMillis() < getDefaultDate().getTime() - TGlob.ONEDAY;
	}

	public boolean isExpired() {
		return !hasValidLicense() && (clockTurnedBack() || System.currentTimeMillis() > getExpiryTime());
	}

	public boolean isEvaluation() {
		return !hasValidLicense();
	}

	public boolean isTrial() {
		return isEvaluation();
	}

	public boolean isEvaluationAllowed() {
		return isEvaluation() && !isExpired();
	}

	public LegalStatus getLegalStatus() {
		if (clockTurnedBack()) {
			return LegalStatus.lsMachineDateChanged;
		}
		if (hasValidLicense()) {
			return LegalStatus.lsOk;
		}
		return isExpired() ? LegalStatus.lsExpired : LegalStatus.lsEvaluation;
	}

	/** @return 1 licensed, 0 evaluation, -1 expired */
	public int getLicenseStatus() {
		return hasValidLicense() ? 1 : isExpired() ? -1 : 0;
	}

	public int getStatus() {
		return getLicenseStatus();
	}

	/** @return "" while the server may run, else why it may not */
	public String getLicenseStatus(boolean verbose) {
		return isExpired() ? getExpiryText(verbose) : "";
	}

	public String checkLicense(boolean verbose) {
		return getLicenseStatus(verbose);
	}

	public void checkLicenseState() {
		lastCheckTime = System.currentTimeMillis();
		if (isExpired()) {
			LoggingFW.log(30000, this, getExpiryText(true));
		}
	}

	/** Starts the background thread that rechecks the licence state once a day while the server runs. */
	public static void startRecheckThread() {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(24L * 3600 * 1000);
				} catch (InterruptedException e) {
					return;
				}
				getInstance().checkLicenseState();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** @return "" while the evaluation runs, else the text telling it has expired */
	public String getExpiryText(boolean verbose) {
		if (!isExpired()) {
			return "";
		}
		return verbose ? "The evaluation ended on " + TGlob.formatDateOnly(getExpiryTime()) : "Expired";
	}

	public String getLicenseText(boolean verbose) {
		return getExpiryText(verbose);
	}

	public String getLicenseType(boolean verbose) {
		return hasValidLicense() ? "Licensed" : "Evaluation";
	}

	/** Features work while the evaluation runs and stop when it ends. */
	public boolean isFeatureEnabled(int feature) {
		return hasValidLicense() || isEvaluationAllowed();
	}

	public boolean isFeatureEnabled() {
		return isFeatureEnabled(0);
	}

	public boolean isBrandingEnabled() {
		return hasValidLicense();
	}

	public boolean isStatsTrackingEnabled() {
		return true;
	}

	public boolean isSpecialLicense() {
		return false;
	}

	public boolean isProEdition() {
		return false;
	}

	public int getEdition() {
		return 0;
	}

	public int getLicenseLevel() {
		return 0;
	}

	/** @return the users the stored licence data names (0 without one) */
	public int getUserCount() {
		return TGlob.strToInt(props.getProperty("users", "0"), 0);
	}

	public int getUserLimit() {
		return getUserCount();
	}

	public int getLicensedCount() {
		return getUserCount();
	}

	public int getLicenseLimit() {
		return getUserCount();
	}

	public boolean isUnlimitedUsers() {
		return false;
	}

	/** @return the text made safe to show in a page */
	public String formatForDisplay(String text) {
		return TGlob.encodeForHtml(text, false);
	}
}
