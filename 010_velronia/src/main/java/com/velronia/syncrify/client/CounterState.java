package com.velronia.syncrify.client;

/** Holds a single counter value of the application */
public class CounterState {

	private static CounterState instance=null;
	private int value;

	public static CounterState getInstance() {
		if (instance==null) instance=new CounterState();
		return instance;
	}

	/** Returns the value wrapped in text if it is positive, otherwise an empty string */
	public String getValueString() {
		if (value>0) return unnamed.G.L("")+value+unnamed.G.L("");
		else		 return "";
	}
	
	public void setValue(int value) {
		this.value=value;	
	}
	
	// disable the new operator
	private CounterState() { }
	
}
