package com.velronia.spamcheck;

public class LicenseInfo {
    int version;
    int type;
    public static final int STATUS_UNKNOWN = -1;

    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_TRIAL = 2;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_SUSPENDED = 4;

    String licenseKey;
    String expiryDate;
    String description;
    String serial;
    String token;
    int quantity;
    long usageCount;
    long expiresAt;

    /**
     * @return Returns the expiresAt.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * @param expiresAt The expiresAt to set.
     */
    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * @param expiryDate The expiryDate to set.
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return Returns the quantity.
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * @param type The type to set.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param licenseKey The licenseKey to set.
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * @return Returns the version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @return Returns the serial.
     */
    public String getSerial() {
        return serial;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Returns the expiryDate.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param quantityOfusers The quantity to set.
     */
    public void setQuantity(int quantityOfusers) {
        this.quantity = quantityOfusers;
    }

    /**
     * @return Returns the licenseKey.
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @param usageCount The usageCount to set.
     */
    public void setUsageCount(long usageCount) {
        this.usageCount = usageCount;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Returns the token.
     */
    public String getToken() {
        return token;
    }

    /**
     * @param serial The serial to set.
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * @param version The version to set.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return Returns the usageCount.
     */
    public long getUsageCount() {
        return usageCount;
    }

    /**
     * @param token The token to set.
     */
    public void setToken(String token) {
        this.token = token;
    }

}
