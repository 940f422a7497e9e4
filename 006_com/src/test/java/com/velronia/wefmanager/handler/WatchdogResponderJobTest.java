/*
 * Builds the request, response and servlet objects with java.lang.reflect.Proxy, runs
 * WatchdogResponder.handle once, and then reads the status XML that the responder stored in the
 * request's MsgString attribute. The only shared state is the attributes map, which the request
 * proxy fills during handle.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertTrue;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.util.ShutdownManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class WatchdogResponderJobTest {

	/** The watchdog's poll is answered with the status XML, which carries the server's start time. */
	@Test
	public void pollIsAnsweredWithTheServersStartTime() {
		// The request proxy records each setAttribute call here, and every other request method
		// returns null.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		HttpServletRequest request = proxy(HttpServletRequest.class, (proxy, method, args) -> {
			if (method.getName().equals("setAttribute")) {
				attributes.put((String) args[0], args[1]);
			}
			return null;
		});
		// Every response method returns null and does nothing.
		HttpServletResponse response = proxy(HttpServletResponse.class, (proxy, method, args) -> null);

		WatchdogResponder handler = new WatchdogResponder();
		// The AdminWorker gets a servlet whose init parameters are all null, and whose config
		// hands out a ServletContext whose every method returns null.
		handler.setWorker(new AdminWorker(new HttpServlet() {
			@Override
			public String getInitParameter(String name) {
				return null;
			}

			@Override
			public ServletConfig getServletConfig() {
				// A context without the XML page: the dispatch finds no page and writes nothing
				return proxy(ServletConfig.class, (p, m, a) -> m.getName().equals("getServletContext")
						? proxy(ServletContext.class, (p2, m2, a2) -> null) : null);
			}
		}));
		handler.setRequest(request);
		handler.setResponse(response);
		assertTrue(handler.handle());

		String xml = (String) attributes.get("MsgString");
		// The XML is passed as the assertion message, so a failed check shows the whole document.
		assertTrue(xml, xml.contains("<startTime>" + ShutdownManager.getInstance().getStartTime() + "</startTime>"));
		assertTrue(xml, xml.contains("<processors>"));
	}

	/**
	 * Makes an instance of one interface, defined by the test's class loader, that sends every
	 * call to the handler; the cast returns it as the requested type.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(WatchdogResponderJobTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
