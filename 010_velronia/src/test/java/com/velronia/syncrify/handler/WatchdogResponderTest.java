/*
 * Runs WatchdogResponder outside any servlet container. The request, response, context and config
 * are dynamic proxies. The request stores attributes in a map, so the test can read the MsgString
 * XML the handler leaves there. A class-level setup first points sradef.data.path at a folder
 * holding the backup server's config.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The watchdog service's poll of the backup server: the answer is this server's status XML, forwarded to the
 * XML message page.
 */
public class WatchdogResponderTest {

	/**
	 * Runs once per class and only when the property is unset, so a data path given to the JVM
	 * wins.
	 */
	@BeforeClass
	public static void dataFolder() throws Exception {
		// a data folder holding the backup server's shipped settings (005_com/run/config)
		if (System.getProperty("sradef.data.path") == null) {
			File dataDir = Files.createTempDirectory("syncrifypoll").toFile();
			File config = new File(dataDir, "config");
			config.mkdirs();
			for (String name : new String[] { "AppConfig.xml", "StaticConfig.xml" }) {
				// The source folder is relative to the working directory, like the other tests'
				// shipped folders.
				Files.copy(new File("005_com/run/config", name).toPath(), new File(config, name).toPath());
			}
			// The value ends in "/", and as a system property it stays set for every later test in
			// the same JVM.
			System.setProperty("sradef.data.path", dataDir.getAbsolutePath() + "/");
		}
	}

	/**
	 * JUnit makes a new instance per test method, so each test starts with an empty map.
	 */
	private final Map<String, Object> attributes = new HashMap<>();

	private void run(BaseRequestHandler handler) {
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					case "getAttribute": return attributes.get(args[0]);
					case "getRemoteAddr": return "127.0.0.1";
					default: return null;
					}
				});
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
		// a servlet without pages: the XML page the answer is forwarded to stands nowhere here
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
		// getServletContext is the only method that answers, and it gives the context whose
		// methods all return null.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> method.getName().equals("getServletContext") ? context : null);
		// The servlet is never initialized, so getServletConfig is overridden to hand out the
		// proxy config; getInitParameter gives null for every name.
		HttpServlet servlet = new HttpServlet() {
			@Override
			public ServletConfig getServletConfig() {
				return config;
			}

			@Override
			public String getInitParameter(String name) {
				return null;
			}
		};
		// The worker, request and response are all set before handle, which is asserted to return
		// true.
		handler.setWorker(new AdminWorker(servlet));
		handler.setRequest(req);
		handler.setResponse(res);
		Assert.assertTrue(handler.handle());
	}

	@Test
	public void watchdogPollGetsStatus() {
		run(new WatchdogResponder());
		String xml = (String) attributes.get("MsgString");
		Assert.assertNotNull(xml);
		Assert.assertTrue(xml, xml.startsWith("<status><startTime>") && xml.contains("<java>"));
	}
}
