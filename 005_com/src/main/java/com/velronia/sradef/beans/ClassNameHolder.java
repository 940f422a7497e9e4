package com.velronia.sradef.beans;

/**
 * Some objects need to store a class name that it will use to invoke a callback for some 
 * reason. It may need to store this information in persistent storage, therefore, it needs
 * to store this class name in a bean like this one.
 */
public class ClassNameHolder {

	protected String							className;

	/**
	 * Stored alongside the class name. It is false unless set, because the field has no
	 * initializer.
	 */
	protected boolean							startInNewThread;

	public String getClassName() {
		return className;
	}

	public boolean isStartInNewThread() {
		return startInNewThread;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setStartInNewThread(boolean startInNewThread) {
		this.startInNewThread = startInNewThread;
	}

}
