/*
 * Exports a counting RemoteLogSender on a free RMI port and builds SysLogServer_Stub on the remote
 * reference of the exported proxy. It then checks that each stub call reaches the local object
 * exactly once.
 */
package com.velronia.sljunction.syslog;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

/**
 * The live monitor reaches the server through SysLogServer_Stub: its calls must match the
 * server's remote methods.
 */
public class SysLogServerStubTest {

    static class Sender implements RemoteLogSender {
        int added, removed;
        public void addMonitor(LogMonitor m) { added++; }
        public void removeMonitor(LogMonitor m) { removed++; }
    }

    @Test
    public void stubCallsReachTheServer() throws Exception {
        Sender sender = new Sender();
        Object proxy = UnicastRemoteObject.exportObject(sender, 0);
        try {
            SysLogServer_Stub stub = new SysLogServer_Stub(
                ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(proxy)).getRef());
            // Passing null is enough because Sender only counts calls.
            stub.addMonitor(null);
            stub.removeMonitor(null);
            assertEquals(1, sender.added);
            assertEquals(1, sender.removed);
        } finally {
            // true unexports even while calls are pending, so the port is released.
            UnicastRemoteObject.unexportObject(sender, true);
        }
    }
}
