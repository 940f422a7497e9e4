package com.velronia.commons.util.net;

/**
 * A placeholder class
 * 
 */
public final class NetPlaceholder {
}
