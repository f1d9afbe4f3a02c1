// Host stand-in: the kind of plug-in class that the host's message processing chain runs, with its descriptor.
package org.graylog2.plugin.messageprocessors;

/**
 * A message processor that a plug-in registers with its descriptor. The stand-in runs no message chain, so
 * it only holds the registration.
 */
public interface MessageProcessor {
    /** Names a registered message processor. */
    interface Descriptor {
        String name();

        String className();
    }
}
