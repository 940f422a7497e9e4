/*
 * Builds one IcapClientFactory in a static initializer, for getInstance to return.
 */
package com.velronia.icapclient;

class InstanceHolder {
    static final IcapClientFactory INSTANCE;
    static {
        INSTANCE = new IcapClientFactory();
    }
 
    private InstanceHolder() {
    }
}
