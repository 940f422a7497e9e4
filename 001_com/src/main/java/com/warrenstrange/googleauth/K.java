package com.warrenstrange.googleauth;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.StringDecoder;

/**
 * Wraps a SecureRandom instance and periodically re-creates it.
 */
class K {

    // Calls since the random instance was last created
    private final AtomicInteger a = new AtomicInteger(0);

    private SecureRandom l;

    // Provider name, may be null
    private final String m;

    // Algorithm name, may be null
    private final String E;

    // Every time this many calls to fetch more random bytes have occurred the random instance will be re-created
    private static final int h = 1000000;

    /**
     * Fill the bytes array with random data from the source, re-creating the
     * underlying SecureRandom instance after every h calls.
     * @param bytes The bytes array to fill
     */
    void E(final byte[] bytes) {

        if (a.incrementAndGet() > h) {

            synchronized (this) {

                if (a.get() > h) {

                    E();
                    a.set(0);
                }
            }
        }

        l.nextBytes(bytes);
    }

    K(final String algorithmName) {

        if (null == algorithmName) {

            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        this.E = algorithmName;
        this.m = null;
        E();
    }

    K() {

        this.E = null;
        this.m = null;
        E();
    }

    K(final String algorithmName, final String providerName) {

        if (null == algorithmName) {

            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        if (null == providerName) {

            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        this.E = algorithmName;
        this.m = providerName;
        E();
    }

    private void E() {

        try {

            if (E == null && m == null) {

                l = new SecureRandom();

            } else if (m == null) {

                l = SecureRandom.getInstance(E);

            } else {
                l = SecureRandom.getInstance(E, m);
            }

        } catch (NoSuchAlgorithmException e) {

            throw new GoogleAuthenticatorException(String.format(StringDecoder.decode(""), E, ""), e);

        } catch (NoSuchProviderException e) {

            throw new GoogleAuthenticatorException(String.format(StringDecoder.decode(""), m, ""), e);
        }
    }
}
