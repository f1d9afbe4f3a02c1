/*
 * Holds how a report is delivered and fills in defaults so later code sees neither a null
 * recipient list nor a null format. Records built directly and records built through the builder
 * both pass through the compact constructor.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * How a report is sent: the email recipients, the mail's subject and body, and the file format the
 * report is rendered in (PDF unless another is chosen).
 */
public record ReportDelivery(@JsonProperty("recipients") List<String> recipients,
                             @Nullable @JsonProperty("subject") String subject,
                             @Nullable @JsonProperty("body") String body,
                             @JsonProperty("format") Format format) {
    public enum Format {
        PDF, CSV, JSON, XML, YML, XLSX
    }

    /**
     * A null recipient list becomes an empty list and a null format becomes PDF, so a delivery
     * that omits either is still usable. Subject and body stay null when absent.
     */
    public ReportDelivery {
        recipients = recipients == null ? List.of() : recipients;
        format = format == null ? Format.PDF : format;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These defaults mirror the compact constructor. Passing null to recipients() or format()
         * is normalised again when build() runs.
         */
        private List<String> recipients = List.of();
        private String subject;
        private String body;
        private Format format = Format.PDF;

        public Builder recipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder format(Format format) {
            this.format = format;
            return this;
        }

        public ReportDelivery build() {
            return new ReportDelivery(recipients, subject, body, format);
        }
    }
}
