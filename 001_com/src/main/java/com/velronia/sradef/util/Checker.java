package com.velronia.sradef.util;

public interface Checker {

	public boolean check();
	
}
