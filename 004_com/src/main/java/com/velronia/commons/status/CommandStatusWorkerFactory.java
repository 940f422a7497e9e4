package com.velronia.commons.status;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.contract.StatusClientWorkerFactory;

import java.net.Socket;

/**
 * Creates instances of CommandStatusWorkers
 */
public class CommandStatusWorkerFactory implements StatusClientWorkerFactory {
	public StatusClientWorker createStatusClientWorker(Socket sock) {
		return new CommandStatusWorker(sock);
	}
}
