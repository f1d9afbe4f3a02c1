/*
 * Answers, for one search user built in through create, which report actions are allowed. Every
 * per-report answer goes through can, so a change there affects read, update, delete, download and
 * email together. Creating is the one action not tied to a report.
 */
package org.zennoren.plugins.report;

import jakarta.ws.rs.ForbiddenException;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.DBGrantService;

/**
 * What a user may do with reports. A user may act on a report when holding the report permission
 * for it ("report:read:<id>", or wider) or any grant on the report; creating needs
 * "report:create". The check* methods answer 403 where the can* methods answer false.
 */
public class CheckReportPermissions {
    private final SearchUser searchUser;
    private final DBGrantService dbGrantService;
    private final GRNRegistry grnRegistry;

    private CheckReportPermissions(SearchUser searchUser, DBGrantService dbGrantService, GRNRegistry grnRegistry) {
        this.searchUser = searchUser;
        this.dbGrantService = dbGrantService;
        this.grnRegistry = grnRegistry;
    }

    public static CheckReportPermissions create(SearchUser searchUser, DBGrantService dbGrantService, GRNRegistry grnRegistry) {
        return new CheckReportPermissions(searchUser, dbGrantService, grnRegistry);
    }

    public boolean canCreate() {
        // No report id is involved, so only the plain create permission counts and grants play no
        // part.
        return searchUser.isPermitted(ReportRestPermissions.REPORT_CREATE);
    }

    public boolean canRead(String reportId) {
        return can(ReportRestPermissions.REPORT_READ, reportId);
    }

    public boolean canRead(ReportConfiguration report) {
        return canRead(report.id());
    }

    public boolean canUpdate(String reportId) {
        return can(ReportRestPermissions.REPORT_UPDATE, reportId);
    }

    public boolean canDelete(String reportId) {
        return can(ReportRestPermissions.REPORT_DELETE, reportId);
    }

    public boolean canDownload(String reportId) {
        return can(ReportRestPermissions.REPORT_DOWNLOAD, reportId);
    }

    public boolean canEmail(String reportId) {
        return can(ReportRestPermissions.REPORT_EMAIL, reportId);
    }

    public void checkCreate() {
        if (!canCreate()) {
            throw new ForbiddenException("Not authorized to create reports.");
        }
    }

    public void checkRead(String reportId) {
        // For example, a denied read on report "abc" throws with the message "Not authorized to
        // read report <abc>.".
        check(canRead(reportId), "read", reportId);
    }

    public void checkUpdate(String reportId) {
        check(canUpdate(reportId), "update", reportId);
    }

    public void checkDelete(String reportId) {
        check(canDelete(reportId), "delete", reportId);
    }

    public void checkDownload(String reportId) {
        check(canDownload(reportId), "download", reportId);
    }

    public void checkEmail(String reportId) {
        check(canEmail(reportId), "email", reportId);
    }

    private void check(boolean permitted, String action, String reportId) {
        if (!permitted) {
            throw new ForbiddenException("Not authorized to " + action + " report <" + reportId + ">.");
        }
    }

    private boolean can(String permission, String reportId) {
        // The permission check runs first, so the grant lookup only happens when it fails. With
        // the read permission and id "abc", isPermitted receives that permission followed by
        // ":abc".
        return searchUser.isPermitted(permission + ":" + reportId) || hasGrant(reportId);
    }

    private boolean hasGrant(String reportId) {
        // Builds GRNs for the user, by user id, and for the report. Any grant returned for that
        // pair counts, whatever capability it carries.
        final GRN user = grnRegistry.newGRN(GRNTypes.USER, searchUser.getUser().getId());
        return !dbGrantService.getForTargetAndGrantee(grnRegistry.newGRN(GRNTypes.REPORT, reportId), user).isEmpty();
    }
}
