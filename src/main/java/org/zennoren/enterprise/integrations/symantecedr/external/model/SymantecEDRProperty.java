package org.zennoren.enterprise.integrations.symantecedr.external.model;

public final class SymantecEDRProperty {
    /** The OAuth token answer's field that holds the token. */
    public static final String ACCESS_TOKEN = "access_token";

    private SymantecEDRProperty() {
    }
}
