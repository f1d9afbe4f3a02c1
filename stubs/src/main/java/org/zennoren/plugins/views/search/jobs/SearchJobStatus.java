// Host stand-in: where a search job stands.
package org.zennoren.plugins.views.search.jobs;

public enum SearchJobStatus {
    RUNNING, DONE, ERROR, CANCELLED, TIMEOUT
}
