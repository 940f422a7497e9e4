package com.velronia.sradef.model;

/**
 * A named entry of the configuration that names a class (a startup or cleanup object of StaticConfig.xml).
 */
public class ClassEntry {

    protected String name;
    protected String className;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
