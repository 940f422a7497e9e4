package com.velronia.util;

/**
 * Implement this interface to evaluate a condition. 
 */
public interface Condition {

	public boolean evaluate();
}
