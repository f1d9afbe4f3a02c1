// Host stand-in: a task that the host runs again and again at its own period.
package org.graylog2.plugin.periodical;

public abstract class Periodical implements Runnable {
    public abstract int getInitialDelaySeconds();

    public abstract int getPeriodSeconds();

    public abstract void doRun();

    @Override
    public void run() {
        doRun();
    }
}
