package com.warrenstrange.googleauth;

import java.util.concurrent.TimeUnit;

/**
 * Configuration of the authenticator.
 */
public class l {

    /* The number of milliseconds that elapse before a new verification code is required. */
    public long J = TimeUnit.SECONDS.toMillis(30);

    /* A factor allowing for tokens that have already been issued, but not yet used. For example, assume the user types
    * the token of a TOTP calculation on their device #n.  Then the server accepts the token and key pair (#n, 123456).
    * How does the server treat an attempt to log in with the key pair (#(n + 1), abcdef)? The window size is a
    * multiplicative factor in determining the number of possible keys that the server looks up for each TOTP attempt.
    * If the window size is 5, it tries the key corresponding to indices n - 2, n - 1, n, n +1 and n + 2.*/
    public int a = 3;

    /* The number of digits of code to be generated. The default is 6.*/
    public int l = 6;

    /* The key representation determines the representation of the private key. The default is that of a BASE32 key.*/
    public KeyRepresentation m = KeyRepresentation.BASE32;

    /* The HMAC hash function used on keys.*/
    public HmacHashFunction E = HmacHashFunction.HmacSHA1;

    /**
     * Get the key representation determines the representation of the private key.
     * The default key representation is that of a BASE32 key.
     *
     * @return The key representation.
     */
    public KeyRepresentation E() {
        return m;
    }

    /**
     * Get the number of digits of code to be generated.
     *
     * @return The number of digits in the code.
     */
    public int g() {
        return l;
    }

    /* The modulus used in generating a code.*/
    public int h = (int) Math.pow(10, l);

    /**
     * Creates a new configuration.
     */
    public l() {
    }

    /**
     * @return The number of milliseconds that elapse before a new verification
     * code is required.
     */
    public long E_3() {
        return J;
    }

    /**
     * @return A factor allowing for tokens that have already been issued, but
     * not yet used. For example, assume the user types the token of a TOTP
     * calculation on their device #n.  Then the server accepts the token and
     * key pair (#n, 123456).  How does the server treat an attempt to log in
     * with the key pair (#(n + 1), abcdef)? The window size is a multiplicative
     * factor in determining the number of possible keys that the server looks up
     * for each TOTP attempt. If the window size is 5, it tries the key
     * corresponding to indices n - 2, n - 1, n, n +1 and n + 2.
     */
    public int C() {
        return a;
    }

    /**
     * Get the HMAC hash function used on keys.
     *
     * @return The HMAC hash function used on keys.
     */
    public HmacHashFunction E_4() {
        return E;
    }

    /**
     * Get the modulus used in generating a code.
     *
     * @return The modulus used in generating a code.
     */
    public int E_5() {
        return h;
    }
}
