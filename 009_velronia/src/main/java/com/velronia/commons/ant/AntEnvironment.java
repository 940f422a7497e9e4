package com.velronia.commons.ant;

/**
 * Sets up the environment Ant reads before a build file of the program is run: "ant.home"
 * defaults to the working directory when it is not set.
 */
public final class AntEnvironment {

	public AntEnvironment() {
		if (System.getProperty("ant.home") == null) {
			System.setProperty("ant.home", System.getProperty("user.dir"));
		}
	}
}
