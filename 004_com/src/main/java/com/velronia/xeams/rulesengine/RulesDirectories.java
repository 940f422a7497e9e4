package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;

/**
 * The server's working folders that the start names: the folder its logs are written to (as
 * {@code commands.TerminationLog} writes them, under {@code logs}) and the folder older logs are archived to.
 */
public final class RulesDirectories {
	public static final String LOG_DIR = "logs";
	public static final String ARCHIVE_DIR = LOG_DIR + TGlob.FILE_SEP + "archive";

	private RulesDirectories() {
	}
}
