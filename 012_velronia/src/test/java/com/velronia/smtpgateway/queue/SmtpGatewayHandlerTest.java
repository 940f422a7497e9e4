/*
 * Runs the gateway's SMTP handler against a throwaway data folder. setUpConfig writes the config
 * files once and reserves three local ports. Each test then calls the handler and checks either
 * what a one-session SMTP sink receives or what lands in the queue folder. Two system properties
 * point the handler at that folder and at a local DNS file that maps the test domains to the sink
 * ports.
 */
package com.velronia.smtpgateway.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.util.net.smtp.relay.SmartHostRegistry;
import com.velronia.sradef.config.AppConfig;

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
 * The gateway's handler as the SMTP session calls it: relay rules, delivery through the default
 * smart host of smartHosts.dat, and the file queue when the recipient's server is down.
 */
public class SmtpGatewayHandlerTest {

	private static int smartHostPort;
	private static int downPort;
	private static int senderPort;
	private static File config;

	private static final String MESSAGE = "From: a@sender.test\r\nTo: bob@nowhere.test\r\nSubject: hello\r\n\r\nbody line\r\n";

	@BeforeClass
	public static void setUpConfig() throws Exception {
		File data = Files.createTempDirectory("gw012").toFile();
		config = new File(data, "config");
		config.mkdirs();
		// Opening all three sockets on port 0 at the same time yields three different free ports;
		// closing them at the end of the block leaves the ports free for startSink to bind later.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			smartHostPort = a.getLocalPort();
			downPort = b.getLocalPort();
			senderPort = c.getLocalPort();
		}
		Files.copy(new File("009_velronia/run/config/NDR.txt").toPath(), new File(config, "NDR.txt").toPath());
		write(new File(config, "AppConfig.xml"), "<Configuration><parameters>"
				+ "<parameter name=\"saveAllEmails\" value=\"false\" type=\"4\"/>"
				+ "</parameters></Configuration>");
		write(new File(config, "relayConfig.xml"), "<RelayConfig><openRelay>false</openRelay>"
				+ "<requireAuthentication>false</requireAuthentication>"
				+ "<allowedIPs><allowedIP>127.0.0.1</allowedIP></allowedIPs>"
				+ "<allowedDomains><allowedDomain>partner.test</allowedDomain></allowedDomains></RelayConfig>");
		write(new File(config, "users.xml"), "<userMapping><enabled>false</enabled><users/></userMapping>");
		// One smart host, named default, on the first reserved port, with no user, password, SSL
		// or STARTTLS.
		write(new File(config, "smartHosts.dat"), "#Friendly name|Host name|Port|UID|PWD|SSL|STARTSSL|Integrated Authentication\r\n"
				+ "default|127.0.0.1|" + smartHostPort + "|||false|false|false\r\n");
		File dns = new File(config, "localDns.txt");
		// Nothing listens on downPort, so mail for down.test cannot be delivered, while
		// sender.test reaches the sink that the bounce test starts on senderPort.
		write(dns, "down.test=127.0.0.1:" + downPort + "\nsender.test=127.0.0.1:" + senderPort + "\n");
		System.setProperty("sradef.data.path", data.getAbsolutePath() + "/");
		System.setProperty("local.dns.file", dns.getAbsolutePath());
	}

	@Test
	public void relayRules() {
		SmtpGatewayHandler handler = SmtpGatewayHandler.getInstance();
		// An outside address with an outside sender and no user is refused; the next three lines
		// pass by allowed domain, by allowed IP and by a non-null user name.
		assertEquals("Relaying denied", handler.fetchAuthToken(null, "10.9.8.7", "a@sender.test"));
		assertNull(handler.fetchAuthToken(null, "10.9.8.7", "a@partner.test"));
		assertNull(handler.fetchAuthToken(null, "127.0.0.1", "a@sender.test"));
		assertNull(handler.fetchAuthToken("alice", "10.9.8.7", "a@sender.test"));
	}

	@Test
	public void smartHostThenQueueWhenServerIsDown() throws Exception {
		// Both properties are set again so this test uses this class's folder, whatever changed
		// them after setup.
		System.setProperty("sradef.data.path", config.getParent() + "/");
		System.setProperty("local.dns.file", new File(config, "localDns.txt").getAbsolutePath());
		SmartHostRegistry.load(new File(config, "smartHosts.dat"));
		setConfig("enableSmartHost", "true");
		SmtpGatewayHandler handler = SmtpGatewayHandler.getInstance();

		// With the smart host on, a message for any domain goes to the default smart host.
		BlockingQueue<String> received = startSink(smartHostPort);
		// A null answer means the message was accepted; the sink was started first because it
		// serves only a single session.
		assertNull(handler.sendMessage("", "127.0.0.1", "a@sender.test", Arrays.asList("bob@nowhere.test"), MESSAGE.getBytes()));
		// Waits up to 30 seconds for delivery; on a timeout data is null and the assertion prints
		// it.
		String data = received.poll(30, TimeUnit.SECONDS);
		assertTrue(data, data != null && data.contains("RCPT TO:<bob@nowhere.test>") && data.contains("Subject: hello")
				&& data.contains("X-SM_GatewayIP: 127.0.0.1") && !data.contains("X-SMCustomAuth"));

		// Without it, a message whose server is down lands in the queue folder.
		setConfig("enableSmartHost", "false");
		// Files already in the queue are counted first, so the check looks for exactly one more.
		int before = OutboundMailQueue.countQueuedFiles();
		assertNull(handler.sendMessage("", "127.0.0.1", "a@sender.test", Arrays.asList("carol@down.test"), MESSAGE.getBytes()));
		long until = System.currentTimeMillis() + 30000;
		// Polls every 100 ms, for up to 30 seconds, until the failed delivery adds a file.
		while (OutboundMailQueue.countQueuedFiles() == before && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertEquals(before + 1, OutboundMailQueue.countQueuedFiles());
	}

	@Test
	public void bounceGoesToTheSender() throws Exception {
		System.setProperty("sradef.data.path", config.getParent() + "/");
		System.setProperty("local.dns.file", new File(config, "localDns.txt").getAbsolutePath());
		BlockingQueue<String> received = startSink(senderPort);
		String failed = "Sender: a@sender.test\r\nX-SMRecipient: carol@down.test\r\nTo: carol@down.test\r\nSubject: hello\r\n\r\nbody line\r\n";
		OutboundMailQueue.getInstance().sendNonDeliveryReport(failed, 550, "mailbox unavailable", "1-1.eml");
		String data = received.poll(30, TimeUnit.SECONDS);
		assertTrue(data, data != null && data.contains("RCPT TO:<a@sender.test>") && data.contains("Delivery Status Notification(FAILURE)")
				&& data.contains("mailbox unavailable"));
	}

	/**
	 * Updates the value, or adds it with type 4, the type saveAllEmails uses, when setConfigValue
	 * returns false.
	 */
	private static void setConfig(String name, String value) throws Exception {
		if (!AppConfig.getInstance().setConfigValue(name, value)) {
			AppConfig.getInstance().addConfigValue(name, value, (short) 4);
		}
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/** A receiving mail server for one session; hands over the session's text. */
	private static BlockingQueue<String> startSink(int port) throws Exception {
		// Binds the loopback address only; the queue holds the text of the one session.
		ServerSocket ss = new ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
		BlockingQueue<String> out = new ArrayBlockingQueue<>(1);
		Thread t = new Thread(() -> {
			StringBuilder text = new StringBuilder();
			// Putting ss in the try closes the listening socket after the single accepted session.
			try (ServerSocket s0 = ss; Socket s = s0.accept()) {
				// ISO-8859-1 maps every byte to one character, so message bytes reach the text
				// unchanged.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream o = s.getOutputStream();
				o.write("220 sink\r\n".getBytes());
				String line;
				boolean inData = false;
				while ((line = in.readLine()) != null) {
					text.append(line).append('\n');
					// Inside DATA every line is recorded, but only a lone dot ends the message and
					// gets a 250 reply.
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
					} else if (cmd.startsWith("EHLO")) {
						o.write("250 sink\r\n".getBytes());
					} else {
						o.write("250 ok\r\n".getBytes());
					}
				}
			} catch (Exception e) {
				// A failure is kept in the text so that the test's assertion message shows it.
				text.append("ERROR ").append(e);
			}
			// Offered after a normal end or any Exception, waking the test's poll.
			out.offer(text.toString());
		});
		// As a daemon, a sink that never gets a client does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return out;
	}
}
