package com.velronia.xeams.util.fingerprint;

import static unnamed.StringDecoder.decode;

/**
 * Digest whose algorithm name is supplied to {@link HashBase}.
 */
public class HashDigest extends HashBase {

    @Override
    protected String algorithmName() {
        return decode("");
    }

}
