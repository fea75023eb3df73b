package org.alnora.simpleimpl.utils;

/**
 * A string wrapped as a bean of its own, e.g. a path given to Ontoloader through Spring.
 */
public class StringValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the wrapped value itself, so the bean prints as the plain string.
     */
    public String toString() {
        return value;
    }
}
