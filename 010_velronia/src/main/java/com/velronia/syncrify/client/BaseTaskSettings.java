/*
 * Minimal BaseSyncSource whose type and display names come from StringDecoder and which always
 * reports itself disabled.
 */
package com.velronia.syncrify.client;

import unnamed.StringDecoder;

public class BaseTaskSettings extends BaseSyncSource {

    @Override
    protected String   	getTypeName() {return StringDecoder.decode("");}
    @Override
    protected String   	getDisplayName() {return StringDecoder.decode("");}
    @Override
    protected boolean isEnabled() {return false;}
}
