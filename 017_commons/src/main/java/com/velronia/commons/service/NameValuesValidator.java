/*
 * Contract for checking one pair: return an error message, or null to accept.
 */
package com.velronia.commons.service;

public interface NameValuesValidator {
    public String isValid(String name, String value);
}
