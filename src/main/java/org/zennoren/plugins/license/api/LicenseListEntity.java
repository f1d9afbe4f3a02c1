/*
 * Flattens a license status into a list row. of() copies the license's identity and dates along
 * with the status flags, and fills Details only from daily-usage licenses. ATTRIBUTES is sent with
 * each paginated page so that page can describe its columns.
 */
package org.zennoren.plugins.license.api;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.graylog2.rest.resources.entities.EntityAttribute;
import org.joda.time.DateTime;

/**
 * One row of the license list. The attribute ids are the stored license fields that query,
 * filters and sort use.
 */
public record LicenseListEntity(String id, String subject, DateTime issueDate, DateTime expirationDate,
                                boolean valid, boolean expired, boolean violated, Details details) {
    /**
     * Of these columns, only contract is marked not sortable. Subject and contract are the
     * filterable ones, and id and subject are the searchable ones.
     */
    public static final List<EntityAttribute> ATTRIBUTES = List.of(
            EntityAttribute.builder().id("id").title("License ID").searchable(true).build(),
            EntityAttribute.builder().id("subject").title("Subject").searchable(true).filterable(true).build(),
            EntityAttribute.builder().id("issued_at").title("Issued At").build(),
            EntityAttribute.builder().id("expiration_date").title("Expiration Date").build(),
            EntityAttribute.builder().id("contract_id").title("Contract").sortable(false).filterable(true).build());

    public static LicenseListEntity of(LicenseStatus status) {
        final License license = status.license();
        // Drawdown licenses get all-zero details, which checkStatus reads as no traffic limit and
        // nothing provisioned.
        final Details details = license instanceof LicenseDailyUsage daily
                ? new Details(daily.version(), daily.trafficLimit(), daily.trafficProvisioned(), daily.allowedTrafficViolations())
                : new Details(0, 0L, 0L, 0);
        return new LicenseListEntity(license.id(), license.subject(), license.issueDate(), license.expirationDate(),
                status.valid(), status.expired(), status.violated(), details);
    }

    public ZonedDateTime getStartDate() {
        // Converts the Joda issue date to the same instant, expressed in UTC.
        return ZonedDateTime.ofInstant(issueDate.toDate().toInstant(), ZoneOffset.UTC);
    }

    public ZonedDateTime getEndDate() {
        // Uses the same conversion for the expiration date.
        return ZonedDateTime.ofInstant(expirationDate.toDate().toInstant(), ZoneOffset.UTC);
    }

    public record Details(int version, long trafficLimit, long trafficProvisioned, int allowedTrafficViolations) {
    }
}
