/*
 * A constants holder; its private constructor stops outside code making instances.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external.model;

public final class MimecastV2Property {
    public static final String TOKEN_URL = "https://api.services.mimecast.com/oauth/token";

    private MimecastV2Property() {
    }
}
