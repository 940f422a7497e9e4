package com.velronia.commons.util.net;

public interface ProtocolListener {
	void sentToServer(String s);
	void receivedFromServer(String s);
}
