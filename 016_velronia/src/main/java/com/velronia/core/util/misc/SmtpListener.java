package com.velronia.core.util.misc;

/** Told of each line SmtpClient receives from and sends to the server. */
public interface SmtpListener {
	void onReceive(String message);

	void onSend(String message);
}
