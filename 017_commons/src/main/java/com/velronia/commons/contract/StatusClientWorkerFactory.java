package com.velronia.commons.contract;

import java.net.Socket;

/**
 * Makes the worker that serves one accepted client socket.
 */
public interface StatusClientWorkerFactory {
	public StatusClientWorker createStatusClientWorker(Socket client);
}
