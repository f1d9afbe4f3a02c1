// Host stand-in: where an input reports that it is failing; the host shows it, here it is logged.
package org.graylog2.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputFailureRecorder {
    private static final Logger LOG = LoggerFactory.getLogger(InputFailureRecorder.class);

    public void setFailing(Class<?> causedBy, String message) {
        LOG.warn("Input failing ({}): {}", causedBy.getSimpleName(), message);
    }
}
