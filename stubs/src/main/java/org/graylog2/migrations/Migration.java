// Host stand-in: a one-time change to the stored data, run once at start in createdAt order.
package org.graylog2.migrations;

import java.time.ZonedDateTime;

public abstract class Migration {
    public abstract ZonedDateTime createdAt();

    public abstract void upgrade();
}
