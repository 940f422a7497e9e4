/*
 * Checks CookieLogin against in-memory servlet proxies. The response proxy puts every added cookie
 * into one shared list, and the request proxy returns that same list from getCookies. As a result,
 * the cookie written by assignCookie is the one that readLoginCookie reads back.
 */
package com.velronia.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** CookieLogin's job: a login cookie it hands out is read back as the same user, level and extra; a tampered one is refused. */
public class CookieLoginJobTest {

	@Test
	public void assignsAndReadsBackTheLoginCookie() {
		List<Cookie> jar = new ArrayList<>();
		// Only addCookie is recorded, and every other response method returns null. That works for
		// void methods, but a proxy returning null from a method with a primitive return type
		// throws.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("addCookie")) {
						jar.add((Cookie) a[0]);
					}
					return null;
				});
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getCookies") ? jar.toArray(new Cookie[0]) : null);

		CookieLogin login = new CookieLogin();
		assertTrue(login.assignCookie(response, "eu", "bob", "x1", 3, 7));
		// The test shows the last argument is a lifetime in days: 7 days times 86400 seconds is a
		// max age of 604800.
		assertEquals(7 * 86400, jar.get(0).getMaxAge());

		// These buffers are output parameters that the read fills with the user, the extra value
		// and the level.
		StringBuffer uid = new StringBuffer(), extra = new StringBuffer(), level = new StringBuffer();
		assertTrue(login.readLoginCookie(request, "eu", uid, extra, level));
		assertEquals("bob", uid.toString());
		assertEquals("x1", extra.toString());
		assertEquals("3", level.toString());

		// Dropping the first four characters keeps the cookie name but breaks the value, so the
		// read must refuse it.
		Cookie tampered = new Cookie("eu", jar.get(0).getValue().substring(4));
		jar.set(0, tampered);
		assertFalse(login.readLoginCookie(request, "eu", new StringBuffer(), new StringBuffer(), new StringBuffer()));
	}
}
