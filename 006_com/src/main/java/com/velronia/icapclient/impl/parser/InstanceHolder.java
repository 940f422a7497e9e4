/*
 * Holds the single parser that IcapResponseParser.getInstance returns.
 */
package com.velronia.icapclient.impl.parser;

class InstanceHolder {

    private InstanceHolder() {
    }

    final static IcapResponseParser INSTANCE = new IcapResponseParser();
}
