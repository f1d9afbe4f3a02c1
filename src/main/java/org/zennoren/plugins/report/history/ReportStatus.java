package org.zennoren.plugins.report.history;

/**
 * How a report generation ended.
 */
public enum ReportStatus {
    SUCCESS,
    FAILURE
}
