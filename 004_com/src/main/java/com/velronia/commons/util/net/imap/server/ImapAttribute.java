/*
 * Holds four independent strings (name, type, value and description), each with a plain getter and
 * setter and no checks; the package-private constructor limits creation to this package.
 */
package com.velronia.commons.util.net.imap.server;

class ImapAttribute {

    private String name;
    private String type;
    private String value;
    private String description;

    ImapAttribute() {
    };

    public void setName(String s) {
	name = s;
    }

    public void setType(String s) {
	type = s;
    }

    public void setValue(String s) {
	value = s;
    }

    public void setDescription(String s) {
	description = s;
    }

    public String getName() {
	return name;
    }

    public String getType() {
	return type;
    };

    public String getValue() {
	return value;
    }

    public String getDescription() {
	return description;
    };
}
