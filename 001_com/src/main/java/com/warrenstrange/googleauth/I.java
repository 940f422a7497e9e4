package com.warrenstrange.googleauth;

/**
 * Checks verification codes, generates codes and creates keys.
 */
public interface I {

    /**
     * Checks the given verification code.
     *
     * @param key The key the code belongs to.
     * @param verificationCode The code to check.
     * @return Result of the check.
     * @throws GoogleAuthenticatorException Thrown if the check cannot be made.
     */
    boolean C(String key, int verificationCode) throws GoogleAuthenticatorException;

    /**
     * Generates a verification code from a secret key.
     *
     * @param key The secret key.
     * @return The OTP.
     */
    int C(String key);

    /**
     * Sets the repository containing issued secret keys and verification codes.
     *
     * @param config The repository.
     */
    void E(C config);

    /**
     * Checks the given verification code at the given time.
     *
     * @param key The key the code belongs to.
     * @param verificationCode The code to check.
     * @param time The time in milliseconds.
     * @return Result of the check.
     * @throws GoogleAuthenticatorException Thrown if the check cannot be made.
     */
    boolean C(String key, int verificationCode, long time) throws GoogleAuthenticatorException;

    /**
     * Checks the given verification code.
     *
     * @param key The key the code belongs to.
     * @param verificationCode The code to check.
     * @return Result of the check.
     * @throws GoogleAuthenticatorException Thrown if the check cannot be made.
     */
    boolean E(String key, int verificationCode) throws GoogleAuthenticatorException;

    /**
     * Checks the given verification code at the given time.
     *
     * @param key The key the code belongs to.
     * @param verificationCode The code to check.
     * @param time The time in milliseconds.
     * @return Result of the check.
     * @throws GoogleAuthenticatorException Thrown if the check cannot be made.
     */
    boolean E(String key, int verificationCode, long time) throws GoogleAuthenticatorException;

    /**
     * Generates a verification code from a secret key.
     *
     * @param key The secret key.
     * @return The OTP.
     */
    int E(String key);

    /**
     * Generates a verification code from a secret key on the given time in milliseconds.
     *
     * @param key The secret key.
     * @param time The time in milliseconds.
     * @return  The OTP.
     */
    int C(String key, long time);

    /**
     * Gets the repository containing the issued secret keys and verification codes.
     *
     * @return The repository.
     */
    C E();

    /**
     * Creates a new key for the passed in userName
     * @param userName The name of the user for which the key is created
     * @return The newly generated credential
     */
    F E_4(String userName);

    /**
     * Generates a verification code from a secret key on the given time in milliseconds.
     *
     * @param key The secret key.
     * @param time The time in milliseconds.
     * @return  The OTP.
     */
    int E(String key, long time);

    /**
     * Creates a new random key
     * @return The newly generated credential
     */
    F E_3();
}
