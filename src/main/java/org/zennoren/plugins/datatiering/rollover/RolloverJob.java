package org.zennoren.plugins.datatiering.rollover;

/**
 * The job that runs a rollover; made through its factory.
 */
public class RolloverJob {
    public interface Factory {
        RolloverJob create();
    }
}
