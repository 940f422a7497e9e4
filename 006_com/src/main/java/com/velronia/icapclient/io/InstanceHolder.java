/*
 * Holds the single StreamUtils object that StreamUtils.getInstance returns.
 */
package com.velronia.icapclient.io;

class InstanceHolder {

    private InstanceHolder() {
    }

    final static StreamUtils INSTANCE = new StreamUtils();
}
