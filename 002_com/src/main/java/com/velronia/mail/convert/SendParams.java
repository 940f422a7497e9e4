package com.velronia.mail.convert;

import app.mail.stream.ServerConnection;

public class SendParams {
	public SendParams() {
	}
	
	ServerConnection connection;
	String username = null;
	String password;
	boolean useSsl = false;
	MessageSource source = null;
}
