/*
 * Empty class, and SocketClient gives every client one shared instance as its default marker.
 */
package com.velronia.commons.util.net;

public final class Marker {

}
