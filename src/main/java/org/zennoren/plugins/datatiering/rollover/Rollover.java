package org.zennoren.plugins.datatiering.rollover;

/**
 * Rolls an index set over to a new index; made through its factory.
 */
public class Rollover {
    public interface Factory {
        Rollover create();
    }
}
