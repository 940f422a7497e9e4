package com.velronia.task;

import java.net.Socket;

/**
 * A factory to help create Action objects. 
 */
public interface ConnectionFactory {
    public Action connect(Socket s);

}
