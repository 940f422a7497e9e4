/*
 * Holds the property-name strings the client looks up in its configuration. Interface fields are
 * implicitly public, static and final, so each key is a compile-time constant that can be used
 * qualified or, by implementing the interface, unqualified.
 */
package com.velronia.syncrify.client;

/**
 * Configuration property keys used by the client.
 */
public interface ConfigKeys {

	public final String DISABLE_FOLDER_CACHE_FORCEFULLY = "disable.folder.cache.forcefully";

	public final String SKIP_LOGGING_TO_FILE = "skip.logging.to.file";
	public final String SUPPRESS_WARNING_LOGS = "suppress.warning.logs";
	public final String CLIENT_THROTTLING_SLEEP_TIME = "client.throttling.sleep.time";

	public final String CHECK_WRITABLE_BEFORE_WATCHED_BACKUP = "check.writable.b4.watched.backup";
	
	public final String SHOW_LINE_NUMBERS_IN_LOGS = "show.line.numbers.in.logs";

	public final String RET_CODE_OFFSET = "ret.code.offset";

	public final String DISABLE_VSS_FOR_C2S = "disable.vss.for.c2s";

	public final String PARTIAL_CHUNK_SIZE = "syncrify.partial.chunk.size";

	public final String CHECK_DEEP_LMD_FOR_TWS = "check.deep.lmd.for.tws";
	
	public final String MAX_FILE_SIZE_FOR_SINGLE_THREAD = "max.file.size.for.enforcing.single.thread";
	
	public final String MAX_FILE_COUNT_FOR_FULLBACKUP = "max.file.count.for.fullbackup";
	
}
