// Host stand-in: a capability a grant gives on its target, stored by its value ("own").
package org.zennoren.security;

public enum Capability {
    OWN("own");

    private final String value;

    Capability(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
