package com.velronia.sradef.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the operation mappings read from config/WorkerMappings.xml, keyed by operation name.
 */
public final class MappingRegistry {

	private static final MappingRegistry instance = new MappingRegistry();
	private Map mappings = new HashMap();

	private MappingRegistry() {
	}

	public static MappingRegistry getInstance() {
		return instance;
	}

	public synchronized void setMappings(Map mappings) {
		this.mappings = mappings;
	}
}
