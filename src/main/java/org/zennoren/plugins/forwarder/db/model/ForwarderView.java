package org.zennoren.plugins.forwarder.db.model;

/**
 * Jackson views of forwarders: HttpView is what the REST API shows.
 */
public final class ForwarderView {
    private ForwarderView() {
    }

    public static class HttpView {
    }
}
