package com.velronia.sradef.mapping;

import com.velronia.commons.util.loader.BaseClassLoader;

/**
 * One entry of config/WorkerMappings.xml: an operation name, the handler class serving it and the access
 * level it needs (secLevel: a bit mask, 0 = anyone).
 */
public class OperationMapping {

	private String operation;
	private String className;
	private int authorizationLevel;
	private BaseClassLoader classLoader;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
	}

	/** The secLevel attribute: a number; blank or not a number means 0. */
	public void setSecurityLevel(String secLevel) {
		try {
			authorizationLevel = Integer.parseInt(secLevel.trim());
		} catch (RuntimeException e) {
			authorizationLevel = 0;
		}
	}

	/** The class loader for the handler class; null uses the default one. */
	public BaseClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(BaseClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
