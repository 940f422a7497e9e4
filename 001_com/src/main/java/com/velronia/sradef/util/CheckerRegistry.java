package com.velronia.sradef.util;

public class CheckerRegistry {

	// Singleton
	private static CheckerRegistry instance = null;
	private Checker checker;

	public Checker getChecker() {
		return checker;
	}

	private CheckerRegistry() {
		checker = new AppConfigSaver();
	}


	public static CheckerRegistry getInstance() {
		if ( instance == null ) {
			instance = new CheckerRegistry();
		}
		return instance;
	}
	
	
	public void setChecker(Checker checker) {
		this.checker = checker;
	}
}
