/*
 * Accepts a pair only when both name and value pass JavaMailWrapper.isValidEmail; otherwise
 * returns a message naming the first side that fails.
 */
package com.velronia.commons.service;

import com.velronia.commons.net.mail.JavaMailWrapper;

public class NameValueEmailValidator implements NameValuesValidator {

    @Override
    public String isValid(String name, String value) {
        if (!JavaMailWrapper.isValidEmail(name)) {
            return "[" + name + "] is not a valid email - Name.";
        }
        if (!JavaMailWrapper.isValidEmail(value)) {
            return "[" + value + "] is not a valid email - Value";
        }
        return null;
    }
}
