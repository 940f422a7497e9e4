package com.velronia.smtpgateway.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.smtp.server.SmtpListenerPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A message handed to the gateway as its SMTP session does: relay check, live delivery to the
 * recipient's mail server (a sink on 127.0.0.1 named by the local DNS file), and the queue when
 * that server is down.
 */
public class SmtpRelayTest {

	private static int sinkPort;
	private static int downPort;

	private static final String MESSAGE = "From: a@sender.test\r\nTo: bob@example.test\r\nSubject: hello\r\n\r\nbody line\r\n";

	@BeforeClass
	public static void setUpConfig() throws Exception {
		File data = Files.createTempDirectory("gw009").toFile();
		File config = new File(data, "config");
		config.mkdirs();
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			sinkPort = a.getLocalPort();
			downPort = b.getLocalPort();
		}
		write(new File(config, "AppConfig.xml"), "<Configuration><parameters>"
				+ "<parameter name=\"saveAllEmails\" value=\"false\" type=\"4\"/>"
				+ "</parameters></Configuration>");
		write(new File(config, "relayConfig.xml"), "<RelayConfig><openRelay>false</openRelay>"
				+ "<requireAuthentication>false</requireAuthentication>"
				+ "<allowedIPs><allowedIP>127.0.0.1</allowedIP></allowedIPs><allowedDomains/></RelayConfig>");
		write(new File(config, "users.xml"), "<userMapping><enabled>false</enabled><users/></userMapping>");
		File dns = new File(config, "localDns.txt");
		write(dns, "example.test=127.0.0.1:" + sinkPort + "\ndown.test=127.0.0.1:" + downPort + "\n");
		System.setProperty("sradef.data.path", data.getAbsolutePath() + "/");
		System.setProperty("local.dns.file", dns.getAbsolutePath());
		LocalDNS.getInstance().refresh();	// another test may have loaded the local DNS map already
	}

	@Test
	public void relaysAllowedClientAndQueuesWhenServerIsDown() throws Exception {
		SmtpListener.getInstance();
		SmtpListenerPool pool = SmtpListenerPool.getInstance();

		// A client that is neither an allowed IP nor sends from an allowed domain is refused.
		assertEquals("Relaying denied", pool.storeMessage("", "10.9.8.7", "a@sender.test",
				Arrays.asList("bob@example.test"), "hello", MESSAGE.getBytes()));

		// An allowed client's message is delivered live to the recipient's server.
		BlockingQueue<String> received = startSink(sinkPort);
		assertNull(pool.storeMessage("", "127.0.0.1", "a@sender.test",
				Arrays.asList("bob@example.test"), "hello", MESSAGE.getBytes()));
		String data = received.poll(20, TimeUnit.SECONDS);
		assertTrue(data, data != null && data.contains("RCPT TO:<bob@example.test>") && data.contains("Subject: hello")
				&& data.contains("X-SM_GatewayIP: 127.0.0.1") && !data.contains("X-SMRecipient"));

		// With the recipient's server down the message is queued, and a flush delivers it later.
		QueueManager queue = QueueManager.getInstance();
		assertNull(pool.storeMessage("", "127.0.0.1", "a@sender.test",
				Arrays.asList("carol@down.test"), "hello", MESSAGE.getBytes()));
		long until = System.currentTimeMillis() + 20000;
		while (queue.getQueueSize() == 0 && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertEquals(1, queue.getQueueSize());
		BlockingQueue<String> later = startSink(downPort);
		queue.flush();
		data = later.poll(20, TimeUnit.SECONDS);
		assertTrue(data, data != null && data.contains("RCPT TO:<carol@down.test>"));
		assertEquals(0, queue.getQueueSize());
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/** A receiving mail server for one session; hands over the session's text. */
	private static BlockingQueue<String> startSink(int port) throws Exception {
		ServerSocket ss = new ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
		BlockingQueue<String> out = new ArrayBlockingQueue<>(1);
		Thread t = new Thread(() -> {
			StringBuilder text = new StringBuilder();
			try (ServerSocket s0 = ss; Socket s = s0.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream o = s.getOutputStream();
				o.write("220 sink\r\n".getBytes());
				String line;
				boolean inData = false;
				while ((line = in.readLine()) != null) {
					text.append(line).append('\n');
					if (inData) {
						if (line.equals(".")) {
							inData = false;
							o.write("250 queued\r\n".getBytes());
						}
						continue;
					}
					String cmd = line.toUpperCase();
					if (cmd.startsWith("DATA")) {
						inData = true;
						o.write("354 go on\r\n".getBytes());
					} else if (cmd.startsWith("QUIT")) {
						o.write("221 bye\r\n".getBytes());
						break;
					} else {
						o.write("250 ok\r\n".getBytes());
					}
				}
			} catch (Exception e) {
				text.append("ERROR ").append(e);
			}
			out.offer(text.toString());
		});
		t.setDaemon(true);
		t.start();
		return out;
	}
}
