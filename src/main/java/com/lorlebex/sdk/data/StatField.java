package com.lorlebex.sdk.data;

/**
 * A device statistic the server asks for by name, with the value filled in before a scan.
 */
public class StatField {

    private String name;
    private String value;

    public StatField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
