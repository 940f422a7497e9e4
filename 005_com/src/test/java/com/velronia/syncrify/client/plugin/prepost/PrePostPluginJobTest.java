package com.velronia.syncrify.client.plugin.prepost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.velronia.syncrify.client.plugin.BackupPlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The pre/post script plug-in of a backup profile: a post script runs when the backup sets the plug-in
 * up in the script's direction, a pre script when it tears it down, each with its arguments; a
 * script that is not set fails with a reason.
 */
public class PrePostPluginJobTest {

	@Test
	public void scriptsRunInTheirPhaseWithTheirArguments() throws Exception {
		assumeTrue(new File("/bin/sh").canExecute());
		File dir = Files.createTempDirectory("prepost").toFile();
		File script = new File(dir, "run.sh");
		Files.write(script.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.$1\"\n".getBytes("UTF-8"));
		script.setExecutable(true);

		PrePostPlugin post = new PrePostPlugin();
		post.getModel().setScriptPath(script.getAbsolutePath());
		post.getModel().setArguments("after");
		post.getModel().setPostScript(true);
		post.getModel().setDirection(3);
		StringBuffer errors = new StringBuffer();
		assertTrue(errors.toString(), post.setUp(null, 3, errors, null, 0));
		assertTrue(new File(dir, "run.sh.after").exists());

		PrePostPlugin pre = new PrePostPlugin();
		pre.getModel().setScriptPath(script.getAbsolutePath());
		pre.getModel().setArguments("before");
		pre.getModel().setDirection(1);
		assertTrue(pre.tearDown(2, BackupPlugin.TearDownStatus.TDS_SUCCESS, errors, null, 0));
		assertTrue(new File(dir, "run.sh.before").exists());

		PrePostPlugin none = new PrePostPlugin();
		none.getModel().setPostScript(true);
		assertFalse(none.setUp(null, 0, errors, null, 0));
	}
}
