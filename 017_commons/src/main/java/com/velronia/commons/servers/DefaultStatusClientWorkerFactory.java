/*
 * Creates a DefaultStatusClientWorker for each socket, so StatusServer can run the default console
 * with this factory.
 */
package com.velronia.commons.servers;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.contract.StatusClientWorkerFactory;

import java.net.Socket;

public class DefaultStatusClientWorkerFactory implements StatusClientWorkerFactory {

    @Override
    public StatusClientWorker createStatusClientWorker( Socket client) {
        return new DefaultStatusClientWorker( client);
    }

}
