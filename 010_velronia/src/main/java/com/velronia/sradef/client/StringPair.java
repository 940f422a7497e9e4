/*
 * A mutable pair of strings, set by the constructor and each replaceable later through its own
 * setter.
 */
package com.velronia.sradef.client;

public class StringPair {
	
	private String _first, _second;

	public void setFirst(String _first) {
		this._first = _first;
	}

	public StringPair(String first, String second) {
		_first = first;
		_second = second;
	}

	public void setSecond(String _second) {
		this._second = _second;
	}

	public String getFirst() {
		return _first;
	}

	public String getSecond() {
		return _second;
	}

}
