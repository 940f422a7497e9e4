package com.velronia.commons.ldap;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP tester's base-DN listing (LdapTesterApp without -basedn): the generic directory lists
 * the values of the server's namingContexts, a directory server on this machine.
 */
public class LdapBaseDnJobTest {

	@Test
	public void listsTheNamingContexts() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test", "dc=other,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		try {
			LdapDirectory ldap = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);
			assertEquals(Arrays.asList("dc=example,dc=test", "dc=other,dc=test"),
					ldap.getDNs("127.0.0.1:" + server.getListenPort()));
		} finally {
			server.shutDown(true);
		}
	}
}
