package com.velronia.sradef.util;

public class StateManager {
	
	private Persistable state = new RewriteState();
	
	/**
	 * Returns the current state.
	 */
	public Persistable getState() {
		return state;
	}

	private static StateManager instance = null;
	
	/**
	 * Constructor 
	 */
	private StateManager() {}
	
	/**
	 * Sets new state 
	 */
	public void setState(Persistable state) {
		this.state = state;
	}
	
	/**
	 * Returns the single instance of the state manager.
	 */
	public static StateManager getInstance() {
		if (instance == null) {
			instance = new StateManager();
		}
		return instance;
	}
}
