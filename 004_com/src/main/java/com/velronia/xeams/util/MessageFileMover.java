package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.File;

/**
 * Moves a message file of the rules engine from one of its folders (0, 1 or 2, as
 * {@link RulesEngine#resolveDirectory(int, String, boolean)} names them) into another.
 */
public class MessageFileMover {

	/**
	 * Moves the file <code>baseName</code> of the given profile from folder <code>from</code> to folder <code>to</code>,
	 * naming it the way the engine looks it up.
	 *
	 * @return <code>true</code> if the file was moved
	 */
	public boolean move(String baseName, int from, int to, int profileId) {
		String day = MessageFileHolder.parseFileDate(baseName);
		File source = new File(RulesEngine.resolveDirectory(from, day, false) + baseName);
		File target = new File(RulesEngine.resolveDirectory(to, day, true) + baseName);
		if (source.renameTo(target))
			return true;
		LoggingFW.log(30000, this, source.getAbsolutePath() + " -> " + target.getAbsolutePath() + " (" + profileId + ")");
		return false;
	}
}
