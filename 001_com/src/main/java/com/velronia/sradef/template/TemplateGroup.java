package com.velronia.sradef.template;

/*
 * Holds the number of templates for each distinct prefix
 */
public class TemplateGroup {

    /* This is the prefix-key */
    private String prefix;

    /* This is the number of elements for each prefix-key */
    private int count;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
