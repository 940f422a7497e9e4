/*
 * Callback that TrackRegistry.notifyListeners invokes with the parsed parts of a track id.
 */
package com.velronia.commons.net.mail;

public interface TrackListener {
    boolean onTrack ( String smid, String recipient, String interimSender, String tag, String subject );
}
