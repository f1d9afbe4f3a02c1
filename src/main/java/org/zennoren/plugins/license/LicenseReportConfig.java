package org.zennoren.plugins.license;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The license report settings; this build reads none.
 */
public class LicenseReportConfig implements PluginConfigBean {
}
