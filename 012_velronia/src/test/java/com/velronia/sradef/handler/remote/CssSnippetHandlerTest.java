/*
 * Runs CssSnippetHandler without a servlet container. handle wraps a parameter map and a user
 * agent in proxy request and response objects, runs the handler and returns what it wrote.
 */
package com.velronia.sradef.handler.remote;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.Test;

/**
 * The page editor's CSS snippet request: for a browser that mishandles the editor's style sheet the CSS
 * blocks are taken out of the page again, and the page comes back as XML; a request without its
 * parameters is answered with the error text.
 */
public class CssSnippetHandlerTest {

	private static String handle(Map<String, String> params, String userAgent) {
		// The proxy answers getParameter from params and every getHeader call with userAgent; any
		// other method returns null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(CssSnippetHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameter")) return params.get(args[0]);
					if (method.getName().equals("getHeader")) return userAgent;
					return null;
				});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Collects the written bytes so the response body can be read back as a string.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(CssSnippetHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getOutputStream") ? out : null);
		CssSnippetHandler handler = new CssSnippetHandler();
		handler.setRequest(req);
		handler.setResponse(res);
		// handle must report true both for a full request and for one that lacks data.
		Assert.assertTrue(handler.handle());
		return body.toString();
	}

	@Test
	public void removesCssBlocksFromPage() {
		Map<String, String> params = new HashMap<>();
		params.put("r2f", "false");
		params.put("siteName", "RootDir");
		// Both boundary pairs are removed together with what lies between them, leaving
		// <html>body</html> for a Firefox user agent.
		params.put("data", "<html><!-- CSSBoundaryStart --><base href=\"http://h/\" ><!-- CSSBoundaryEnd -->body"
				+ "<!-- CSSBoundary2Start --><style>p{}</style><!-- CSSBoundary2End --></html>");
		String xml = handle(params, "Mozilla/5.0 Firefox/115.0");
		Assert.assertTrue(xml, xml.contains("<pageData><![CDATA[<html>body</html>]]></pageData>"));

		// Without data, and with no user agent at all, the page text becomes the error message.
		params.remove("data");
		Assert.assertTrue(handle(params, null).contains("<pageData><![CDATA[A required is missing.]]></pageData>"));
	}
}
