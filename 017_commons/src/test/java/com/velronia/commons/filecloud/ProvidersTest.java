/*
 * Integration test that reads the provider file through Providers, expects exactly one entry and
 * creates that provider through FileCloudFactory. It runs an upload, exists, list and delete cycle
 * on share Test1 before saving the list back.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

public class ProvidersTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testSave() {
		Providers pro = new Providers();
		// Depends on the working directory's config file listing exactly one provider; the later
		// version check expects "1.0", which DummyProvider returns.
		assertTrue(pro.getProviders().size() == 1);
		try {
			FileCloudServiceProvider provider = FileCloudFactory.getInstance().createServiceProvider(pro.getProviders().get(0).getFriendlyName());
			assertNotNull(provider);
			assertEquals("1.0",provider.getVersion());
			String sharedName="Test1";
			File temp = TempFileManager.getInstance().createTempFile();
			ArbitraryFile.createFileFast(temp, 5.0);
			provider.uploadFile(sharedName, "",temp);
			assertTrue(provider.exists(sharedName, "", temp.getName()));
			List<RemoteFile> contents = provider.getFolderContent(sharedName, "");
			// Expects the share to hold only the uploaded file, so leftovers in Test1 make this
			// fail.
			assertEquals(1, contents.size());
			provider.deleteFile(sharedName, "", temp.getName());
		
			
			pro.save();
		} catch (FileCloudException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	
	}
}
