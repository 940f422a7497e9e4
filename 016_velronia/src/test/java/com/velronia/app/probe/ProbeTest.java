package com.velronia.app.probe;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import com.velronia.commons.exception.VelroniaException;

public class ProbeTest extends TestCase {
	public void testConnect() {
		Directory directory = DirectoryFactory.getInstance().create(DirectoryType.ALTERNATE);
		LdapEntry entry= null;
		assertNotNull(entry= directory.findEntry(
					unnamed.a_2.l(""), 
					"", 
					unnamed.a_2.l(""), 
					unnamed.a_2.l(""), 
					unnamed.a_2.l("")));
		System.out.println(unnamed.a_2.l("")+ entry.getValue());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testListEntries() {
		Directory directory = DirectoryFactory.getInstance().create(DirectoryType.ALTERNATE);
		try {
			List l= directory.searchEntries(unnamed.a_2.l(""), "", "", unnamed.a_2.l(""));
			assertTrue(l.size()> 0);
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				LdapEntry entry = (LdapEntry) iterator.next();
				System.out.println(entry.getName()+ unnamed.a_2.l("")+ entry.getValue());
			}
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
