// Host stand-in: thrown when a cluster lock is held by another owner.
package org.graylog2.cluster.lock;

public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String message) {
        super(message);
    }
}
