package org.zennoren.plugins.illuminate.processing;

import org.graylog2.plugin.messageprocessors.MessageProcessor;

/**
 * The message processor of Illuminate processing. Registered only: the host stand-in runs no message chain.
 */
public class IlluminateMessageProcessor implements MessageProcessor {
    /** Names the processor for the host. */
    public static class Descriptor implements MessageProcessor.Descriptor {
        @Override
        public String name() {
            return "Illuminate Message Processor";
        }

        @Override
        public String className() {
            return IlluminateMessageProcessor.class.getCanonicalName();
        }
    }
}
