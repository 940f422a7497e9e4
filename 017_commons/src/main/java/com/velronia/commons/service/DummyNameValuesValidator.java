/*
 * Validator that accepts every name/value pair by always returning null.
 */
package com.velronia.commons.service;

public class DummyNameValuesValidator implements NameValuesValidator {
    @Override
    public String isValid(String name, String value) {
        return null;
    }
}
