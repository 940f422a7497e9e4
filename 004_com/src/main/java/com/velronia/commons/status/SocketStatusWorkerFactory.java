/*
 * Creates one SocketStatusWorker per socket; the session begins only when startWorking is called
 * on it.
 */
package com.velronia.commons.status;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.contract.StatusClientWorkerFactory;

import java.net.Socket;

public class SocketStatusWorkerFactory implements StatusClientWorkerFactory {

	public StatusClientWorker createStatusClientWorker(Socket socket) {
		return new SocketStatusWorker(socket);
	}
}
