// Host stand-in: the server's lifecycle states, posted on the server event bus when the server changes state.
package org.graylog2.plugin.lifecycles;

public enum Lifecycle {
    RUNNING,
    HALTING
}
