package com.velronia.sradef.operation;

/**
 * An operation mapping registered in code (as the startup object does): name, access level (type) and handler class.
 */
public class OperationMapping extends com.velronia.sradef.mapping.OperationMapping {

	public void setName(String name) {
		setOperation(name);
	}

	public void setType(int type) {
		setAuthorizationLevel(type);
	}

	public void setHandlerClass(String className) {
		setClassName(className);
	}
}
