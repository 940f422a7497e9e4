package com.velronia.syncrify.client;

/**
 * A name with an optional prefix, shown as {@code prefix-name} when the prefix
 * is set and as the plain name otherwise.
 */
public class PrefixedName {
    private String name;
    private boolean active = false;
    private String prefix;

    /**
     * Sets the name that gets appended to the prefix
     * @param name Name that is appended to the prefix
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Returns the prefix used in displaying the name
     * @return Prefix string
     */
    public String getPrefix() {
        return this.prefix;
    }
    /**
     * Returns the string representation of the object
     * @return String representation of the object
     */
    public String toString() {
        if (prefix == null) {
            return name;
        }
        return prefix + "-" + name;
    }
    /**
     * Returns the name
     * @return Name without the prefix
     */
    public String getName() {
        return name;
    }
    /**
     * Mutator for property "active"
     * @param active Flag to indicate the node is currently in-use
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    // ****************************************************
    // Equality needs to consider three cases:
    //   1. if both prefixes are not set, compare names
    //   2. if only the other object's prefix is set -> false
    //   3. otherwise, compare both name and prefix
    // ****************************************************
    /**
     * Compares this object with the specified object for equality.
     * @param o The object
     * @return {@code true} if the given object is equals to this one and
     * {@code false} other wise
     */
    public boolean equals(Object o) {
        if (!(o instanceof PrefixedName)) {
            return false;
        }

        PrefixedName other = ((PrefixedName) o);

        // if own name is not set, they can never be equal
        if (name == null) {
            return false;
        }

        // if own prefix and other prefix are not set, compare name only
        if (prefix == null && other.prefix == null) {
            return (name.equals(other.name));
        }

        // at this point, the other prefix is set but own prefix is not
        // therefore they cant be equal
        if (prefix == null) {
            return false;
        }

        // own prefix is set; so compare name and prefix
        return (name.equals(other.name) && prefix.equals(other.prefix));
    }

    /**
     * Checks whether the node is currently in-use
     * @return {@code true} if the node is in-use or {@code false} otherwise
     */
    public boolean isActive() {
        return active;
    }
    /**
     * Mutator for property "prefix"
     * @param prefix This string is prepended with the name and displayed
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
