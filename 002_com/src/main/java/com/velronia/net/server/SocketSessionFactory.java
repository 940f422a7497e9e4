package com.velronia.net.server;

import com.velronia.task.Action;
import com.velronia.task.ConnectionFactory;

import java.net.Socket;

/**
 *  Factory implementation that builds ClientSession instance.
 */


public class SocketSessionFactory implements ConnectionFactory {

  //---------------------------------------------------------------------
  @Override
  public Action connect(Socket sock) {
    return new ClientSession(sock);
  }


}
