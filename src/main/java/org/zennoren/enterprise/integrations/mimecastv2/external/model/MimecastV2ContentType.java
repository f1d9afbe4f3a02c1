/*
 * The ten constants each carry three fixed strings, read through the three accessors; nothing maps
 * a path or log value back to a constant, so a caller holding one of those strings must scan
 * values(). Each API path starts with "/" and carries no host.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external.model;

/**
 * The Mimecast log kinds: their name for people, the API path their pages are fetched from, and
 * the value that marks their records as log_content_type.
 */
public enum MimecastV2ContentType {
    /**
     * In every constant here the log value is the constant's name in lower case, for example
     * ARCHIVE_SEARCH gives archive_search, but nothing derives one from the other, so a new
     * constant must spell its own.
     */
    ARCHIVE_SEARCH("Archive Search Logs", "/api/archive/get-archive-search-logs", "archive_search"),
    SEARCH("Search Logs", "/api/archive/get-search-logs", "search"),
    AUDIT_EVENTS("Audit Events", "/api/audit/get-audit-events", "audit_events"),
    TTP_IMPERSONATION_PROTECT("Impersonation Protect Logs", "/api/ttp/impersonation/get-logs", "ttp_impersonation_protect"),
    DLP("DLP Logs", "/api/dlp/get-logs", "dlp"),
    ARCHIVE_MESSAGE_VIEW("Archive Message View Logs", "/api/archive/get-message-view-logs", "archive_message_view"),
    MESSAGE_RELEASE("Message Release Logs", "/api/gateway/get-held-release-logs", "message_release"),
    REJECTION("Rejection Logs", "/api/gateway/get-rejection-logs", "rejection"),
    TTP_ATTACHMENT_PROTECTION("Attachment Protection Logs", "/api/ttp/attachment/get-logs", "ttp_attachment_protection"),
    TTP_URL("URL Protection Logs", "/api/ttp/url/get-logs", "ttp_url");

    /**
     * Set once by the constructor and never changed.
     */
    private final String displayString;
    private final String apiString;
    private final String logValue;

    MimecastV2ContentType(String displayString, String apiString, String logValue) {
        this.displayString = displayString;
        this.apiString = apiString;
        this.logValue = logValue;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

    public String logValue() {
        return logValue;
    }
}
